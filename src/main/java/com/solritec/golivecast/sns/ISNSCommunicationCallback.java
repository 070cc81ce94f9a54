/*
 * Declares one callback that receives an Intent when an SNS connection closes.
 */
package com.solritec.golivecast.sns;

import android.content.Intent;

public interface ISNSCommunicationCallback {
    void OnSNSConnectionClose(Intent aIntent);
}
