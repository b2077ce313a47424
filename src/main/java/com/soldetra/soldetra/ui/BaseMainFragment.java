package com.soldetra.soldetra.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Returns one retained contentView each time the view is created. Subclasses must set it before
 * onCreateView runs.
 */
public abstract class BaseMainFragment extends BaseFragment {

    public View contentView;
    public MainActivity mainActivity;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any host other than MainActivity fails the cast, which is rethrown as
            // ClassCastException.
            this.mainActivity = (MainActivity) getActivity();
        } catch (Exception e) {
            throw new ClassCastException("Must attach to MainActivity.");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view may have only one parent, so it is detached from its old container before being
        // returned again; the container's other children stay.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null) {
            parent.removeViewInLayout(contentView);
        }
        return contentView;
    }

    public void onActivityReady() {
    }

}
