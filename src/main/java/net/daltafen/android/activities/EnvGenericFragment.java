/*
 * Base fragment that keeps its host activity in ctx from attach onward. It looks views up first in
 * its own view and then in the activity, and returns its parent fragment as the tab group
 * container.
 */
package net.daltafen.android.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import me.zenvolix.and.EnvGenericTabGroupContainer;

public class EnvGenericFragment extends Fragment {

    /**
     * Set in onAttach and again in onActivityCreated; null before the fragment is attached.
     */
    protected Context ctx = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ctx = this.getActivity();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.ctx = activity;
    }

    protected final View findViewById(int resId) {

        try {
            // If getView() is null the resulting exception is caught and the lookup falls back to
            // the activity's views.
            return this.getView().findViewById(resId);
        } catch (Exception exception) {
            return this.getActivity().findViewById(resId);
        }
    }

    public EnvGenericTabGroupContainer getTabGroupContainer() {

        // The cast requires the parent fragment to be a tab group container; with no parent
        // fragment the result is null.
        return (EnvGenericTabGroupContainer) getParentFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A placeholder key is added only when nothing else was saved, so the state passed on is
        // never empty.
        if (outState.isEmpty()) {
            outState.putBoolean("bug:fix", true);
        }
        super.onSaveInstanceState(outState);
    }


}
