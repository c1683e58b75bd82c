/*
 * Builds an alert from string resources with only a title and a message and no buttons.
 * newInstance marks it not cancelable, so back presses and outside taps leave it showing.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanravo.R;

/**
 * Tells the player that this version of the game is disabled; it cannot be dismissed.
 */
public class BinaryDisabledDialog extends DialogFragment {

    public static BinaryDisabledDialog newInstance() {
        BinaryDisabledDialog dialog = new BinaryDisabledDialog();
        // Set at creation rather than in onCreateDialog; with no buttons, nothing in this class
        // ever closes the dialog.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.skz_binary_disabled_title)
                .setMessage(R.string.skz_binary_disabled_message)
                .create();
    }
}
