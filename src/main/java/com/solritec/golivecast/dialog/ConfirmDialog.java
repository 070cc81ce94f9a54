/*
 * Shows a two-button alert and reports the tapped button to a callback supplied by the caller. The
 * caller sets the message, button titles and callback on a new instance, then shows it.
 * onCreateDialog reads those fields when the dialog is built, so they must be set before show.
 * Once the activity exists, the dialog window is marked not focusable.
 */
package com.solritec.golivecast.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class ConfirmDialog extends DialogFragment {
    private String mMessage = "";
    private String mPositiveButtonTitle = "OK";
    private String mNegativeButtonTitle = "Cancel";
    /**
     * Receives button taps. It must be set before a button can be tapped, since both listeners
     * call it without a null check.
     */
    private ConfirmDialogCallback mCallBack;

    public void SetCallback(ConfirmDialogCallback pCallback) {
        mCallBack = pCallback;
    }
    public void SetMessage(String message) {mMessage = message;}
    public void SetPositiveButtonTitle(String positive) {
        mPositiveButtonTitle = positive;
    }
    public void SetNegativeButtonTitle(String negative) {
        mNegativeButtonTitle = negative;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback and message are not saved, so a dialog that the system re-creates (after a
        // rotation or a process restore) closes instead of offering buttons that reach no one.
        if (savedInstanceState != null && mCallBack == null) dismiss();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // FLAG_NOT_FOCUSABLE keeps the dialog window from taking key input focus, so focus stays
        // with the window behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // If the setters were not called, the titles stay OK and Cancel and the message stays
        // empty.
        builder.setMessage(mMessage)
                .setPositiveButton(mPositiveButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mCallBack.OnNotify_Positive();
                    }
                })
                .setNegativeButton(mNegativeButtonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mCallBack.OnNotify_Negative();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
