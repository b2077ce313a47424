package com.soldetra.soldetra.ui.usewifi.selfap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;

/**
 * Screen for the device's own hotspot. It builds the model and presenter, then hosts a single
 * ApFragment in the fragment container.
 */
public class ActivitySelfAp extends MyBaseFragmentActivity {

    // region system method
    public static void start(Context context) {
        Intent intent = new Intent(context, ActivitySelfAp.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_self_ap);
        // The order matters. The model and presenter must exist before showPage wires the view,
        // and initViews must run first so that fragmentContainer is set when showPage reads its
        // id.
        initModel();
        initViews();
        showPage();

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.btn_back:
                finish();
                break;
        }
    }

    // endregion

    // region fields
    private FrameLayout fragmentContainer;
    private ApFragment apPage;
    private SelfApPresenter presenter;
    private ApModel apModel;
    // endregion

    // region private methods

    private void initViews() {
        setOnClick(R.id.btn_back);
        fragmentContainer = (FrameLayout) findById(R.id.fragment_container);
    }

    private void initModel() {
        apModel = new ApModel(getSoldeTraManager());
        presenter = new SelfApPresenter();
        presenter.setModel(apModel);
    }

    // endregion

    private void showPage() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (apPage == null) {
            apPage = ApFragment.newInstance();
        }
        // The presenter is wired to the page before the commit, so it is in place by the time the
        // fragment creates its views and calls refreshUi. Replacing drops a page the fragment
        // manager restored after a recreation, which has no presenter.
        presenter.setView(apPage);
        transaction.replace(fragmentContainer.getId(), apPage);
        transaction.commit();
    }
}
