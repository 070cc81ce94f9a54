/*
 * Finds a MIDI device whose product name contains "GO:LIVECAST" on a background thread and opens
 * it. Output port 0 is wired to a receiver that calls back here, and input port 0 is kept for
 * sending. Incoming note-offs become broadcast triggers, and controller 1 becomes the pad volume
 * in the audio pipeline. Outgoing notes and control changes drive the device's LEDs, direct
 * monitoring and volume queries. mSearching keeps queries from overlapping.
 */
package com.solritec.golivecast.midi;

import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;

import com.solritec.golivecast.BroadcastActivity;
import com.solritec.golivecast.OpeningActivity;
import com.solritec.golivecast.audiopipeline.AudiopipelineManager;

import java.io.IOException;

public class GoLivecastMidiManager {
    /** Volume of the LIVECAST (0.0-1.0) */
    public static float gPadVolume = 1.0f;

    public static GoLivecastMidiManager gMIDIManager;

    /**
     * Registers this instance as the static gMIDIManager, which the open callback uses; a later
     * construction replaces it.
     */
    public GoLivecastMidiManager()
    {
        gMIDIManager = this;
        mSearching = false;
    }

    /**
     * Clears the receiver's owner first so no message reaches this manager while ports close; the
     * fields are reset even if a close throws, so the next query can open the device again.
     */
    public void CloseDevice()
    {
        if ( mCurrentDevice != null ) {
            if ( mCurrentReceiver != null )
                mCurrentReceiver.SetOwner( null );
            try {
                if ( mCurrentOutputPort != null ) {
                    mCurrentOutputPort.disconnect( mCurrentReceiver );
                    mCurrentOutputPort.close();
                    mCurrentOutputPort = null;
                }
                if ( mCurrentInputPort != null ) {
                    mCurrentInputPort.close();
                    mCurrentInputPort = null;
                }

                mCurrentDevice.close();
            }
            catch (IOException e) {}

            mCurrentDevice = null;
            mCurrentReceiver = null;
            mMIDISender = null;
            mFoundGoLivecastMIDI = false;
        }
    }

    /**
     * Ignored while a search runs; mSearching stays true until nothing is found, the open fails,
     * or the opened device is set up.
     */
    public void QueryGoLiveCast()
    {
        if ( mSearching == true )
            return;

        mSearching = true;
        final GoLivecastMidiManager self = this;
        new Thread( new Runnable() {
            @Override
            public void run() {
                MidiManager midi = (MidiManager) OpeningActivity.gOpeningActivity.getSystemService( Context.MIDI_SERVICE );
                MidiDeviceInfo[] infos = null;
                int foundGoLivecast = 0;
                if ( midi != null ) {
                    infos = midi.getDevices();
                    for ( MidiDeviceInfo info : infos ) {
                        String nameProduct = info.getProperties().getString( MidiDeviceInfo.PROPERTY_PRODUCT);
                        if ( nameProduct != null && nameProduct.contains( "GO:LIVECAST" ) ) {
                            foundGoLivecast = 1;
                            break;
                        }
                    }
                }

                // The device is present and already open, so the existing connection is kept.
                if ( foundGoLivecast == 1 && mFoundGoLivecastMIDI == true ) {
                    mSearching = false;
                    return;
                }
                // Reached when the device is absent or not yet open; any old connection is closed,
                // so an unplugged device leaves nothing open.
                CloseDevice();
                if ( infos != null ) {
                    for (MidiDeviceInfo info : infos) {
                        String nameProduct = info.getProperties().getString( MidiDeviceInfo.PROPERTY_PRODUCT);
                        if ( nameProduct != null && nameProduct.contains( "GO:LIVECAST" ) ) {
                            mFoundGoLivecastMIDI = true;
                            // CloseDevice has just cleared the device, so this opens the first
                            // match; the result arrives later in the listener.
                            if ( mCurrentDevice == null ) {
                                midi.openDevice( info, new MidiManager.OnDeviceOpenedListener() {
                                    @Override
                                    public void onDeviceOpened(MidiDevice device) {
                                        // The device could not be opened: nothing is connected,
                                        // and the next query tries again.
                                        if ( device == null ) {
                                            mFoundGoLivecastMIDI = false;
                                            gMIDIManager.mSearching = false;
                                            return;
                                        }
                                        mCurrentDevice = device;

                                        if ( device.getInfo().getOutputPortCount() > 0 ) {
                                            mCurrentOutputPort = device.openOutputPort( 0 );

                                            mCurrentReceiver = new GoLivecastMIDIReceiver();
                                            mCurrentReceiver.SetOwner( self );
                                            mCurrentOutputPort.connect( mCurrentReceiver );
                                        }
                                        // Without an input port mMIDISender stays null and the
                                        // send methods do nothing.
                                        if ( device.getInfo().getInputPortCount() > 0 ) {
                                            mCurrentInputPort = device.openInputPort( 0 );
                                            gMIDIManager.mMIDISender = mCurrentInputPort;
                                        }
                                        gMIDIManager.mSearching = false;
                                        OpeningActivity.gOpeningActivity.OnNotify_OpenedMIDIDevice();
                                    }
                                }, null);

                            }
                            break;
                        }
                    }
                }

                // When a device was found, the open callback clears the flag instead.
                if ( foundGoLivecast == 0 )
                    mSearching = false;
            }
        }).start();
    }


    // MIDI発信用
    public void sendNote( int ch, int note, int velocity )
    {
        // Channel is 1-based, out-of-range channels or notes are dropped, and velocity is clamped;
        // ch 1, note 6, velocity 200 sends 0x90 0x06 0x7F. Only n = 3 bytes of the buffer go out.
        if ( ch < 1 || ch > 16 ) return;

        if ( note < 0 || note > 127 ) return;

        if ( velocity < 0 ) {
            velocity = 0;
        } else if ( velocity > 127 ) {
            velocity = 127;
        }

        int channel = ch - 1;
        byte[] buffer = new byte[32];
        int n = 0;
        buffer[n++] = (byte)(0x90 + channel);
        buffer[n++] = (byte)note;
        buffer[n++] = (byte)velocity;
        try {
            if ( mMIDISender != null )
                mMIDISender.send(buffer, 0, n);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void sendControlChange( int ch, int controller, int value )
    {
        // Same framing as sendNote with status 0xB0, but the value is clamped to 0..119, so
        // SetDirectMonitor's 127 goes out as 119.
        if ( ch < 1 || ch > 16 ) return;

        if ( controller < 0 || controller > 127 ) return;

        if ( value < 0 ) {
            value = 0;
        } else if ( value > 119 ) {
            value = 119;
        }

        int channel = ch - 1;
        byte[] buffer = new byte[32];
        int n = 0;
        buffer[n++] = (byte)(0xb0 + channel);
        buffer[n++] = (byte)controller;
        buffer[n++] = (byte)value;
        try {
            if ( mMIDISender != null )
                mMIDISender.send(buffer, 0, n);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void ResetHardwareLEDs()
    {
        if ( mMIDISender == null )
            return;
        // Notes 0-5 are switched off, then notes 6, 8 and 9 show mic effect, satellite playback
        // and broadcasting; streaming counts as off without a satellite player.
        for ( int note = 0; note < 6; note++ ) {
            ShowLED( note, false );
        }
        ShowLED( 6, AudiopipelineManager.gMicEffectEnable );
        boolean streaming = false;
        if ( OpeningActivity.gSatellitePlayer != null )
            streaming = OpeningActivity.gSatellitePlayer.IsEnabled();
        ShowLED( 8, streaming );
        ShowLED( 9, BroadcastActivity.gBroadcasting );

    }

    public void ShowLED( int note, boolean bOn )
    {
        if ( mMIDISender == null )
            return;

        // Velocity 127 lights the LED on channel 1, and 0 switches it off.
        if ( bOn )
            sendNote( 1, note, 127 );
        else
            sendNote( 1, note, 0 );

    }

    public void SetDirectMonitor( boolean DirectMonitor )
    {
        if ( DirectMonitor )
            sendControlChange( 1, 0x0a, 127 );
        else
            sendControlChange( 1, 0x0a, 0 );
    }

    public void QueryHardwareVolume()
    {
        if ( mMIDISender == null )
            return;

        // Controller 1 is the number the receiver reads as pad volume.
        sendControlChange( 1, 0x01, 0 );
    }

    public void OnNotification_NoteOn( int note )
    {}

    /**
     * Reached for note-off and zero-velocity note-on; dropped when no broadcast activity exists.
     */
    public void OnNotification_NoteOff( int note )
    {
        if ( BroadcastActivity.gBroadcastActivity != null  )
            BroadcastActivity.gBroadcastActivity.OnNotify_MIDITrigger( note );
    }

    public void OnNotify_ChangedPadVolume()
    {
        // Passes the value the receiver has just stored, in the range 0.0-1.0.
        AudiopipelineManager.gAudiopipelineManager.SetPadVolume( gPadVolume );
    }

    public boolean FoundGoLivecastMIDI() { return mFoundGoLivecastMIDI; }

    private final static String TAG = "GoLivecastMidiManager";
    /**
     * Same port as mCurrentInputPort; it is non-null only while an opened device has an input
     * port.
     */
    private MidiInputPort mMIDISender;

    private GoLivecastMIDIReceiver mCurrentReceiver;
    private MidiDevice mCurrentDevice;
    private Boolean mSearching;
    /**
     * Set when a matching device is seen and an open is started; cleared by CloseDevice or a
     * failed open.
     */
    private boolean mFoundGoLivecastMIDI;
    private MidiOutputPort mCurrentOutputPort;
    private MidiInputPort mCurrentInputPort;
}
