/*
 * Shows a ConfirmDialog through an activity's fragment manager and checks two paths. In the first,
 * pressing the negative button reaches only OnNotify_Negative. In the second, after the activity
 * is recreated, nothing is left in the fragment manager under the dialog's tag. The main looper is
 * idled after each step so fragment transactions and clicks take effect before the next step.
 */
package com.solritec.golivecast.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
        // Runs the pending show transaction, so getDialog returns the AlertDialog the fragment
        // built.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) dlg.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Exactly "no" shows that the negative callback ran once and the positive one never ran.
        assertEquals("no", pressed.toString());
    }

    @Test
    public void dialogRecreatedWithoutItsCallbackCloses() {
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        ConfirmDialog dlg = new ConfirmDialog();
        dlg.SetMessage("Stop?");
        dlg.SetCallback(new ConfirmDialogCallback() {
            public void OnNotify_Positive() {}
            public void OnNotify_Negative() {}
        });
        dlg.show(screen.get().getSupportFragmentManager(), "confirm");
        ShadowLooper.idleMainLooper();
        // Recreation rebuilds the activity and its fragments, and the callback set by SetCallback
        // belonged to the old dialog instance; the test expects the dialog to be gone afterwards.
        screen.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("confirm"));
    }
}
