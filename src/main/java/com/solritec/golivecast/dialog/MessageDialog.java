package com.solritec.golivecast.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A message with one OK button, which only closes the dialog. Call SetMessage before show(),
 * because onCreateDialog reads the field only once.
 */
public class MessageDialog extends DialogFragment {
    private String mMessage = "";

    public void SetMessage(String message) {mMessage = message;}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(mMessage)
                .setPositiveButton("OK", null);
        return builder.create();
    }
}
