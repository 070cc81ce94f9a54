package com.solritec.golivecast.dialog;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {
    @Test
    public void pressedButtonReachesCallback() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        StringBuilder pressed = new StringBuilder();
        ConfirmDialog dlg = new ConfirmDialog();
        dlg.SetMessage("Stop?");
        dlg.SetCallback(new ConfirmDialogCallback() {
            public void OnNotify_Positive() { pressed.append("yes"); }
            public void OnNotify_Negative() { pressed.append("no"); }
        });
        dlg.show(activity.getSupportFragmentManager(), "confirm");
        ShadowLooper.idleMainLooper();
        ((AlertDialog) dlg.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("no", pressed.toString());
    }
}
