/*
 * Builds a non-cancelable alert whose message comes from the arguments and whose only button opens
 * the system date settings. Since back presses and outside taps are ignored, that button, which
 * closes the dialog as AlertDialog buttons do by default, is the only way out.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanravo.R;

/**
 * Shows the server's complaint about the device time; its button opens the date settings.
 */
public class SystemTimeErrorDialog extends DialogFragment {
    private static final String ARG_MESSAGE = "message";

    public static SystemTimeErrorDialog newInstance(String message) {
        SystemTimeErrorDialog dialog = new SystemTimeErrorDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The date settings open as a new activity started from this fragment, and the same click
        // closes the dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.skz_system_time_title)
                // The interceptor sends no server message; a null one gets the default text.
                .setMessage(requireArguments().getString(ARG_MESSAGE, getString(R.string.skz_system_time_message)))
                .setPositiveButton(R.string.skz_system_time_settings,
                        (dialog, which) -> startActivity(new Intent(Settings.ACTION_DATE_SETTINGS)))
                .create();
    }
}
