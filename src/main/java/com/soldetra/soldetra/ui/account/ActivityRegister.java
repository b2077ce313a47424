/*
 * Runs registration as two fragment steps in one container: phone verification, then a password
 * step that creates the account. The verification fragment calls onVerifySuccess, which swaps in
 * the password step on the back stack. Back therefore returns to verification once before leaving
 * the activity. The action extra only chooses the first step's title: plain registration by
 * default, or phone binding when started through either static helper. The password step sets
 * RESULT_OK and finishes this activity when registration succeeds.
 */
package com.soldetra.soldetra.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.soldetra.release.R;
import com.soldetra.soldetra.ui.MyBaseFragmentActivity;

public class ActivityRegister extends MyBaseFragmentActivity implements VerifyPhoneFragment.VerifySuccessListener {

    private FragmentManager fragmentManager;
    private FrameLayout fragmentContainer;
    private TextView titleView;

    private VerifyPhoneFragment phoneFragment;
    private SetPasswordFragment setPasswordFragment;

    /**
     * 0 for a plain launch; both static starters send 1, which switches the first title to phone
     * binding.
     */
    private int action = 0;

    public static void startFromFragment(Fragment fragment, int requestCode) {
        Context context = fragment.getContext();
        // A fragment with no context gets no intent, and nothing starts.
        if (context != null) {
            Intent intent = new Intent(fragment.getContext(), ActivityRegister.class);
            intent.putExtra("Action", 1);
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    public static void startFromActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ActivityRegister.class);
        intent.putExtra("Action", 1);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        if (getIntent() != null) {
            action = getIntent().getIntExtra("Action", 0);
        }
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
                // Same as onBackPressed: the title goes back to step 0 before the password step is
                // popped, and with an empty stack the activity finishes.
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
            phoneFragment = new VerifyPhoneFragment();
            phoneFragment.setType(1);
        }
        // Added without a back stack entry, so back from this step finishes the activity.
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
            // Type 1 makes the save button register a new account.
            setPasswordFragment.setType(1);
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
                titleView.setText(action == 0 ?
                        R.string.title_register : R.string.title_register_bind_phone);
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
