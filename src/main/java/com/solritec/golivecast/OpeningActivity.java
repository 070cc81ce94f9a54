/*
 * Starts the app. On creation it checks that the terms of use were agreed, creates the internal
 * media folders and asks for runtime permissions; on a background thread it copies bundled raw
 * resources and the PDF manual for the current locale into those folders. Once permissions are
 * confirmed, it loads saved settings into static fields of other classes, builds the audio
 * pipeline and MIDI managers, and enables the buttons after a splash delay. Audio and MIDI device
 * notifications check again whether both devices are present; if they are, BroadcastActivity opens
 * automatically. It also owns static player arrays and a satellite receiver callback that other
 * screens use, and it drives a screen-recording service through start, stop and status intents,
 * with results returning through a receiver that is registered only while this screen is resumed.
 */
package com.solritec.golivecast;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.solritec.golivecast.audiopipeline.AudiopipelineManager;
import com.solritec.golivecast.audiopipeline.AudiopipelineManagerCallback;
import com.solritec.golivecast.audiopipeline.RAPEngine;
import com.solritec.golivecast.camera.CameraObject;
import com.solritec.golivecast.common.GoLivecastCommon;
import com.solritec.golivecast.dialog.ErrorDialog;
import com.solritec.golivecast.fragment.SatelliteSetting;
import com.solritec.golivecast.midi.GoLivecastMidiManager;
import com.solritec.golivecast.player.MoviePicturePlayer;
import com.solritec.golivecast.player.MusicPlayer;
import com.solritec.golivecast.player.SatellitePlayer;
import com.solritec.golivecast.player.TextPlayer;
import com.solritec.golivecast.service.ScreenRecorderService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import sg.quavatra.tl_inetcastlibrary.ITL_INetCastReceiverCallback;
import sg.quavatra.tl_inetcastlibrary.encode.TL_INetCastAudioEncoder;

/**
 * Publishes itself through the static gOpeningActivity in onCreate. Static helpers such as
 * SetSatelliteCameraQuality read preferences through that reference, so onCreate must have run
 * before they are called.
 */
public class OpeningActivity extends AppCompatActivity
								implements AudiopipelineManagerCallback
{
	private final String LOG_TAG = OpeningActivity.class.getSimpleName();
	private final String PrefKeyAgreeTermsOfUse = "AgreeTermsUse";
	/**
	 * Preference key for the monitor buffer size passed to AudiopipelineManager.Setup;
	 * ConfirmedPermission uses 9 when it is unset.
	 */
	public static final String PrefKeyMonitorBufSize = "MonBufSz";

	/**
	 * Delay in milliseconds before ConfirmedPermission enables the manual, skip and satellite
	 * buttons.
	 */
	private static final int SPLASH_TIME = 2500;
	
	private static final int REQUEST_MULTI_PERMISSIONS = 101;
	private static final int REQUEST_CODE_SCREEN_CAPTURE = 3;
	private static final int REQUEST_CODE_CAMERA_SETUP = 4;

	/**
	 * Results are routed by these codes in onActivityResult. Any code not listed there, including
	 * REQUEST_CODE_CAMERA_SETUP, falls into the default branch.
	 */
	private static final int REQUEST_OpenBroadcast_Activity = 2;

	/**
	 * Set true in ConfirmedPermission; nothing in this class sets it back to false.
	 */
	public static boolean gAllowedPermission;
	private AudiopipelineManager	mAudiopipelineManager;

	final int REQUEST_CODE_TERM_OF_USE = 1;
	public static OpeningActivity			gOpeningActivity;

	private GoLivecastMidiManager	mMIDIManager;
	
	/**
	 * Each array has six slots and is sized in onCreate. Audio slots are filled by
	 * AllocateAudioPlayers and text slots by AllocateMediaPlayers, and the matching free methods
	 * set them back to null.
	 */
	public static MusicPlayer[]  		gAudioPlayers;
	public static MoviePicturePlayer 	gMoviePicturePlayer;
	public static TextPlayer[]	 		gTextPlayers;
	public static SatellitePlayer   	gSatellitePlayer;

	/**
	 * Created with the no-argument constructor in onCreate, so posts go to the main thread. Device
	 * and satellite callbacks use it to reach the UI.
	 */
	private Handler						mMainThreadHandler;
	
	private Button						mManualButton;
	private Button						mSatelliteCameraButton;

	private ToggleButton				mScreenCaptureButton;
	private Button						mSkipButton;
	private ScreenRecorderBroadcastReceiver mScreenRecorderBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_opening);
		gOpeningActivity = this;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	    hideSystemUI();

		{
			// Creates an AAC decoder and releases it at once. An IOException is swallowed, so
			// startup continues on a device that has no such decoder.
			try {
				String mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
				MediaCodec codec = MediaCodec.createDecoderByType(mimeType);
				codec.release();
			} catch (IOException e) {
			}
		}

		// The receiver is built once per instance. onResume registers it and onPause unregisters
		// it, so those two calls must stay paired.
		if (mScreenRecorderBroadcastReceiver == null) {
			mScreenRecorderBroadcastReceiver = new ScreenRecorderBroadcastReceiver(this);
		}

		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean Agreement = pref.getBoolean(PrefKeyAgreeTermsOfUse, false);
		// The terms screen opens on top of this one. In onActivityResult, cancelling finishes this
		// activity, and accepting stores the flag so the screen is skipped next time.
		if (Agreement == false) {
			OpenTermsOfUse();
		}

		// The device name is computed once here and handed to the audio engine before any pipeline
		// exists.
		RAPEngine.setDeviceName(GetDeviceName());

		PrepareDirectories();

		mMainThreadHandler = new Handler();

		final View view = getWindow().getDecorView();		

		// The arrays are replaced on every onCreate. The allocate and free methods below index
		// into them, so the arrays must exist before those methods are called.
		gAudioPlayers = new MusicPlayer[6];
		gTextPlayers = new TextPlayer[6];

		mScreenCaptureButton = view.findViewById(R.id.screencapture_button);
		mScreenCaptureButton.setEnabled(true);
		mScreenCaptureButton.setOnCheckedChangeListener(mScreenRecorderOnClickListener);

		mSatelliteCameraButton = view.findViewById(R.id.satellite_button);
		// The satellite, manual and skip buttons start disabled. They are turned on later by the
		// delayed runnable in ConfirmedPermission or by a screen-recording status update.
		mSatelliteCameraButton.setEnabled(false);
		mSatelliteCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(),SatelliteCameraActivity.class);
				startActivity(intent);
			}
		});

		// Coming back runs the permission check again, which reloads the settings.
		view.findViewById(R.id.camerasetup_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(),CameraSetupActivity.class);
				startActivityForResult(intent,REQUEST_CODE_CAMERA_SETUP);
			}
		});

		mManualButton = view.findViewById(R.id.manual_button);
		mManualButton.setEnabled(false);
		mManualButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Chinese locales get a script suffix first. For example, zh with CN becomes
				// zh-Hans and selects golivecast_chs07, while zh with any other country stays zh
				// and keeps the English file. The checks run in order with no else, so the last
				// matching substring decides the file.
				Locale locale = Locale.getDefault();
				String language = locale.getLanguage();
				if (language.equals("zh")) {
					String country = locale.getCountry();
					if (country.equals("CN"))
						language += "-Hans";
					else
					if (country.equals("TW"))
						language += "-Hant";
				}

				String manualFileName = "golivecast_eng07";

				if (language.contains("zh-Hans"))
					manualFileName = "golivecast_chs07";

				if (language.contains("zh-Hant"))
					manualFileName = "golivecast_cht07";

				if (language.contains("de"))
					manualFileName = "golivecast_deu07";

				if (language.contains("es"))
					manualFileName = "golivecast_esp07";

				if (language.contains("fr"))
					manualFileName = "golivecast_fra07";

				if (language.contains("it"))
					manualFileName = "golivecast_ita07";

				if (language.contains("nl"))
					manualFileName = "golivecast_nld07";

				if (language.contains("pt"))
					manualFileName = "golivecast_ptb07";

				if (language.contains("ja"))
					manualFileName = "golivecast_jpn07";

				String manualFilePath = GetManualDir().getAbsolutePath() + "/" + manualFileName;
				final File   manualFile = new File(manualFilePath);
				// If the manual has not been copied yet, this click only copies it from raw
				// resources and opens nothing; the next click finds the file and opens it.
				if (manualFile.exists() == false) {
					CopyPresetFile(GetManualDir(), manualFileName);
				} else {
	                // The authority is the package name plus ".provider" and must match the
	                // FileProvider the app declares. The read-grant flag lets the viewer open the
	                // content URI.
	                Uri uri = FileProvider.getUriForFile(OpeningActivity.this,
			                getApplicationContext().getPackageName() + ".provider",
			                manualFile);

	                Intent   intent = new Intent(Intent.ACTION_VIEW);
			        intent.setDataAndType(uri, "application/pdf");
	                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			        try {
			            startActivity(intent);
			        }
			        catch (ActivityNotFoundException e) {
			            Toast.makeText(OpeningActivity.this, getString(R.string.warning_installpdfviewer),
											Toast.LENGTH_LONG).show();
			        }
				}
			}
		});

		mSkipButton = view.findViewById(R.id.skip_button);
		mSkipButton.setEnabled(false);
		mSkipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GoBroadcastActivity();
			}
		});

		// Either launches the system permission request or, when nothing needed is missing, calls
		// ConfirmedPermission directly.
		checkMultiPermissions();

		// Preset copying runs off the main thread and touches only files and resources, not views.
		new Thread(new Runnable() 
		{
			public void run() 
			{
				QueryPresetFiles();
			}
		}).start();
	}

    /**
     * Registered in a field initializer so it exists before the activity starts, which
     * registerForActivityResult requires. A single denied entry shows an error dialog instead of
     * calling ConfirmedPermission. commitAllowingStateLoss lets the dialog be added even after
     * instance state has been saved.
     */
    ActivityResultLauncher<String[]> reqLauncher = registerForActivityResult(
		    new ActivityResultContracts.RequestMultiplePermissions(),
		    result -> {
			    boolean allGranted = true;
			    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
				    if (!entry.getValue()) {
					    allGranted = false;
				    }
			    }

			    if (allGranted) {
				    ConfirmedPermission();
			    } else {
				    ErrorDialog dialog = ErrorDialog.newInstance(getString(R.string.request_permission));
				    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				    transaction.add(dialog, null);
				    transaction.commitAllowingStateLoss();
			    }
		    });

	private void OpenTermsOfUse()
	{
		Intent intent = new Intent();
		intent.setClass(this.getApplication(),AppTermOfUseActivity.class);
		intent.putExtra(AppTermOfUseActivity.OPEN_MODE_KEYSTR, AppTermOfUseActivity.OPEN_MODE_1);
		startActivityForResult(intent,REQUEST_CODE_TERM_OF_USE);
	}

	/**
	 * Avoids repeating the maker's name. With manufacturer Maker, model Maker M1 gives MAKER M1,
	 * and model M1 also gives MAKER M1. The prefix test is case-sensitive, so model maker m1 gives
	 * MAKER MAKER M1.
	 */
	public static String GetDeviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model = Build.MODEL;
	    Log.d("pec", manufacturer);
	    Log.d("pec", model);
	    if (model.startsWith(manufacturer)) {
	        return model.toUpperCase();
	    } else {
	        return manufacturer.toUpperCase() + " " + model.toUpperCase();
	    }
	}

	private void GoBroadcastActivity()
	{
		// gCreating is raised before the launch, so repeated calls (for example from several
		// device notifications) cannot start a second BroadcastActivity while one is pending or
		// alive. Nothing happens until ConfirmedPermission has built the audio pipeline.
		if (BroadcastActivity.gBroadcastActivity == null &&
			BroadcastActivity.gCreating == false &&
			mAudiopipelineManager != null) {
			BroadcastActivity.gCreating = true;

			mAudiopipelineManager.SetAudioDevice();

			Intent intent = new Intent(getApplication(),BroadcastActivity.class);
			startActivityForResult(intent,REQUEST_OpenBroadcast_Activity);
		}
	}

	private void CanSkipGoBroadcastActivity()
	{
		// Both devices must be found. Neither manager is null-checked here, so this may only be
		// reached after ConfirmedPermission has created both.
		boolean   can = mMIDIManager.FoundGoLivecastMIDI()
						&& mAudiopipelineManager.FoundGoLivecastAudio();

		if (can) {
			GoBroadcastActivity();
		}
	}

	private void hideSystemUI() {
		// Sticky immersive full-screen mode.
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						// Set the content to appear under the system bars so that the
						// content doesn't resize when the system bars hide and show.
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						// Hide navigation bar
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						// Hide status bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN);

		// The listener does nothing; onResume calls hideSystemUI again to reapply the flags.
		decorView.setOnSystemUiVisibilityChangeListener
				(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
					}
				});
	}

	static String[]					strPermissions = {
		Manifest.permission.CAMERA,
		Manifest.permission.RECORD_AUDIO,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.READ_PHONE_STATE,
		Manifest.permission.INTERNET
	};

	/**
	 * Storage permissions are skipped even when denied, so they never stop ConfirmedPermission
	 * from running. Every other missing permission is requested in a single batch.
	 */
	private void checkMultiPermissions() {
		List<String> permissionsList = new ArrayList<String>();
		int [] hasPermission = new int[strPermissions.length];
		for (int i = 0; i < strPermissions.length; i++) {
			// PERMISSION_GRANTED : Constant Value: 0 (0x00000000)
			// PERMISSION_DENIED : Constant Value: -1 (0xffffffff)
			hasPermission[i] = ContextCompat.checkSelfPermission(this, strPermissions[i]);

			// 許可されていない？
			if (hasPermission[i] != PackageManager.PERMISSION_GRANTED) {
				// Storage permissions are not requested.
				if (strPermissions[i] == Manifest.permission.WRITE_EXTERNAL_STORAGE ||
				    strPermissions[i] == Manifest.permission.READ_EXTERNAL_STORAGE) {
					continue;
				}

				permissionsList.add(strPermissions[i]);
			}
		}

		if (!permissionsList.isEmpty()) {
		    reqLauncher.launch(
					    permissionsList.toArray(new String[permissionsList.size()])
				);
		} else {
			ConfirmedPermission();
		}
	}
	
	private void ConfirmedPermission()
	{
		// Runs after the permission check, after the permission result, and again after returning
		// from other activities, so it must handle repeat calls. The audio pipeline and MIDI
		// manager are built only the first time.
		gAllowedPermission = true;
		
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		final Handler handler = new Handler();
		final Runnable enableButtons = new Runnable()
		{
		    public void run() 
		    {
				mManualButton.setEnabled(true);
				mSkipButton.setEnabled(true);
				mSatelliteCameraButton.setEnabled(true);
		    }
		};
		// A new Handler on the main thread turns the buttons on 2500 ms after this call, which
		// also serves as the splash time.
		handler.postDelayed(enableButtons, SPLASH_TIME);
	
		// Settings load before the pipeline is built, because SetEffectEnable receives the
		// gMicEffectEnable value loaded here.
		LoadUserSetting();
	
		if (mAudiopipelineManager == null) {
			int BufSz = pref.getInt(PrefKeyMonitorBufSize, 9);
			mAudiopipelineManager = new AudiopipelineManager();
			mAudiopipelineManager.SetCallback(this);
			mAudiopipelineManager.Setup(BufSz);
			mAudiopipelineManager.SetEffectEnable(AudiopipelineManager.gMicEffectEnable);
			mAudiopipelineManager.SetEffectRate();
		} else {
			// On a repeat call, the existing pipeline takes this activity as its callback again
			// and its engine is stopped rather than rebuilt. A changed buffer-size preference is
			// therefore not applied.
			mAudiopipelineManager.SetCallback(this);
			mAudiopipelineManager.StopEngine();
		}

		if (mMIDIManager == null) {
			mMIDIManager = new GoLivecastMidiManager();
			mMIDIManager.QueryGoLiveCast();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_TERM_OF_USE:
			if (resultCode == RESULT_OK) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor       edit = pref.edit();
				edit.putBoolean(PrefKeyAgreeTermsOfUse, true);
				// commit writes synchronously, so the agreement is stored before anything else
				// runs.
				edit.commit();
			}
			else
			if (resultCode == RESULT_CANCELED) {
				finish();
			}
			break;

		case REQUEST_OpenBroadcast_Activity:
			// Returning from BroadcastActivity stops the audio engine. The manager exists here
			// because GoBroadcastActivity launches only after it has been built.
			mAudiopipelineManager.StopEngine();
			break;

		case REQUEST_CODE_SCREEN_CAPTURE :
			// onActivityResult runs before onResume, so the status query sent there brings the
			// toggle back in line with the service.
			if (resultCode != RESULT_OK) {
				Toast.makeText(this,"permission denied", Toast.LENGTH_LONG).show();
				return;
			}

			StartScreenRecorder(resultCode, data);

			break;

		default:
			checkMultiPermissions();
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Clears the static reference when this screen is on top again, which lets
		// GoBroadcastActivity open BroadcastActivity once more.
		if (BroadcastActivity.gBroadcastActivity != null) {
			BroadcastActivity.gBroadcastActivity = null;
		}

		hideSystemUI();

		// The device callback is registered on mMainThreadHandler, so additions and removals are
		// handled on the main thread; onPause unregisters it.
		MidiManager midiManager = (MidiManager)getSystemService(Context.MIDI_SERVICE);
		if (midiManager != null) {
			midiManager.registerDeviceCallback(mMIDIDeviceCallback, mMainThreadHandler);
		}

		// Skipped until permissions are confirmed, because the MIDI manager is only created in
		// ConfirmedPermission. Otherwise it rescans devices and may jump straight into
		// BroadcastActivity.
		if (mMIDIManager != null) {
			mMIDIManager.QueryGoLiveCast();

			UpdateAudioDevicelabel();
			UpdateMIDIDevicelabel();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(ScreenRecorderService.ACTION_QUERY_STATUS_RESULT);
		registerReceiver(mScreenRecorderBroadcastReceiver, filter);

		// Asks the service for its state. The answer arrives through the receiver registered just
		// above, so registration must come first.
		QueryScreenRecordingStatus();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// Closes the device through the static gMIDIManager, not through this activity's field.
		if (GoLivecastMidiManager.gMIDIManager != null) {
			GoLivecastMidiManager.gMIDIManager.CloseDevice();
		}

		MidiManager midiManager = (MidiManager)getSystemService(Context.MIDI_SERVICE);
		if (midiManager != null) {
			midiManager.unregisterDeviceCallback(mMIDIDeviceCallback);
		}

		unregisterReceiver(mScreenRecorderBroadcastReceiver);
	}

	private void LoadUserSetting()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

		// Each setting goes into a static field of another class, with a default when absent:
		// front camera on, beauty filter off, mic effect on, reverb rate 1.0, satellite gain 0,
		// and service type Custom RTMP.
		CameraObject.gFrontCamera = pref.getBoolean("FrontCamera", true);
		CameraObject.gBeautyFilter = pref.getBoolean("BeautyFilter", false);
		AudiopipelineManager.gMicEffectEnable = pref.getBoolean("MicEffectEnable", true);
		AudiopipelineManager.gReverbEffectRate = pref.getFloat("ReverbRate", 1.0f);
		TL_INetCastAudioEncoder.gAudioRecordGain = pref.getFloat("SatelliteMicGainLevel", 0);
		BroadcastActivity.gRecordMode = pref.getBoolean("RecordMode", false);
		BroadcastActivity.gBroadcastServiceType = pref.getString("BroadcastServiceType", "Custom RTMP");
		BroadcastActivity.gBroadcastVolume = pref.getFloat("BroadcastVolume", 1.0f);

		// Defaults to 1. The satellite callback applies this layout when a connection opens.
		BroadcastActivity.gSatelliteCameraLayoutStored = pref.getInt("SatelliteCameraLayout", 1);
		SetSatelliteCameraQuality();
		CameraObject.gInCameraMirroring = pref.getBoolean("InCameraMirroring", false);
	}

	public static void SetSatelliteCameraQuality()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(gOpeningActivity);
		// The preference is stored as a string and parsed, so a non-numeric value throws
		// NumberFormatException. Quality 1 gives a bit rate of 2 * 1024 * 1024 = 2097152, quality
		// 2 gives 3145728, and anything else gives 1048576. The frame rate stays 30 in every case.
		int quality = Integer.parseInt(pref.getString("satellitequality", "1"));
		switch (quality) {
			case 1:
				BroadcastActivity.gSatelliteCameraBitRate = 2 * 1024 * 1024;
				BroadcastActivity.gSatelliteCameraFrameRate = 30;
				break;
			case 2: // High
				BroadcastActivity.gSatelliteCameraBitRate = 3 * 1024 * 1024;
				BroadcastActivity.gSatelliteCameraFrameRate = 30;
				break;
			default:
				BroadcastActivity.gSatelliteCameraBitRate = 1 * 1024 * 1024;
				BroadcastActivity.gSatelliteCameraFrameRate = 30;
				break;
		}
	}

	public void OnNotify_ChangedMIDIDevice(boolean toLocked)
	{
		// The check runs again on the main thread 500 ms after the notification.
		mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
				UpdateMIDIDevicelabel();
            }
        }, 500);
	}

	public void OnNotify_OpenedMIDIDevice()
	{
		// After the delay it also resets the controller LEDs and reads its volume, so mMIDIManager
		// must already exist by then.
		mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
				UpdateMIDIDevicelabel();
				mMIDIManager.ResetHardwareLEDs();
				mMIDIManager.QueryHardwareVolume();
            }
        }, 500);
	}

	/**
	 * Both label updates do the same thing: they only check again whether BroadcastActivity can be
	 * opened automatically.
	 */
	private void UpdateMIDIDevicelabel() {
		CanSkipGoBroadcastActivity();
	}

	private void UpdateAudioDevicelabel() {
		CanSkipGoBroadcastActivity();
	}

	@Override
	public void OnNotify_ChangedAudioDevice(boolean toLocked)
	{
		mMainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
				UpdateAudioDevicelabel();
            }
        }, 500);
	}

	/**
	 * Any toggle disables the satellite and skip buttons at once. They come back only through
	 * updateScreenRecording or the delayed runnable in ConfirmedPermission. Checking the toggle
	 * asks the system for capture consent, which returns under REQUEST_CODE_SCREEN_CAPTURE;
	 * unchecking it sends ACTION_STOP to the service.
	 */
	private CompoundButton.OnCheckedChangeListener mScreenRecorderOnClickListener
			= new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mSatelliteCameraButton.setEnabled(false);
			mSkipButton.setEnabled(false);

			if (isChecked == true) {
				MediaProjectionManager manager
						= (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
				Intent captureIntent = manager.createScreenCaptureIntent();
				startActivityForResult(captureIntent, REQUEST_CODE_SCREEN_CAPTURE);
			} else {
				Intent stopIntent = new Intent(OpeningActivity.this, ScreenRecorderService.class);
				stopIntent.setAction(ScreenRecorderService.ACTION_STOP);
				startService(stopIntent);
			}
		}
	};

	/**
	 * Fills only empty slots, so a second call keeps the existing players. Each new player gets
	 * its index and the main-thread handler.
	 */
	public void AllocateAudioPlayers()
	{
		for (int i = 0;i < gAudioPlayers.length;i++)
		{
			if (gAudioPlayers[i] == null) {
				gAudioPlayers[i] = new MusicPlayer(i);
				gAudioPlayers[i].Setup(mMainThreadHandler);
			}
		}
	}

	/**
	 * Each player is stopped before it is released, and its slot is set to null so a later
	 * AllocateAudioPlayers creates a new one.
	 */
	public void FreeAudioPlayers()
	{
		for (int i = 0;i < gAudioPlayers.length;i++)
		{
			MusicPlayer audioPlayer = gAudioPlayers[i];
			if (audioPlayer == null) {
				continue;
			}

			audioPlayer.Stop();
			audioPlayer.release();
			gAudioPlayers[i] = null;
		}
	}

	/**
	 * Creates every player without checking for existing ones. FreeMediaPlayers is its counterpart
	 * and skips slots that are already null. The satellite player reports back through
	 * mINetCastReceiverCallback.
	 */
	public void AllocateMediaPlayers()
	{
		gMoviePicturePlayer = new MoviePicturePlayer();
		gMoviePicturePlayer.Setup();

		for (int i = 0;i < gTextPlayers.length;i++)
		{
			gTextPlayers[i] = new TextPlayer();
			gTextPlayers[i].Setup();
		}

		gSatellitePlayer = new SatellitePlayer();
		gSatellitePlayer.Setup();
		gSatellitePlayer.SetCallback(mINetCastReceiverCallback);
	}

	
	public void FreeMediaPlayers()
	{
		if (gMoviePicturePlayer != null) {
			gMoviePicturePlayer.release();
			gMoviePicturePlayer = null;
		}

		for (int i = 0;i < gTextPlayers.length;i++)
		{
			TextPlayer textPlayer = gTextPlayers[i];
			if (textPlayer == null) {
				continue;
			}

			textPlayer.release();
			gTextPlayers[i] = null;
		}

		if (gSatellitePlayer != null) {
			gSatellitePlayer.release();
			gSatellitePlayer = null;
		}
	}

	/**
	 * Connection changes are posted to the main thread because they touch BroadcastActivity and
	 * the SatelliteSetting fragment. On connect the stored layout is restored; on disconnect mode
	 * 0 is set. Resolution changes and audio data go straight to gSatellitePlayer on the calling
	 * thread.
	 */
	private ITL_INetCastReceiverCallback		mINetCastReceiverCallback
	=
		new ITL_INetCastReceiverCallback()
		{
			public void OnConnected()
			{
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						BroadcastActivity.gBroadcastActivity.SetSatelliteCameraMode(BroadcastActivity.gSatelliteCameraLayoutStored);
						if (SatelliteSetting.gSatelliteSetting != null) {
							SatelliteSetting.gSatelliteSetting.UpdateHostInformation();
							SatelliteSetting.gSatelliteSetting.OnNotify_ChangedSatelliteCameraLayout();
						}
					}
				});
			}

			public void OnDisconnected()
			{
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						if (BroadcastActivity.gBroadcastActivity != null) {
							BroadcastActivity.gBroadcastActivity.SetSatelliteCameraMode(0);
						}
						if (SatelliteSetting.gSatelliteSetting != null) {
							SatelliteSetting.gSatelliteSetting.UpdateHostInformation();
							SatelliteSetting.gSatelliteSetting.OnNotify_ChangedSatelliteCameraLayout();
						}
					}
				});
			}

			public void OnChangedResolution()
			{
				gSatellitePlayer.OnChangedResolution();
			}

			public void OnReceived(
					int sampleRate,
					int channelCount,
					byte[] pcm)
			{
				gSatellitePlayer.OnReceived(sampleRate, channelCount, pcm);
			}
		};

//////////////////////////////////////
	private void makeDirectory(String subpath)
	{
		// The path is relative to internal storage. An existing path returns early, and mkdirs
		// creates any missing parents.
		String path = getFilesDir().getPath() + "/" + subpath;
		File file = new File(path);
		if (file.exists())
			return;
		
		file.mkdirs();
	}

	/**
	 * Creates only the six internal folders and the external Manual folder. The live-set list,
	 * temporary live set and publish paths below are returned but never created here.
	 */
	private void PrepareDirectories()
	{
		makeDirectory("photomovie");
		makeDirectory("sfx");
		makeDirectory("music");
		makeDirectory("telop");
		makeDirectory("liveset");
		makeDirectory("inittelop");

		final File manualDir = GetManualDir();
		if (manualDir.exists() == false) {
			manualDir.mkdirs();
		}
	}

	public File GetPhotomovieDir()
	{
		String path = getFilesDir().getPath() + "/photomovie";
		return new File(path);
	}

	public File GetSFXDir()
	{
		String path = getFilesDir().getPath() + "/sfx";
		return new File(path);
	}

	public File GetMusicDir()
	{
		String path = getFilesDir().getPath() + "/music";
		return new File(path);
	}

	public File GetTelopDir()
	{
		String path = getFilesDir().getPath() + "/telop";
		return new File(path);
	}
	
	public File GetLiveSetDir()
	{
		String path = getFilesDir().getPath() + "/liveset";
		return new File(path);
	}

	public File GetManualDir()
	{
		// Unlike the folders above, the manual and publish folders live in app-specific external
		// storage.
		String path = getApplicationContext().getExternalFilesDir(null).getPath() + "/Manual";

		return new File(path);
	}

	public File GetPublishDir()
	{
		String path = getApplicationContext().getExternalFilesDir(null).getPath() + "/GoLivecast";

		return new File(path);
	}

	public File GetTemporaryLiveSet()
	{
		String path = getFilesDir().getPath() + "/defaultliveset";
		return new File(path);
	}

	public File GetLiveSetList()
	{
		String path = getFilesDir().getPath() + "/livesetlist";
		return new File(path);
	}
	
	public File GetInitTelop()
	{
		String path = getFilesDir().getPath() + "/inittelop";
		return new File(path);
	}
	
	private void QueryPresetFiles()
	{
		// Deletion runs before the copy loop, so a deleted name that still matches a raw resource
		// is copied again fresh.
		DeletePresetFile(GetSFXDir(),"gc006sfx_012");
		DeletePresetFile(GetSFXDir(),"gc006sfx_013");
		DeletePresetFile(GetMusicDir(),"gc006bgm_017");
		
		List<String> titleList = new ArrayList<String>();
		// Raw resources are found by reflecting over the fields of R.raw and sent to a folder by
		// name prefix; for example, gc006sfx_ names go to the sfx folder. Names with no known
		// prefix are not copied.
		for (Field field : R.raw.class.getFields()) {
			try {
				String title = field.getName();
				
				if (title.startsWith("gc006movie_") ||
					title.startsWith("gc006photo_")) {
					CopyPresetFile(GetPhotomovieDir(),title);
				}

				if (title.startsWith("gc006sfx_")) {
					CopyPresetFile(GetSFXDir(),title);
				}

				if (title.startsWith("gc006bgm_")) {
					CopyPresetFile(GetMusicDir(),title);
				}

				if (title.startsWith("gc006telop_")) {
					CopyPresetFile(GetTelopDir(),title);
				}
				
				if (title.startsWith("gc006inittelop_")) {
					CopyPresetFile(GetInitTelop(),title);
				}
			}
			catch (IllegalArgumentException e) {
			}
		}
		
		// Uses the same locale-to-manual choice as the manual button, so the file copied here is
		// the one that button later opens.
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if (language.equals("zh")) {
			String country = locale.getCountry();
			if (country.equals("CN"))
				language += "-Hans";
			else
			if (country.equals("TW"))
				language += "-Hant";
		}
		
		String manualFileName = "golivecast_eng07";
		
		if (language.contains("zh-Hans"))
			manualFileName = "golivecast_chs07";
		
		if (language.contains("zh-Hant"))
			manualFileName = "golivecast_cht07";
		
		if (language.contains("de"))
			manualFileName = "golivecast_deu07";

		if (language.contains("es"))
			manualFileName = "golivecast_esp07";

		if (language.contains("fr"))
			manualFileName = "golivecast_fra07";

		if (language.contains("it"))
			manualFileName = "golivecast_ita07";

		if (language.contains("nl"))
			manualFileName = "golivecast_nld07";

		if (language.contains("pt"))
			manualFileName = "golivecast_ptb07";

		if (language.contains("ja"))
			manualFileName = "golivecast_jpn07";

		CopyPresetFile(GetManualDir(),manualFileName);
	}
	
	public void CopyPresetFile(File filesDir, String title)
	{
		String outFileNamePath = filesDir.getAbsolutePath() + "/" + title;
		final File   presetFile = new File(outFileNamePath);
		// Existing files are kept, so each preset is copied only once unless the file is deleted.
		if (presetFile.exists()) {
			return;
		}
		
		// The resource id is looked up by name at run time, and an IOException from the copy is
		// ignored.
		int	resourceId = getResources().getIdentifier(title, "raw", this.getPackageName());
		
		try {
			GoLivecastCommon.CopyResourceMedia(this, presetFile, resourceId);
		}
		catch (IOException e) {
		}
	}
	
	public void DeletePresetFile(File filesDir, String title)
	{
		String outFileNamePath = filesDir.getAbsolutePath() + "/" + title;
		final File   presetFile = new File(outFileNamePath);
		if (presetFile.exists() == false) {
			return;
		}
		
		presetFile.delete();
	}
	
	private void QueryScreenRecordingStatus() {
		Intent queryIntent = new Intent(OpeningActivity.this, ScreenRecorderService.class);
		queryIntent.setAction(ScreenRecorderService.ACTION_QUERY_STATUS);
		startService(queryIntent);
	}

	/**
	 * Static nested and holding only a weak reference, so a registered receiver does not keep a
	 * finished activity alive. A status result for an activity that has been collected is dropped.
	 */
	private static final class ScreenRecorderBroadcastReceiver extends BroadcastReceiver {
		private final WeakReference<OpeningActivity> mWeakParent;

		public ScreenRecorderBroadcastReceiver(OpeningActivity parent) {
			mWeakParent = new WeakReference<>(parent);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ScreenRecorderService.ACTION_QUERY_STATUS_RESULT.equals(intent.getAction())) {
				// Missing extras count as false.
				final boolean isRecording = intent.getBooleanExtra(
						ScreenRecorderService.EXTRA_QUERY_RESULT_RECORDING, false);
				final boolean isPausing = intent.getBooleanExtra(
						ScreenRecorderService.EXTRA_QUERY_RESULT_PAUSING, false);
				final OpeningActivity parent = mWeakParent.get();
				if (parent != null) {
					parent.updateScreenRecording(isRecording, isPausing);
				}
			}
		}
	}

	private void updateScreenRecording(boolean isRecording, boolean isPausing) {
		// Detaching the listener while the checked state is set stops this update from sending a
		// start or stop request back to the service. The finally block restores the listener even
		// if setChecked throws.
		mScreenCaptureButton.setOnCheckedChangeListener(null);
		try {
			mScreenCaptureButton.setChecked(isRecording);
		} finally {
			mScreenCaptureButton.setOnCheckedChangeListener(mScreenRecorderOnClickListener);
		}

		// The satellite and skip buttons stay disabled while recording.
		mSatelliteCameraButton.setEnabled(!isRecording);
		mSkipButton.setEnabled(!isRecording);
	}

	private void StartScreenRecorder(int resultCode, Intent data)
	{
		Intent intent = new Intent(this, ScreenRecorderService.class);
		intent.setAction(ScreenRecorderService.ACTION_START);
		// Passes the projection consent on to the service: the result code as one extra, plus
		// every extra from the returned data intent.
		intent.putExtra(ScreenRecorderService.EXTRA_RESULT_CODE, resultCode);
		intent.putExtras(data);
		startService(intent);
	}

   	private MidiManager.DeviceCallback				mMIDIDeviceCallback
	=
		new MidiManager.DeviceCallback()
 		{
			@Override
			public void onDeviceAdded(MidiDeviceInfo device) {
				// Until permissions are confirmed there is no MIDI manager to ask.
				if (mMIDIManager == null) return;
				// A change in attached devices triggers a rescan and may open BroadcastActivity
				// automatically.
				mMIDIManager.QueryGoLiveCast();
				UpdateMIDIDevicelabel();
			}

			@Override
			public void onDeviceRemoved(MidiDeviceInfo device) {
				if (mMIDIManager == null) return;
				mMIDIManager.QueryGoLiveCast();
				UpdateMIDIDevicelabel();
			}

			@Override
			public void onDeviceStatusChanged(MidiDeviceStatus status) {
				super.onDeviceStatusChanged(status);
			}
		};
 		
}
