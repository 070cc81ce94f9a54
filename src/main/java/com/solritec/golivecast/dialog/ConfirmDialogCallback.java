/*
 * Receives which button of a confirm dialog was tapped: positive or negative.
 */
package com.solritec.golivecast.dialog;

public interface ConfirmDialogCallback {
    void OnNotify_Positive();
    void OnNotify_Negative();
}
