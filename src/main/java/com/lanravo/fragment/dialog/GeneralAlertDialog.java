/*
 * Builds an AlertDialog from the title, message and button text kept in the fragment arguments,
 * and reports every choice to one listener. The listener and the cancel-button flag are static, so
 * all instances share them and they keep the last values set. For example, after
 * setShowCancelButton(false), every later dialog lacks the cancel button until the flag is set
 * back to true.
 */
package com.lanravo.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.lanravo.R;

/**
 * An alert with a title, a message, a positive button and an optional cancel button. The listener
 * and the cancel button are set through the class before show; cancelling counts as the negative
 * button.
 */
public class GeneralAlertDialog extends DialogFragment {
    private static final String TAG = "GeneralAlertDialog";
    /**
     * Starts true, so the cancel button shows unless setShowCancelButton(false) has been called.
     */
    private static boolean sShowCancelButton = true;
    private static NoticeDialogListener sListener;

    public interface NoticeDialogListener {
        void onDialogNegativeClick(DialogFragment dialog);

        void onDialogPositiveClick(DialogFragment dialog);
    }

    public static GeneralAlertDialog newInstance(String title, String message, String button) {
        GeneralAlertDialog dialog = new GeneralAlertDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("button", button);
        dialog.setArguments(args);
        return dialog;
    }

    public static void setShowCancelButton(boolean showCancelButton) {
        sShowCancelButton = showCancelButton;
    }

    public static void setListener(NoticeDialogListener listener) {
        sListener = listener;
    }

    /**
     * Uses TAG as the fragment tag; calling it twice adds two fragments under the same tag.
     */
    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getString("button"), (dialog, which) -> sListener.onDialogPositiveClick(this));
        // Read when the dialog is built, so changing the flag after show only affects dialogs
        // built later.
        if (sShowCancelButton) {
            builder.setNegativeButton(R.string.skz_cancel, (dialog, which) -> sListener.onDialogNegativeClick(this));
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        sListener.onDialogNegativeClick(this);
    }
}
