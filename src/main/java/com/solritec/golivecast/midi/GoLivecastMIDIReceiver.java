/*
 * Receives MIDI messages from the connected device and passes them to its owning manager: note-off
 * (or note-on with velocity 0) and note-on by note number, and controller 1 as a pad volume stored
 * in the manager's static field. A lock guards the owner, so clearing it waits for any message in
 * progress.
 */
package com.solritec.golivecast.midi;

import android.media.midi.MidiReceiver;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

class GoLivecastMIDIReceiver extends MidiReceiver {
    private final static String TAG = "GoLivecastReceiver";
    public GoLivecastMIDIReceiver()
    {}

    /**
     * Because this takes the same lock as onSend, once it returns with null no later message
     * reaches the old owner.
     */
    public void SetOwner( GoLivecastMidiManager owner )
    {
        mLock.lock();
        mOwner = owner;
        mLock.unlock();
    }

    @Override
    public void onSend(byte[] data, int offset, int count, long timestamp) throws IOException {
        mLock.lock();
        try {
            if ( mOwner != null ) {
                // Expects three bytes from offset; the channel nibble is masked off, so 0x93
                // matches note-on just as 0x90 does.
                int status = (byte) (data[offset] & 0xf0);
                byte data1 = data[++offset];
                byte data2 = data[offset + 1];
                if ( status == (byte) 0x80 || ((status == (byte) 0x90) && (data2 == 0)) ) {
                    mOwner.OnNotification_NoteOff(data1);
                    Log.d(TAG, String.format("noteOff: 0x%02x", data1));
                }
                else if ( status == (byte) 0x90 ) {
                    mOwner.OnNotification_NoteOn( data1 );
                    Log.d(TAG,  String.format("noteOn: 0x%02x, velocity: 0x%02x", data1, data2));
                } else if (status == (byte)0xb0) {
                    if (data1 == 1) {
                        // Value 127 gives 1.0 and 64 gives about 0.504.
                        GoLivecastMidiManager.gPadVolume = data2 / 127.0f;
                        Log.d(TAG, String.format("PadVolume: 0x%02x", data2));
                        mOwner.OnNotify_ChangedPadVolume();
                    }
                }

            }
        } finally {
            mLock.unlock();
        }
    }

    private GoLivecastMidiManager mOwner;
    private ReentrantLock mLock = new ReentrantLock();
}
