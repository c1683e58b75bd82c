/*
 * Shows and hides a single indeterminate spinner through static methods keyed on TAG in the given
 * FragmentManager, so callers never hold the fragment. Both methods use the state-loss variants,
 * so they can run after the activity has saved its state.
 */
package com.lanravo.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A modal spinner that the user cannot dismiss, shown while an ad loads.
 */
public class ProgressModalDialog extends DialogFragment {

    private static final String TAG = "ProgressModalDialog";

    public static void show(FragmentManager manager) {
        // Looking up TAG first stops a second show from stacking another spinner; dismiss finds
        // the same fragment by that tag.
        if (manager.findFragmentByTag(TAG) == null) {
            manager.beginTransaction().add(new ProgressModalDialog(), TAG).commitAllowingStateLoss();
        }
    }

    public static void dismiss(FragmentManager manager) {
        Fragment dialog = manager.findFragmentByTag(TAG);
        if (dialog != null) {
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so that it also holds for an instance the system recreates.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        return progressBar;
    }
}
