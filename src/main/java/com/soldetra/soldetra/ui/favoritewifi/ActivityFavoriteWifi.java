/*
 * Hosts the favorite Wi-Fi list screen: start() launches it from any Context, and onCreate sets
 * the layout, looks up the container frame, then adds a FavoriteWifiListFragment to it on first
 * creation only.
 */
package com.soldetra.soldetra.ui.favoritewifi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;

public class ActivityFavoriteWifi extends MyBaseFragmentActivity {

    private FrameLayout container;

    public static void start(Context context) {

        Intent intent = new Intent(context, ActivityFavoriteWifi.class);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite_wifi);

        initViews();

        // A recreated activity gets its list fragment back from the fragment manager.
        if (savedInstanceState == null) {
            initFragment();
        }
    }

    private void initViews() {

        // The transaction later places the fragment by this container's id, so initViews must run
        // before initFragment.
        container = (FrameLayout) findById(R.id.fragment_container);
    }

    private void initFragment() {

        FavoriteWifiListFragment fragment = FavoriteWifiListFragment.newInstance();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.add(container.getId(), fragment);

        ft.commit();
    }
}
