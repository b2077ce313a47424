/*
 * Full-screen dialog that shows the bundled agreement page in a WebView, with a close button that
 * dismisses it.
 */
package com.soldetra.soldetra.ui.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.soldetra.release.R;

public class AgreementDialogFragment extends DialogFragment {

    public static AgreementDialogFragment newInstance(){
        return  new AgreementDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set style
        setStyle(STYLE_NORMAL,R.style.AppTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            mRootView = inflater.inflate(R.layout.fragment_agreement,container,false);
        } catch (Exception ie) {
            Log.d(getClass().getSimpleName(),"inflate error");
            ie.printStackTrace();
        }

        // initViews depends on mRootView having been set by the inflate above.
        initViews();
        return mRootView;
    }

    private WebView webView;
    private View mRootView;
    private void initViews(){
        webView = (WebView)mRootView.findViewById(R.id.wv_agreement);
        // The page is read from the app's assets folder, so no network access is needed to show
        // it.
        webView.loadUrl("file:///android_asset/agreement.html");

        mRootView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
