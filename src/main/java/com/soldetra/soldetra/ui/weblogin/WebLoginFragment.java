/*
 * Shows the web login page and its controls, acting as the view half of a pair with
 * WebLoginPresenter. newInstance creates the presenter with the host controller. Button clicks are
 * forwarded to the presenter, which calls back into the host, while the presenter and its
 * countdown timer drive this fragment through the WebLoginView methods. The presenter exists only
 * on instances built by newInstance, and every use of it is null-checked.
 */
package com.soldetra.soldetra.ui.weblogin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.BaseMainFragment;
import com.soldetra.soldetra.ui.WifiStatusController;

public class WebLoginFragment extends BaseMainFragment implements WebLoginView {

    /**
     * UIs.
     */
    private ImageButton ibReload;
    private ViewGroup groupLoggedIn;
    private TextView tvLoggedIn;
    private WebView webEngine;
    private Button btnFinish;

    /**
     * Presenter.
     */
    private WebLoginPresenter presenter;

    /**
     * Log tag.
     */
    protected final String TAG = "WebLogin";

    public static WebLoginFragment newInstance(WifiStatusController host) {

        WebLoginFragment fragment = new WebLoginFragment();

        // The presenter's constructor registers itself with host as its web view listener, which
        // is how the host reaches this fragment.
        fragment.presenter = new WebLoginPresenter(host, fragment);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_web_login, container, false);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        initViews();
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        switch (v.getId()) {

            case R.id.btn_hide_web_login_now:
            case R.id.ib_back:

                hide();

                break;
            case R.id.btn_finish_web_login:

                // The presenter runs the host's finish action first, and the page is hidden
                // afterwards in either case.
                if (presenter != null) {
                    presenter.finishLogin();
                }
                hide();

                break;
            case R.id.ib_reload_web:

                // The reload button is hidden before the presenter is asked to reconnect; hide()
                // also hides it.
                ibReload.setVisibility(View.GONE);

                if (presenter != null) {

                    presenter.reloadWeb();
                }

                break;

            case R.id.ib_web_back:
                if (webEngine != null) {
                    // Navigation acts on the main activity's web auth engine; webEngine only
                    // decides whether the button does anything.
                    mainActivity.getWebAuthEngine().goBack();
                }

                break;
            case R.id.ib_web_refresh:
                if (webEngine != null) {
                    mainActivity.getWebAuthEngine().reload();
                }

                break;
            default:

                break;
        }
    }

    @Override
    public void hide() {

        // Hides the local controls, then lets the presenter cancel any countdown and switch the
        // host back to its info view.
        ibReload.setVisibility(View.GONE);
        groupLoggedIn.setVisibility(View.GONE);

        if (presenter != null) {

            presenter.hide();
        }
    }

    @Override
    public WebView getWebView() {

        return webEngine;
    }

    @Override
    public void showLoggedInGroup() {

        if (groupLoggedIn != null) {
            groupLoggedIn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void updateCountdown(int countdown) {

        if (tvLoggedIn != null) {
            // countdown is the number of whole seconds left, formatted into the auto-close label.
            tvLoggedIn.setText(getString(R.string.label_web_login_auto_close, countdown));
        }
    }

    @Override
    public void onAutoCloseFinished() {

        // The timer's onFinish calls hide() just before this, so presenter.hide() is reached a
        // second time.
        groupLoggedIn.setVisibility(View.GONE);

        if (presenter != null) {
            presenter.hide();
        }
    }

    @Override
    public void showFinishButton() {

        if (btnFinish != null) {
            btnFinish.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideFinishButton() {

        if (btnFinish != null) {
            btnFinish.setVisibility(View.GONE);
        }
    }

    //region [Internal Logic]

    private void initViews() {

        setOnClick(R.id.ib_back);

        // setOnClick's result is kept only for the views whose visibility is changed later.
        btnFinish = setOnClick(R.id.btn_finish_web_login);
        webEngine = findById(R.id.wv_web_engine);
        groupLoggedIn = findById(R.id.group_web_logged_in);
        tvLoggedIn = findById(R.id.tv_web_logged_in);
        ibReload = setOnClick(R.id.ib_reload_web);

        setOnClick(R.id.btn_hide_web_login_now);
        setOnClick(R.id.ib_web_back);
        setOnClick(R.id.ib_web_refresh);
    }
    //endregion
}
