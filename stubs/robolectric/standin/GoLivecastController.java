/*
 * Plays the controller's side of a USB MIDI link and a USB audio device inside Robolectric.
 * Install puts the speaker, mic and controller into the shadowed AudioManager and MidiManager.
 * MIDI messages the app writes reach Receive through the input-port shadow. PressButton, TurnKnob
 * and the volume reply push messages to the receivers the app connected through the output-port
 * shadow.
 */
package standin;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the hardware: the phone's built-in speaker and mic, and the GO:LIVECAST controller
 * plugged into it, with its USB audio input and output and its MIDI device (one input and one
 * output port, MIDI channel 1). Robolectric has no MidiManager, so the nested shadows
 * (registered in robolectric.properties) give one that lists and opens this device. The pads,
 * knob and volume reply send what the controller sends; what the app sends is kept: the LEDs,
 * direct monitor and the volume queries.
 */
public class GoLivecastController {
    public static final String PRODUCT_NAME = "GO:LIVECAST";

    /** The plugged-in controller, or null once unplugged. */
    public static GoLivecastController gController;

    public final boolean[] mLED = new boolean[128];
    public boolean mDirectMonitor;
    public int mVolumeQueries;

    private int mKnob = 127;
    private final List<MidiReceiver> mAppReceivers = new ArrayList<>();
    private final MidiDeviceInfo mInfo;
    private static AudioDeviceInfo[] gUsbAudio;

    private GoLivecastController() {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, PRODUCT_NAME);
        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, PRODUCT_NAME);
        mInfo = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 1, 1, new String[] { "in" }, new String[] { "out" },
                properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    public static void Install() {
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
                ReflectionHelpers.createNullProxy(IMidiManager.class));
        gController = new GoLivecastController();
        gUsbAudio = new AudioDeviceInfo[] {
                AudioDevice(3, AudioSystem.DEVICE_IN_USB_DEVICE, PRODUCT_NAME),
                AudioDevice(4, AudioSystem.DEVICE_OUT_USB_DEVICE, PRODUCT_NAME) };
        ShadowAudioManager audio = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
        audio.setInputDevices(Arrays.asList(AudioDevice(1, AudioSystem.DEVICE_IN_BUILTIN_MIC, Build.MODEL), gUsbAudio[0]));
        audio.setOutputDevices(Arrays.asList(AudioDevice(2, AudioSystem.DEVICE_OUT_SPEAKER, Build.MODEL), gUsbAudio[1]));
    }

    /** Leaves the phone's own speaker and mic; call it before the app looks for devices. */
    public static void Unplug() {
        gController = null;
        ShadowAudioManager audio = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
        audio.removeInputDevice(gUsbAudio[0], false);
        audio.removeOutputDevice(gUsbAudio[1], false);
    }

    private static AudioDeviceInfo AudioDevice(int id, int internalType, String name) {
        Object handle = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(AudioManager.class.getClassLoader(), "android.media.AudioHandle"),
                ClassParameter.from(int.class, id));
        Object port = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(AudioManager.class.getClassLoader(), "android.media.AudioDevicePort"),
                ClassParameter.from(handle.getClass(), handle), ClassParameter.from(String.class, name),
                ClassParameter.from(int[].class, new int[] { 48000 }), ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(int[].class, new int[0]), ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(android.media.AudioGain[].class, null), ClassParameter.from(int.class, internalType),
                ClassParameter.from(String.class, ""), ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(int[].class, new int[0]));
        return ReflectionHelpers.callConstructor(AudioDeviceInfo.class, ClassParameter.from(port.getClass(), port));
    }

    /** A pad (notes 0-5), the mic effect (6), satellite (8) or record/broadcast (9) button: press and release. */
    public void PressButton(int note) {
        Send(0x90, note, 0x7f);
        Send(0x80, note, 0x00);
    }

    /** The pad volume knob, 0-127. */
    public void TurnKnob(int value) {
        mKnob = value;
        Send(0xb0, 0x01, value);
    }

    private void Send(int status, int data1, int data2) {
        byte[] message = { (byte) status, (byte) data1, (byte) data2 };
        for (MidiReceiver receiver : new ArrayList<>(mAppReceivers)) {
            try {
                receiver.send(message, 0, message.length);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void Receive(byte[] data, int offset, int count) {
        for (int i = offset; i + 2 < offset + count; i += 3) {
            int status = data[i] & 0xf0, data1 = data[i + 1], data2 = data[i + 2];
            if (status == 0x90) {
                mLED[data1] = data2 != 0;
            } else if (status == 0xb0 && data1 == 0x0a) {
                mDirectMonitor = data2 != 0;
            } else if (status == 0xb0 && data1 == 0x01) {
                mVolumeQueries++;
                Send(0xb0, 0x01, mKnob);
            }
        }
    }

    @Implements(MidiManager.class)
    public static class ShadowMidiManager {
        @Implementation
        protected MidiDeviceInfo[] getDevices() {
            return gController == null ? new MidiDeviceInfo[0] : new MidiDeviceInfo[] { gController.mInfo };
        }

        /** With no handler the listener runs on the main thread, later. */
        @Implementation
        protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
            MidiDevice device = gController == null ? null
                    : ReflectionHelpers.callConstructor(MidiDevice.class, ClassParameter.from(MidiDeviceInfo.class, info),
                    ClassParameter.from(IMidiDeviceServer.class, ReflectionHelpers.createNullProxy(IMidiDeviceServer.class)),
                    ClassParameter.from(IMidiManager.class, ReflectionHelpers.createNullProxy(IMidiManager.class)),
                    ClassParameter.from(IBinder.class, null), ClassParameter.from(IBinder.class, null));
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> listener.onDeviceOpened(device));
        }

        /**
         * Device callbacks are dropped, so the app never hears of Install or Unplug this way,
         * unlike MidiManager, which reports devices that are added or removed through these
         * callbacks.
         */
        @Implementation
        protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        }

        @Implementation
        protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        }
    }

    @Implements(MidiDevice.class)
    public static class ShadowMidiDevice {
        @Implementation
        protected MidiInputPort openInputPort(int portNumber) {
            return ReflectionHelpers.callConstructor(MidiInputPort.class,
                    ClassParameter.from(FileDescriptor.class, new FileDescriptor()), ClassParameter.from(int.class, portNumber));
        }

        @Implementation
        protected MidiOutputPort openOutputPort(int portNumber) {
            return ReflectionHelpers.callConstructor(MidiOutputPort.class,
                    ClassParameter.from(FileDescriptor.class, new FileDescriptor()), ClassParameter.from(int.class, portNumber));
        }
    }

    /** The app's messages to the controller. */
    @Implements(MidiInputPort.class)
    public static class ShadowMidiInputPort {
        /**
         * MidiInputPort writes the bytes to its file descriptor; here they go straight to the
         * controller's Receive instead, and they are dropped once it is unplugged.
         */
        @Implementation
        protected void onSend(byte[] msg, int offset, int count, long timestamp) {
            if (gController != null)
                gController.Receive(msg, offset, count);
        }

        @Implementation
        protected void close() {
        }
    }

    /** The controller's messages to the app's receivers. */
    @Implements(MidiOutputPort.class)
    public static class ShadowMidiOutputPort {
        /**
         * Replaces the MidiOutputPort constructor, which reads messages from the descriptor on a
         * thread of its own; here the app's receivers get only what the controller's Send
         * delivers.
         */
        @Implementation
        protected void __constructor__(FileDescriptor fd, int portNumber) {
        }

        @Implementation
        protected void onConnect(MidiReceiver receiver) {
            if (gController != null)
                gController.mAppReceivers.add(receiver);
        }

        @Implementation
        protected void onDisconnect(MidiReceiver receiver) {
            if (gController != null)
                gController.mAppReceivers.remove(receiver);
        }

        /**
         * Unlike MidiOutputPort, close releases nothing here.
         */
        @Implementation
        protected void close() {
        }
    }
}
