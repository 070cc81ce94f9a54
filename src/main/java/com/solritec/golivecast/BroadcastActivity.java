/*
 * Runs the main live screen: onCreate wires the preview TextureView, the level meter and the
 * console buttons, loads the pads from the temporary live set and starts a meter loop on the main
 * thread, while the preview surface's callbacks create and release GLRender on its own thread. Pad
 * taps, MIDI notes and popups meet in ShowSetting and ExecPadFunction, which route pad items to
 * the players held in OpeningActivity's statics and echo their state to the pad popup and the
 * controller LEDs. Recording state is read from the static gBroadcasting, which this class never
 * sets; StartRecord runs on a worker thread. The pads are saved after an editor finishes, after a
 * live set loads and in onDestroy.
 */
package com.solritec.golivecast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solritec.golivecast.LiveSet.LiveSetInfo;
import com.solritec.golivecast.LiveSet.LiveSetManager;
import com.solritec.golivecast.audiopipeline.AudiopipelineManager;
import com.solritec.golivecast.camera.CameraObject;
import com.solritec.golivecast.common.GoLivecastCommon;
import com.solritec.golivecast.datas.GoLiveMediaDataSet;
import com.solritec.golivecast.datas.GoLiveMediaItem;
import com.solritec.golivecast.fragment.BroadcastSetting;
import com.solritec.golivecast.fragment.CommentSetting;
import com.solritec.golivecast.fragment.MicSetting;
import com.solritec.golivecast.fragment.PadSetting;
import com.solritec.golivecast.fragment.SatelliteSetting;
import com.solritec.golivecast.fragment.liveset.LiveSetFragment;
import com.solritec.golivecast.fragment.music.MusicSettingFragment;
import com.solritec.golivecast.fragment.photomovie.PhotoMovieSettingFragment;
import com.solritec.golivecast.fragment.sfx.SFXSettingFragment;
import com.solritec.golivecast.fragment.telop.TelopSettingFragment;
import com.solritec.golivecast.manager.OutputManager;
import com.solritec.golivecast.midi.GoLivecastMidiManager;
import com.solritec.golivecast.view.FixedAspectTextureView;
import com.solritec.golivecast.view.LevelMeterView;
import com.solritec.golivecast.videopipeline.GLRender;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The main console: the camera preview that GLRender draws on, the six pads, and the popups that
 * set up recording, broadcasting, the satellite camera, comments, the mic and live sets.
 */
public class BroadcastActivity extends AppCompatActivity
        implements TextureView.SurfaceTextureListener, View.OnClickListener
{
    /**
     * Other classes reach the running console through this static; onDestroy clears it only while
     * it still points at this instance.
     */
    public static BroadcastActivity gBroadcastActivity = null;
    public static boolean gCreating = false;

    /**
     * When true, ExecRecordBroadcast starts without asking OutputManager whether a broadcast can
     * start.
     */
    public static boolean gRecordMode = false;
    public static String gBroadcastServiceType = "Custom RTMP";
    public static float gBroadcastVolume = 1.0f;
    public static boolean gBroadcasting = false;
    /**
     * Output frame size; UpdateDisplayRotation swaps the two values while the phone is upright.
     */
    public static int gBroadcastWidth = 1280;
    public static int gBroadcastHeight = 720;
    /**
     * One of the Surface.ROTATION_* values, refreshed on create and on each configuration change,
     * and handed to GLRender.ConfigureTransform.
     */
    public static int gDefaultDisplayRotation = Surface.ROTATION_90;

    /**
     * 0 keeps the satellite camera off screen; gSatelliteCameraLayoutStored, 1 at start, is the
     * layout the MIDI satellite key switches back on.
     */
    public static int gSatelliteCameraLayout = 0;
    public static int gSatelliteCameraLayoutStored = 1;
    public static int gSatelliteCameraBitRate = 2 * 1024 * 1024;
    public static int gSatelliteCameraFrameRate = 30;

    /**
     * Request codes that onActivityResult uses to tell the two pickers apart.
     */
    private static final int REQUEST_PHOTO_LIBRARY = 20;
    private static final int REQUEST_MUSIC_LIBRARY = 21;
    // LED numbers of the controller (GoLivecastMidiManager.ResetHardwareLEDs).
    private static final int NOTE_MICEFFECT = 6;
    private static final int NOTE_SATELLITE = 8;
    private static final int NOTE_BROADCAST = 9;
    /**
     * Milliseconds between meter updates, so about ten updates a second.
     */
    private static final int METER_INTERVAL = 100;

    private OutputManager mOutputManager;
    private LiveSetManager mLiveSetManager;
    private GoLiveMediaDataSet mMediaDataSet;

    private FixedAspectTextureView mPreviewView;
    private LevelMeterView mLevelMeterView;
    private GLRender mGLRender;
    private Thread mRenderThread;
    private Handler mMainThreadHandler;

    /**
     * The popup now in fragmentContainer and the button id that opened it; ShowSetting keeps the
     * two in step so that a second tap on the same button closes the popup.
     */
    private Fragment mCurrentPopupFragment;
    private int mCurrentPopupFragmentResourceID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast);

        // Set before OutputManager is built: its services read prefs and resources through it.
        gBroadcastActivity = this;
        gCreating = false;

        UpdateDisplayRotation();
        // Each console starts with the satellite camera off screen; OnNotify_AllocatedMediaPlayers
        // later pushes this value to the players.
        gSatelliteCameraLayout = 0;
        hideSystemUI();

        mMainThreadHandler = new Handler();

        mOutputManager = new OutputManager();
        mLiveSetManager = new LiveSetManager();
        mMediaDataSet = new GoLiveMediaDataSet();
        // OpeningActivity must already exist: its temporary live set file gives the pads, and
        // SaveMediaDataSet and onDestroy write back to the same path.
        mMediaDataSet.Load(this, OpeningActivity.gOpeningActivity.GetTemporaryLiveSet().getPath());

        // The audio pipeline may be absent; when present it gets the broadcast volume and takes
        // audio focus, which onDestroy gives up again.
        if (AudiopipelineManager.gAudiopipelineManager != null) {
            AudiopipelineManager.gAudiopipelineManager.SetBroadcastVolume(gBroadcastVolume);
            AudiopipelineManager.gAudiopipelineManager.RequestAudioFocus();
        }

        mLevelMeterView = findViewById(R.id.levelmeter_view);
        mPreviewView = findViewById(R.id.preview_textureView);
        // The renderer is made only once this listener hears that the surface is available, not
        // here.
        mPreviewView.setSurfaceTextureListener(this);

        int[] buttons = {R.id.broadcast_button, R.id.pad_button, R.id.satellite_button,
                R.id.comment_button, R.id.mic_button, R.id.liveset_button,
                R.id.termofuse_button, R.id.privacypolicy_button, R.id.platformpolicy_button};
        // Every button goes to onClick; the three policy ids open their own screens and the rest
        // become popups.
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }

        // Starts the meter loop, which reposts itself until onDestroy removes it.
        mMainThreadHandler.postDelayed(mMeterRunnable, METER_INTERVAL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
        // OpeningActivity.onPause closed the controller, so it is looked up again.
        if (GoLivecastMidiManager.gMIDIManager != null) {
            GoLivecastMidiManager.gMIDIManager.QueryGoLiveCast();
        }
    }

    @Override
    protected void onDestroy() {
        // Removed first so that the loop cannot call OutputManager after it is released below.
        mMainThreadHandler.removeCallbacks(mMeterRunnable);
        // A running broadcast is stopped while the renderer still feeds its encoder.
        if (gBroadcasting) {
            mOutputManager.StopRecord();
        }
        ReleaseRender();
        mOutputManager.release();
        // The pads are saved on every exit, to the same path onCreate loaded them from.
        mMediaDataSet.Save(this, OpeningActivity.gOpeningActivity.GetTemporaryLiveSet().getPath());
        if (AudiopipelineManager.gAudiopipelineManager != null) {
            AudiopipelineManager.gAudiopipelineManager.UnfocusAudio();
        }
        // A newer console may already have taken the static; only this instance's own reference is
        // cleared.
        if (gBroadcastActivity == this) {
            gBroadcastActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.termofuse_button) {
            Intent intent = new Intent(getApplication(), AppTermOfUseActivity.class);
            intent.putExtra(AppTermOfUseActivity.OPEN_MODE_KEYSTR, AppTermOfUseActivity.OPEN_MODE_2);
            startActivity(intent);
        } else if (id == R.id.privacypolicy_button) {
            startActivity(new Intent(getApplication(), AppPrivacyPolicyActivity.class));
        } else if (id == R.id.platformpolicy_button) {
            startActivity(new Intent(getApplication(), AppPlatformPolicyActivity.class));
        } else {
            ShowSetting(id, null);
        }
    }

    /**
     * Opens the popup of a console button, or the given fragment, in fragmentContainer. Tapping
     * the button whose popup is open just closes it; ShowSetting(0, null) closes whatever is open.
     */
    public void ShowSetting(int resourceID, Fragment fragment) {
        if (mCurrentPopupFragment != null) {
            // The pad popup is told that it is closing before it leaves the screen.
            if (mCurrentPopupFragment == PadSetting.gPadSetting) {
                PadSetting.gPadSetting.OnNotify_ClosePanel();
            }
            // commitAllowingStateLoss does not throw when the activity state has already been
            // saved, which plain commit would.
            getSupportFragmentManager().beginTransaction().remove(mCurrentPopupFragment).commitAllowingStateLoss();
            mCurrentPopupFragment = null;
            // Toggle: the same button with no explicit fragment only closes. ShowSetting(0, null)
            // with, say, the pad popup open does not match here, but then stores id 0, finds no
            // fragment and returns at the check below with the popup gone.
            if (fragment == null && mCurrentPopupFragmentResourceID == resourceID) {
                mCurrentPopupFragmentResourceID = 0;
                return;
            }
        }
        mCurrentPopupFragmentResourceID = resourceID;

        if (fragment == null) {
            // The broadcast and mic popups are new each time; the pad, satellite, comment and live
            // set popups reuse a shared instance.
            if (resourceID == R.id.broadcast_button) fragment = new BroadcastSetting();
            else if (resourceID == R.id.pad_button) fragment = PadSetting.GetSharedInstance();
            else if (resourceID == R.id.satellite_button) fragment = SatelliteSetting.GetSharedInstance();
            else if (resourceID == R.id.comment_button) fragment = CommentSetting.GetSharedInstance();
            else if (resourceID == R.id.mic_button) fragment = new MicSetting();
            else if (resourceID == R.id.liveset_button) fragment = LiveSetFragment.GetSharedInstance();
        }
        // Covers 0 and any id without a popup; whatever was open has already been removed.
        if (fragment == null) return;

        mCurrentPopupFragment = fragment;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragmentContainer, fragment);
        ft.commitAllowingStateLoss();
    }

    public void OpenSNSSetting() {
        // The current service supplies its own setting fragment, shown under the broadcast button
        // id so that a later tap on that button closes it.
        ShowSetting(R.id.broadcast_button, mOutputManager.GetCurrentService().GetSettingFragment());
    }

    public void OpenMediaSetting(GoLiveMediaItem item) {
        // Every editor opens under the pad button id, so tapping the pad button closes an open
        // editor; a type not listed here opens nothing.
        switch (item.GetMediaType()) {
            case GoLiveMediaItem.GoLiveMediaType_Video:
            case GoLiveMediaItem.GoLiveMediaType_Picture: {
                PhotoMovieSettingFragment fragment = new PhotoMovieSettingFragment();
                fragment.SetParameter(item);
                ShowSetting(R.id.pad_button, fragment);
                break;
            }
            case GoLiveMediaItem.GoLiveMediaType_Text: {
                TelopSettingFragment fragment = new TelopSettingFragment();
                fragment.SetParameter(item);
                ShowSetting(R.id.pad_button, fragment);
                break;
            }
            case GoLiveMediaItem.GoLiveMediaType_SFX: {
                SFXSettingFragment fragment = new SFXSettingFragment();
                fragment.SetParameter(item);
                ShowSetting(R.id.pad_button, fragment);
                break;
            }
            case GoLiveMediaItem.GoLiveMediaType_Music: {
                MusicSettingFragment fragment = new MusicSettingFragment();
                fragment.SetParameter(item);
                ShowSetting(R.id.pad_button, fragment);
                break;
            }
        }
    }

    /**
     * An editor is done: it closes, the pads come back with the item redrawn, and the pads are
     * saved.
     */
    public void OnNotify_DoneMediaSetting(Fragment fragment, GoLiveMediaItem item) {
        // The first call closes the editor and clears the id, so the second opens the pad popup;
        // without it the second call would match the editor's id and only close.
        ShowSetting(0, null);
        ShowSetting(R.id.pad_button, null);
        PadSetting.gPadSetting.UpdateAllPad();
        SaveMediaDataSet();
    }

    public GoLiveMediaDataSet GetCurrentMediaDataSet() {
        return mMediaDataSet;
    }

    public OutputManager GetOutputManager() {
        return mOutputManager;
    }

    public LiveSetManager GetLiveSetManager() {
        return mLiveSetManager;
    }

    private void SaveMediaDataSet() {
        mMediaDataSet.Save(this, OpeningActivity.gOpeningActivity.GetTemporaryLiveSet().getPath());
    }

    public void ExecPadFunctionAtIndex(int index, boolean show) {
        ExecPadFunction(mMediaDataSet.GetMediaItemAtIndex(index), show);
    }

    /**
     * Shows or hides a pad's item on its player, then redraws its pad and its LED.
     */
    public void ExecPadFunction(GoLiveMediaItem item, boolean show) {
        // An item that is not among the six pads, or an empty one, changes nothing, not even its
        // pad's look.
        int index = IndexOfMediaItem(item);
        if (index < 0 || item.isEmpty()) return;

        // Players are touched only when requestToShow or requestToHide reports a change, but the
        // pad and its LED are redrawn either way.
        boolean changed = show ? item.requestToShow() : item.requestToHide();
        if (changed) {
            switch (item.GetMediaType()) {
                case GoLiveMediaItem.GoLiveMediaType_Video:
                case GoLiveMediaItem.GoLiveMediaType_Picture:
                    // One picture at a time: showing one hides any other shown picture or movie.
                    if (show) {
                        // Six pads, indexes 0 to 5, the same numbers MIDI notes 0 to 5 toggle.
                        for (int i = 0; i < 6; i++) {
                            GoLiveMediaItem other = mMediaDataSet.GetMediaItemAtIndex(i);
                            int type = other.GetMediaType();
                            // E.g. showing a picture on pad 2 while a movie on pad 4 is shown
                            // hides pad 4 and redraws it; text, sounds and music on other pads
                            // stay as they are.
                            if (i != index && other.isShown() && (type == GoLiveMediaItem.GoLiveMediaType_Video
                                    || type == GoLiveMediaItem.GoLiveMediaType_Picture)) {
                                other.requestToHide();
                                UpdatePad(i, other);
                            }
                        }
                    }
                    // Pictures and movies go to one shared player, while text and audio players
                    // are indexed by pad; on hide only audio players are sent anything, a Stop.
                    if (show && OpeningActivity.gMoviePicturePlayer != null) {
                        OpeningActivity.gMoviePicturePlayer.SetTargetMediaItem(item);
                    }
                    break;
                case GoLiveMediaItem.GoLiveMediaType_Text:
                    if (show && OpeningActivity.gTextPlayers[index] != null) {
                        OpeningActivity.gTextPlayers[index].SetTargetMediaItem(item);
                    }
                    break;
                case GoLiveMediaItem.GoLiveMediaType_SFX:
                case GoLiveMediaItem.GoLiveMediaType_Music:
                    if (OpeningActivity.gAudioPlayers[index] != null) {
                        if (show) OpeningActivity.gAudioPlayers[index].SetTargetMediaItem(item);
                        else OpeningActivity.gAudioPlayers[index].Stop();
                    }
                    break;
            }
        }
        UpdatePad(index, item);
    }

    /**
     * Compares by reference, so an item that is not one of the set's own objects gives -1.
     */
    private int IndexOfMediaItem(GoLiveMediaItem item) {
        for (int i = 0; i < 6; i++) {
            if (mMediaDataSet.GetMediaItemAtIndex(i) == item) return i;
        }
        return -1;
    }

    private void UpdatePad(int index, GoLiveMediaItem item) {
        // The pad popup and the controller may be absent; each is updated only if present.
        if (PadSetting.gPadSetting != null) {
            PadSetting.gPadSetting.UpdatePadButton(index, item);
        }
        if (GoLivecastMidiManager.gMIDIManager != null) {
            GoLivecastMidiManager.gMIDIManager.ShowLED(index, item.isShown());
        }
    }

    /**
     * Called by the controller's MIDI thread when a key is released.
     */
    public void OnNotify_MIDITrigger(final int note) {
        // The call comes on the MIDI thread, so the views and pads are touched only inside this
        // Runnable on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Notes 0 to 5 toggle the pad of that index; e.g. note 3 with pad 3 shown hides
                // it.
                if (note >= 0 && note < 6) {
                    GoLiveMediaItem item = mMediaDataSet.GetMediaItemAtIndex(note);
                    ExecPadFunctionAtIndex(note, !item.isShown());
                } else if (note == NOTE_MICEFFECT) {
                    // The mic effect flag is flipped, applied to the pipeline, saved under
                    // "MicEffectEnable" and shown on its LED.
                    AudiopipelineManager.gMicEffectEnable = !AudiopipelineManager.gMicEffectEnable;
                    if (AudiopipelineManager.gAudiopipelineManager != null) {
                        AudiopipelineManager.gAudiopipelineManager.SetEffectEnable(AudiopipelineManager.gMicEffectEnable);
                    }
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BroadcastActivity.this);
                    pref.edit().putBoolean("MicEffectEnable", AudiopipelineManager.gMicEffectEnable).apply();
                    if (GoLivecastMidiManager.gMIDIManager != null) {
                        GoLivecastMidiManager.gMIDIManager.ShowLED(NOTE_MICEFFECT, AudiopipelineManager.gMicEffectEnable);
                    }
                } else if (note == NOTE_SATELLITE) {
                    // E.g. layout 0 with the stored value 1 switches layout 1 on, and any non-zero
                    // layout switches it off; the stored value is not changed here.
                    SetSatelliteCameraMode(gSatelliteCameraLayout == 0 ? gSatelliteCameraLayoutStored : 0);
                    if (SatelliteSetting.gSatelliteSetting != null) {
                        SatelliteSetting.gSatelliteSetting.OnNotify_ChangedSatelliteCameraLayout();
                    }
                } else if (note == NOTE_BROADCAST) {
                    ExecRecordBroadcast();
                }
            }
        });
    }

    /** The GL thread made the players: shown pads and the satellite layout reach them. */
    public void OnNotify_AllocatedMediaPlayers() {
        // Each shown pad is sent through ExecPadFunction again now that the players exist.
        for (int i = 0; i < 6; i++) {
            GoLiveMediaItem item = mMediaDataSet.GetMediaItemAtIndex(i);
            if (item.isShown()) ExecPadFunction(item, true);
        }
        SetSatelliteCameraMode(gSatelliteCameraLayout);
    }

    /**
     * Stops a running recording or broadcast, or starts one off the main thread: StartRecord waits
     * up to 5 s for the live service. A broadcast needs a service that can start.
     */
    public void ExecRecordBroadcast() {
        // A running session is stopped on the calling thread, and the LED and popup then follow.
        if (gBroadcasting) {
            mOutputManager.StopRecord();
            UpdateBroadcastState();
            return;
        }
        // Record mode skips this check; a broadcast that cannot start only refreshes the LED and
        // popup.
        if (!gRecordMode && !mOutputManager.CanStartBroadcast()) {
            UpdateBroadcastState();
            return;
        }
        // StartRecord can block, so it runs on a new thread, and the state is refreshed on the
        // main thread once it returns, whether or not it started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mOutputManager.StartRecord();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateBroadcastState();
                    }
                });
            }
        }).start();
    }

    /** The controller's LED and the output popup's button follow gBroadcasting. */
    private void UpdateBroadcastState() {
        if (GoLivecastMidiManager.gMIDIManager != null) {
            GoLivecastMidiManager.gMIDIManager.ShowLED(NOTE_BROADCAST, gBroadcasting);
        }
        if (BroadcastSetting.gBroadcastSetting != null) {
            BroadcastSetting.gBroadcastSetting.BroadcastWasCanceled();
        }
    }

    /**
     * The broadcast ended without the user: the service refused it or the connection dropped.
     */
    public void BroadcastWasCanceled(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stops only if still running, so a second cancel or an earlier user stop just
                // refreshes the state.
                if (gBroadcasting) {
                    mOutputManager.StopRecord();
                }
                UpdateBroadcastState();
                // A null or empty reason shows no toast.
                if (reason != null && reason.length() > 0) {
                    Toast.makeText(BroadcastActivity.this, reason, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private final Runnable mMeterRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick updates the record timer, then the meter levels when an audio pipeline
            // exists.
            mOutputManager.UpdateRecordTimer();
            if (AudiopipelineManager.gAudiopipelineManager != null) {
                mLevelMeterView.SetLevel(AudiopipelineManager.gAudiopipelineManager.GetAVAmplitude(),
                        AudiopipelineManager.gAudiopipelineManager.GetPeakAmplitude());
            }
            mMainThreadHandler.postDelayed(this, METER_INTERVAL);
        }
    };

    /**
     * 0 takes the satellite camera off the screen, 1/2 puts it left/right, 3 full; in exchange
     * mode the camera and the satellite swap places.
     */
    public void SetSatelliteCameraMode(int layout) {
        gSatelliteCameraLayout = layout;
        if (OpeningActivity.gSatellitePlayer != null) {
            // In exchange mode the satellite player always gets 3 and the renderer gets layout -
            // 1, e.g. layout 2 gives 1 and layout 0 gives -1; otherwise the renderer gets -1.
            OpeningActivity.gSatellitePlayer.SetSatelliteCameraStatus(GLRender.gExchangeMode ? 3 : layout);
        }
        if (GLRender.gGLRender != null) {
            GLRender.gGLRender.RequestChangeCameraLayout(GLRender.gExchangeMode ? layout - 1 : -1);
        }
        if (GoLivecastMidiManager.gMIDIManager != null) {
            // The LED is lit for any layout but 0.
            GoLivecastMidiManager.gMIDIManager.ShowLED(NOTE_SATELLITE, layout != 0);
        }
    }

    public void OpenPhotoLibraryActivity() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        startActivityForResult(intent, REQUEST_PHOTO_LIBRARY);
    }

    /**
     * The picked file goes into the folder the music list shows; the list reads it again when it
     * resumes after the picker.
     */
    public void OpenMusicLibraryActivity(MusicSettingFragment fragment) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        startActivityForResult(intent, REQUEST_MUSIC_LIBRARY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a uri does nothing.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;

        if (requestCode == REQUEST_PHOTO_LIBRARY) {
            CopyPickedFile(data.getData(), OpeningActivity.gOpeningActivity.GetPhotomovieDir());
        } else if (requestCode == REQUEST_MUSIC_LIBRARY) {
            CopyPickedFile(data.getData(), OpeningActivity.gOpeningActivity.GetMusicDir());
        }
    }

    private void CopyPickedFile(Uri uri, File dir) {
        // The last path segment is the name used when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
        }
        // new File(name).getName() keeps only the part after the last separator, so the copy stays
        // directly inside dir.
        File dest = new File(dir, new File(name).getName());
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            GoLivecastCommon.CopyStream(in, dest);
        } catch (IOException e) {
            // A failed copy is only logged.
            e.printStackTrace();
        }
    }

    /**
     * The chosen live set's pads replace the current ones; null only closes the list.
     */
    public void CloseLiveSetFragment(LiveSetFragment fragment, LiveSetInfo info) {
        ShowSetting(0, null);
        if (info == null) return;
        // All six pads are hidden first, stopping their players, before the set is replaced.
        for (int i = 0; i < 6; i++) {
            ExecPadFunctionAtIndex(i, false);
        }
        // info.mFileName is relative to the live set folder; after loading, every pad is redrawn
        // and the set is saved as the new temporary live set.
        mMediaDataSet.Load(this, new File(OpeningActivity.gOpeningActivity.GetLiveSetDir(), info.mFileName).getPath());
        for (int i = 0; i < 6; i++) {
            UpdatePad(i, mMediaDataSet.GetMediaItemAtIndex(i));
        }
        SaveMediaDataSet();
    }

    public void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // Called on create and on resume so the system bars stay hidden; with sticky immersive,
        // bars swiped in hide again by themselves.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Any earlier renderer is released first so that only one GLRender draws on the preview.
        ReleaseRender();
        // The frame starts at 1280x720 whatever the surface size; later size changes only reach
        // ConfigureTransform.
        mGLRender = new GLRender(this, surface, 1280, 720);
        // Passes 1 when CameraObject.gFrontCamera is set, else 0.
        mGLRender.OpenCamera(CameraObject.gFrontCamera ? 1 : 0);
        mRenderThread = new Thread(mGLRender, "Videopipeline");
        mRenderThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (mGLRender != null) {
            mGLRender.ConfigureTransform(gDefaultDisplayRotation, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        ReleaseRender();
        // Returning true lets the TextureView release the surface now that the renderer is gone.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * The console turns with the phone (the manifest keeps it alive then); the preview is
     * measured again and GLRender follows when the surface takes its new size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UpdateDisplayRotation();
        mPreviewView.requestLayout();
    }

    /** The frame is landscape 1280x720, or 720x1280 while the phone is upright. */
    private void UpdateDisplayRotation() {
        gDefaultDisplayRotation = getWindowManager().getDefaultDisplay().getRotation();
        // E.g. ROTATION_90 gives 1280x720 and ROTATION_0 gives 720x1280.
        boolean portrait = gDefaultDisplayRotation == Surface.ROTATION_0 || gDefaultDisplayRotation == Surface.ROTATION_180;
        gBroadcastWidth = portrait ? 720 : 1280;
        gBroadcastHeight = portrait ? 1280 : 720;
    }

    private void ReleaseRender() {
        // Does nothing without a renderer, so it can run both before a new one is made and on
        // destroy.
        if (mGLRender != null) {
            mGLRender.release();
            mGLRender = null;
        }
        mRenderThread = null;
    }
}
