/*
 * Lets a listener learn, after each SetAudioDevice, whether GO:LIVECAST was selected.
 */
package com.solritec.golivecast.audiopipeline;

public interface AudiopipelineManagerCallback {
	void OnNotify_ChangedAudioDevice(boolean foundGOLIVECAST);
}
