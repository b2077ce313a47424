/*
 * Runs the forgotten-password flow as two fragment steps in one container. The first step verifies
 * a phone and starts filled with the account passed to start; the second step resets the password.
 * The verification fragment reports success through onVerifySuccess, which swaps in the password
 * step on the back stack. One back press returns to verification and another leaves the activity.
 * The title view follows the step shown, and both ways back (the header button and the system back
 * key) reset it before popping.
 */
package com.soldetra.soldetra.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;

public class ActivityForgetPwd extends MyBaseFragmentActivity implements VerifyPhoneFragment.VerifySuccessListener {

    /**
     * Fetched lazily by whichever helper runs first, then reused.
     */
    private FragmentManager fragmentManager;
    private FrameLayout fragmentContainer;
    private TextView titleView;

    private VerifyPhoneFragment phoneFragment;
    private SetPasswordFragment setPasswordFragment;

    /**
     * The account becomes the verification step's starting phone; the login screen passes whatever
     * is typed in its account field.
     */
    public static void start(Context context, String account) {
        Intent intent = new Intent(context, ActivityForgetPwd.class);
        intent.putExtra("Phone", account);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        initViews();
    }

    private void initViews() {
        View backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_title);
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        // A recreated activity gets its steps back from the fragment manager; only the title is
        // set again, for the step shown.
        if (getSupportFragmentManager().findFragmentById(fragmentContainer.getId()) == null) {
            showPhoneFragment();
        } else {
            updateTitle(hasBackStack() ? 1 : 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Mirrors onBackPressed below. With the password step on the back stack, the pop
                // returns to verification, so the title is set back first; with an empty stack the
                // activity finishes.
                if (hasBackStack()) {
                    updateTitle(0);
                }
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void onVerifySuccess() {
        showSetPasswordFragment();
    }

    private void showPhoneFragment() {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (phoneFragment == null) {
            // Without the extra, getStringExtra gives null, and that is passed on as is.
            String phone = getIntent() != null ? getIntent().getStringExtra("Phone") : "";
            phoneFragment = VerifyPhoneFragment.newInstance(phone);
            phoneFragment.setType(2);
        }
        // Added without a back stack entry, so it is the bottom step and back from here finishes
        // the activity.
        transaction.add(fragmentContainer.getId(), phoneFragment);
        transaction.commit();
        updateTitle(0);
    }

    private void showSetPasswordFragment() {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Slide in from the right and out to the left going forward; the last pair plays when the
        // back stack pops.
        transaction.setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);

        if (setPasswordFragment == null) {
            setPasswordFragment = new SetPasswordFragment();
            // Any type other than 1 makes the save button reset the password instead of
            // registering.
            setPasswordFragment.setType(2);
        }
        transaction.replace(fragmentContainer.getId(), setPasswordFragment);
        // hasBackStack counts this entry to tell that the password step is on screen.
        transaction.addToBackStack("SetPasswordFragment");
        transaction.commit();
        updateTitle(1);
    }

    /**
     * Step 0 is verification and 1 is the password step; any other value leaves the title
     * unchanged.
     */
    private void updateTitle(int step) {
        switch (step) {
            case 0:
                titleView.setText(R.string.title_set_password_forget);
                break;
            case 1:
                titleView.setText(R.string.title_set_password);
                break;
        }
    }

    private boolean hasBackStack() {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        return fragmentManager.getBackStackEntryCount() > 0;
    }

    @Override
    public void onBackPressed() {
        if (hasBackStack()) {
            updateTitle(0);
        }
        super.onBackPressed();
    }
}
