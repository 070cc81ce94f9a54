/*
 * Exercises the console's pad editors under Robolectric with native graphics, so bitmaps, PNG
 * files and decoded video frames hold real pixels. setUp reuses the first-run flow from
 * OpeningActivityTest to reach the console, which every test then drives through mConsole and
 * mHost. Media files are written into the app's folders before an editor opens, so its scan finds
 * them. Shared helpers walk from the Pads popup to an editor, feed finger gestures to its lists,
 * and check afterwards that pad 1 took the item.
 */
package com.solritec.golivecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.solritec.golivecast.LiveSet.LiveSetManager;
import com.solritec.golivecast.audiopipeline.RAPEngine;
import com.solritec.golivecast.datas.GoLiveMediaDataSet;
import com.solritec.golivecast.datas.GoLiveMediaItem;
import com.solritec.golivecast.listitem.TelopListItem;
import com.solritec.golivecast.player.MusicPlayerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import standin.GoLivecastController;
import standin.Host;
import standin.StandInCodecs;
import standin.StandIns;

/**
 * The console's pads: each media type from an empty pad, through the chooser and its editor, to
 * Done; a filled pad's badge; the live sets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PadsTest {
    private Host mHost;
    /**
     * The console on top after setUp; every helper looks its views up here.
     */
    private BroadcastActivity mConsole;

    @Before
    public void setUp() {
        StandIns.Install();
        // Each test starts with the terms agreed and all permissions granted.
        mHost = OpeningActivityTest.Started();
        // With the controller found the console opens by itself; else Skip opens it.
        if (!(mHost.Top() instanceof BroadcastActivity)) {
            mHost.Top().findViewById(R.id.skip_button).performClick();
            mHost.Run(500);
        }
        mConsole = (BroadcastActivity) mHost.Top();
    }

    @After
    public void tearDown() {
        mHost.Quit();
    }

    /**
     * Clicks the console view, then runs the Host for 200 ms. The view is returned so a caller can
     * inspect it afterwards.
     */
    private View Click(int id) {
        View view = mConsole.findViewById(id);
        view.performClick();
        mHost.Run(200);
        return view;
    }

    /**
     * The row must already be laid out. Otherwise the holder lookup returns null and the test
     * fails with a NullPointerException.
     */
    private View Row(int recyclerId, int position) {
        RecyclerView list = mConsole.findViewById(recyclerId);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The Pads popup, its first (empty) pad, then the chooser's row. */
    private void OpenEditor(int row) {
        ChooseMedia(row);
        mHost.Run(500);
    }

    /**
     * Stops right after the chooser's click without waiting, so a test can act before the editor
     * has finished setting up.
     */
    private void ChooseMedia(int row) {
        Click(R.id.pad_button);
        // pad1_view is the first pad; tapping its image while it is empty opens the chooser list.
        mConsole.findViewById(R.id.pad1_view).findViewById(R.id.pad_imageView).performClick();
        mHost.Run(200);
        ListView list = mConsole.findViewById(R.id.choosemedialistview);
        // performItemClick needs a row view, so one is built from the adapter, with the position
        // doubling as the id. The tests' editors show the rows: 0 photo/movie, 1 telop, 2 sound
        // effect, 3 music.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** The user leaves the console with the editor open and comes back. */
    private Fragment PauseAndResume() {
        FragmentManager manager = mConsole.getSupportFragmentManager();
        // Pending commits run first, so the editor added by the chooser is found in the container.
        manager.executePendingTransactions();
        Fragment editor = manager.findFragmentById(R.id.fragmentContainer);
        // Capping the editor at STARTED pauses it without touching the activity. Raising the cap
        // back to RESUMED resumes it.
        manager.beginTransaction().setMaxLifecycle(editor, Lifecycle.State.STARTED).commitNow();
        manager.beginTransaction().setMaxLifecycle(editor, Lifecycle.State.RESUMED).commitNow();
        mHost.Run(500);
        return editor;
    }

    /** A finger on the row: held for a long press first if hold, then moved by (dx, dy) and, if lift, lifted. */
    private View Touch(int recyclerId, int position, boolean hold, float dx, float dy, boolean lift) {
        RecyclerView list = mConsole.findViewById(recyclerId);
        View row = Row(recyclerId, position);
        // The finger lands 10 px in from the row's left edge, halfway down it, in the list's
        // coordinates.
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2.0f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding 800 ms before any move makes it a long press, as used to drag a live-set row.
        if (hold) mHost.Run(800);
        // The move comes in 10 even steps 20 ms apart. With dx = 400, for example, x rises by 40
        // each step and reaches x + 400 at step 10.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        // Lifted at t + 220, 20 ms after the last move. Without lift the finger stays down, so a
        // dragged row keeps its offset for the caller to read.
        if (lift) list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Drawing the list once onto a throwaway bitmap lets anything that moves rows while
        // drawing apply the gesture before the caller checks it.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        mHost.Run(500);
        return row;
    }

    private void SwipeRight(int recyclerId, int position) {
        // A quick, lifted swipe across the full width of the list, with no vertical movement.
        Touch(recyclerId, position, false, mConsole.findViewById(recyclerId).getWidth(), 0, true);
    }

    /** The pad holds the item and shows its thumbnail with its badge. */
    private GoLiveMediaItem AssertAssigned(int type) {
        // Pad 1 is index 0 of the current data set.
        GoLiveMediaItem item = mConsole.GetCurrentMediaDataSet().GetMediaItemAtIndex(0);
        assertEquals(type, item.GetMediaType());
        assertTrue(!item.isEmpty());
        assertNotNull(item.GetThumbnailImage());
        View pad = mConsole.findViewById(R.id.pad1_view);
        ImageView image = pad.findViewById(R.id.pad_imageView);
        // The pad must show the very bitmap the item holds.
        assertSame(item.GetThumbnailImage(), ((BitmapDrawable) image.getDrawable()).getBitmap());
        // A filled pad's badge is VISIBLE; badgeEditsThenClearsAFilledPad expects it INVISIBLE
        // once cleared.
        assertEquals(View.VISIBLE, pad.findViewById(R.id.padmenu_imageButton).getVisibility());
        return item;
    }

    /**
     * Writes a minimal PCM WAV with a 44-byte header and 800 zero samples, mono, 16 bit, at 8000
     * Hz: 0.1 s of silence.
     */
    private static File WriteWav(File dir, String name) throws IOException {
        int samples = 800;
        byte[] b = new byte[44 + samples * 2];
        java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size 36 + 1600 = 1636, fmt size 16, format 1 (PCM), 1
        // channel, 8000 Hz, byte rate 8000 × 2 = 16000, block align 2, 16 bits, then a data size
        // of 1600. The sample bytes stay zero as allocated.
        h.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b);
        }
        return file;
    }

    @Test
    public void photoFromFolderWithLayout() throws Exception {
        File photo = new File(OpeningActivity.gOpeningActivity.GetPhotomovieDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        OpenEditor(0);

        // photo.png is the only file in the folder, so row 0 is its tile.
        Row(R.id.photomovie_recycleview, 0).findViewById(R.id.thumbnailgrid_imageView).performClick();
        mHost.Run(300);
        Click(R.id.layout_button);
        Click(R.id.photomovie_layout_donebutton);

        GoLiveMediaItem item = AssertAssigned(GoLiveMediaItem.GoLiveMediaType_Picture);
        assertEquals(photo.getPath(), item.GetMediaUri().getPath());
        // One press of the layout button leaves the item with layout type 1.
        assertEquals(1, item.GetVideopictLayoutType());
    }

    /** The editor's Library button; the system's picker answers with file's content:// URI. */
    private int PickFromLibrary(int buttonId, File file, int recyclerId) {
        // The answer must be set before the button is clicked. The list is counted only after
        // Click's 200 ms run.
        mHost.AnswerPicker(FileProvider.getUriForFile(mConsole, mConsole.getPackageName() + ".provider", file));
        Click(buttonId);
        return ((RecyclerView) mConsole.findViewById(recyclerId)).getAdapter().getItemCount();
    }

    @Test
    public void libraryPicksAreCopiedIntoTheEditorsFolders() throws Exception {
        // The picked file lives outside the editors' folders, so finding it in them afterwards
        // shows it was copied.
        File picked = new File(mConsole.getExternalFilesDir(null), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        OpenEditor(0);
        assertEquals(1, PickFromLibrary(R.id.photomovie_library_button, picked, R.id.photomovie_recycleview));
        assertTrue(new File(OpeningActivity.gOpeningActivity.GetPhotomovieDir(), "picked.png").exists());

        mConsole.ShowSetting(0, null);
        OpenEditor(3);
        File music = WriteWav(mConsole.getExternalFilesDir(null), "picked.wav");
        assertEquals(1, PickFromLibrary(R.id.show_musiclibrary_button, music, R.id.music_recycleview));
        assertTrue(new File(OpeningActivity.gOpeningActivity.GetMusicDir(), "picked.wav").exists());
    }

    /** Sign changes of the left channel in 0.1 s of the engine's record mix: 200 for a 1 kHz tone. */
    private static int ToneCrossings() {
        // 4800 frames of 16-bit stereo at 4 bytes each; 0.1 s of them means a 48 kHz mix.
        byte[] mix = new byte[4800 * 4];
        RAPEngine.readForRecord(mix.length, mix);
        java.nio.ShortBuffer left = java.nio.ByteBuffer.wrap(mix).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int crossings = 0;
        // Left samples sit at even short indices, and each is compared with the left sample one
        // frame earlier. A 1 kHz tone makes 100 cycles in 0.1 s and crosses zero twice per cycle.
        for (int i = 2; i < left.limit(); i += 2) {
            if ((left.get(i) < 0) != (left.get(i - 2) < 0)) crossings++;
        }
        return crossings;
    }

    @Test
    public void movieFromFolderPlaysOnItsPad() throws Exception {
        // 2 s at 160x120 of one colour, 20 frames a second in H.264 with B-frames, and a 1 kHz tone in AAC.
        File movie = new File(OpeningActivity.gOpeningActivity.GetPhotomovieDir(), "movie.mp4");
        // movie.mp4 comes from the test classpath; Files.copy fails if the target already exists.
        try (InputStream in = getClass().getResourceAsStream("/movie.mp4")) {
            Files.copy(in, movie.toPath());
        }
        OpenEditor(0);
        View row = Row(R.id.photomovie_recycleview, 0);
        // The tile's text must be exactly this string for the 2 s movie.
        assertEquals("00:02'02", ((TextView) row.findViewById(R.id.thumbnailgrid_textView)).getText().toString());
        ImageView thumbnail = row.findViewById(R.id.thumbnailgrid_imageView);
        // The thumbnail keeps the movie's 160x120 frame size.
        Bitmap first = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertEquals(160, first.getWidth());
        assertEquals(120, first.getHeight());
        int colour = first.getPixel(80, 60);
        // Each channel of the centre pixel may differ from 0x3366CC by up to 4, allowing for the
        // lossy encoding.
        assertEquals(0x33, (colour >> 16) & 0xFF, 4);
        assertEquals(0x66, (colour >> 8) & 0xFF, 4);
        assertEquals(0xCC, colour & 0xFF, 4);

        thumbnail.performClick();
        mHost.Run(300);
        Click(R.id.photomovie_layout_donebutton);
        GoLiveMediaItem item = AssertAssigned(GoLiveMediaItem.GoLiveMediaType_Video);

        // Shown, the movie's frames reach its SurfaceTexture and its tone the engine's record mix.
        RAPEngine.startRecord();
        View pad = mConsole.findViewById(R.id.pad1_view).findViewById(R.id.pad_imageView);
        pad.performClick();
        assertTrue(item.isShown());
        int crossings = 0;
        // Polls every 100 ms, up to 20 times, until at least 180 crossings show the tone has
        // arrived. The assert then accepts 200 ± 20.
        for (int i = 0; i < 20 && crossings < 180; i++) {
            mHost.Run(100);
            crossings = ToneCrossings();
        }
        assertEquals(200, crossings, 20);
        // Its frames at its rate, one each 50 ms: the B-frames come out in presentation order.
        int frames = StandInCodecs.FramesRendered();
        long fromMs = System.currentTimeMillis();
        mHost.Run(500);
        // Frames are counted over the real time that Run took, at one per 50 ms with a tolerance
        // of 2: 500 ms gives 10 frames.
        assertEquals((System.currentTimeMillis() - fromMs) / 50.0, StandInCodecs.FramesRendered() - frames, 2);

        // Hidden (well before its end), it stops.
        pad.performClick();
        assertFalse(item.isShown());
        // Waits 400 ms after hiding, then restarts recording so the check below sees only mix made
        // after the stop.
        mHost.Run(400);
        RAPEngine.startRecord();
        frames = StandInCodecs.FramesRendered();
        mHost.Run(300);
        // Over the next 300 ms no frame is rendered, and the left channel never changes sign.
        assertEquals(frames, StandInCodecs.FramesRendered());
        assertEquals(0, ToneCrossings());
        RAPEngine.stopRecord();
    }

    @Test
    public void editorsKeepTheirListsWhenPausedAndResumed() throws Exception {
        // The photo editor, left before its folder's scan has run.
        ChooseMedia(0);
        PauseAndResume();
        mConsole.ShowSetting(0, null);

        TelopListItem telop = new TelopListItem();
        telop.mTelopText = "Saved";
        telop.mBitmap = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
        // One telop is saved into the telop folder before its editor opens, so the list should
        // still hold it after the resume.
        TelopListItem.Save(mConsole, new File(OpeningActivity.gOpeningActivity.GetTelopDir(), "saved").getPath(), telop);
        OpenEditor(1);
        PauseAndResume();
        assertEquals(1, ((RecyclerView) mConsole.findViewById(R.id.telop_recyclerview)).getAdapter().getItemCount());
        assertNotNull(Row(R.id.telop_recyclerview, 0));
    }

    @Test
    public void swipedFilesLeaveNoSelectionNorThumbnailBehind() throws Exception {
        // A photo swiped away, then one of the same name: its tile shows the new picture.
        File photo = new File(OpeningActivity.gOpeningActivity.GetPhotomovieDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        OpenEditor(0);
        // Swiping the row right deletes the file on disk, not only the row.
        SwipeRight(R.id.photomovie_recycleview, 0);
        assertFalse(photo.exists());
        // Same name and size but a new colour. A tile that kept the deleted file's thumbnail would
        // still show the old pixels.
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mConsole.ShowSetting(0, null);
        OpenEditor(0);
        ImageView thumbnail = Row(R.id.photomovie_recycleview, 0).findViewById(R.id.thumbnailgrid_imageView);
        // (16, 12) is the centre pixel of the 32x24 picture.
        assertEquals(0xFF3366CC, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(16, 12));

        // A track selected, then swiped away: Done does not assign the deleted file.
        File music = WriteWav(OpeningActivity.gOpeningActivity.GetMusicDir(), "theme.wav");
        mConsole.ShowSetting(0, null);
        OpenEditor(3);
        // The track is selected first, so Done would assign it if the selection outlived the
        // swipe.
        Row(R.id.music_recycleview, 0).performClick();
        mHost.Run(300);
        SwipeRight(R.id.music_recycleview, 0);
        assertFalse(music.exists());
        Click(R.id.musicsetting_done_button);
        android.net.Uri assigned = mConsole.GetCurrentMediaDataSet().GetMediaItemAtIndex(0).GetMediaUri();
        // Either nothing is assigned, or something other than the deleted file.
        assertFalse(assigned != null && music.getPath().equals(assigned.getPath()));
    }

    @Test
    public void newTelopIsEditedSavedAndPublished() {
        OpenEditor(1);
        // Editing steps: the text, the size bar set to 30, one press each of the two alignment
        // buttons and the background button, then the seventh palette swatch (child 6).
        Click(R.id.telop_new_button);
        ((EditText) mConsole.findViewById(R.id.telop_editText)).setText("On air");
        ((SeekBar) mConsole.findViewById(R.id.telop_size_seekBar)).setProgress(30);
        Click(R.id.telop_halign_button);
        Click(R.id.telop_valign_button);
        Click(R.id.telop_bg_button);
        ((LinearLayout) mConsole.findViewById(R.id.telop_palette_layout)).getChildAt(6).performClick();
        Click(R.id.teloplayout_done_button);

        GoLiveMediaItem item = AssertAssigned(GoLiveMediaItem.GoLiveMediaType_Text);
        assertEquals("On air", item.GetTelopText());
        // Size bar 30 gives a font size of exactly 40. One press of each alignment button gives 2
        // for both, and swatch 6 is 0xFF70C050.
        assertEquals(40.0f, item.GetTelopFontSize(), 0.0f);
        assertEquals(2, item.GetTelopHAlign());
        assertEquals(2, item.GetTelopVAlign());
        assertTrue(item.IsTelopBGMode());
        assertEquals(0xFF70C050, item.GetTelopColor());
        File[] telops = OpeningActivity.gOpeningActivity.GetTelopDir().listFiles();
        assertEquals(1, telops.length);
        // Done leaves one file in the telop folder and a file of the same name in the publish
        // folder.
        assertTrue(new File(OpeningActivity.gOpeningActivity.GetPublishDir(), telops[0].getName()).exists());
    }

    @Test
    public void presetSoundEffectWithVolumeSounds() {
        OpenEditor(2);
        RecyclerView list = mConsole.findViewById(R.id.sfx_recyclerview);
        // The sound-effect editor lists exactly one preset.
        assertEquals(1, list.getAdapter().getItemCount());
        Row(R.id.sfx_recyclerview, 0).performClick();
        Click(R.id.volume_button);
        ((SeekBar) mConsole.findViewById(R.id.sfx_volume_seekBar)).setProgress(40);
        Click(R.id.sfxvolume_done_button);
        Click(R.id.sfx_done_button);

        GoLiveMediaItem item = AssertAssigned(GoLiveMediaItem.GoLiveMediaType_SFX);
        // The preset sits in the SFX folder under its fixed name.
        assertEquals(new File(OpeningActivity.gOpeningActivity.GetSFXDir(), "gc006sfx_001").getPath(), item.GetMediaUri().getPath());
        assertEquals(0.4f, item.GetVolume(), 0.001f);
        // Its pad on the controller sounds the preset's tone in the engine's mix.
        RAPEngine.startRecord();
        // Button 0 plays pad 1's item, so the preset's tone, 880 Hz within 5 Hz, reaches the
        // record mix.
        GoLivecastController.gController.PressButton(0);
        assertEquals(880.0, MusicPlayerTest.RecordedPitch(14400), 5.0);
        RAPEngine.stopRecord();
    }

    @Test
    public void musicWithVolume() throws Exception {
        File music = WriteWav(OpeningActivity.gOpeningActivity.GetMusicDir(), "theme.wav");
        OpenEditor(3);
        Row(R.id.music_recycleview, 0).performClick();
        Click(R.id.music_volume_button);
        ((SeekBar) mConsole.findViewById(R.id.music_volume_seekBar)).setProgress(25);
        Click(R.id.musicvolume_done_button);
        Click(R.id.musicsetting_done_button);

        GoLiveMediaItem item = AssertAssigned(GoLiveMediaItem.GoLiveMediaType_Music);
        assertEquals(music.getPath(), item.GetMediaUri().getPath());
        assertEquals(0.25f, item.GetVolume(), 0.001f);
        // The title is the file name, extension included.
        assertEquals("theme.wav", item.GetMediaTitle());
    }

    @Test
    public void badgeEditsThenClearsAFilledPad() {
        GoLiveMediaItem item = mConsole.GetCurrentMediaDataSet().GetMediaItemAtIndex(0);
        // The pad is filled directly rather than through an editor, with a telop and its
        // thumbnail, so it shows the badge.
        item.AssignTelop("Hello");
        item.CreateThumbnailImage();
        Click(R.id.pad_button);
        // On a telop pad the badge opens the telop editor, recognised by its New button.
        mConsole.findViewById(R.id.padmenu_imageButton).performClick();
        mHost.Run(200);
        assertNotNull(mConsole.findViewById(R.id.telop_new_button));

        Click(R.id.pad_button);
        Click(R.id.pad_button);
        // With the pin toggle pressed, the badge asks in an AlertDialog instead. Its positive
        // button empties the item.
        Click(R.id.pin_toggleButton);
        mConsole.findViewById(R.id.padmenu_imageButton).performClick();
        mHost.Run(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.Run(200);
        assertTrue(item.isEmpty());
        assertEquals(View.INVISIBLE, mConsole.findViewById(R.id.padmenu_imageButton).getVisibility());
    }

    @Test
    public void liveSetsKeepNameOrderAndPadsAcrossRestart() {
        GoLiveMediaDataSet pads = mConsole.GetCurrentMediaDataSet();
        LiveSetManager manager = mConsole.GetLiveSetManager();
        // Morning is created while pad 1 holds "one"; pad 1 is changed to "two" before the other
        // sets are added.
        pads.GetMediaItemAtIndex(0).AssignTelop("one");
        Click(R.id.liveset_button);
        Click(R.id.newliveset_button);
        ((EditText) mConsole.findViewById(R.id.livesetname_editText)).setText("Morning");
        Click(R.id.liveset_button);
        pads.GetMediaItemAtIndex(0).AssignTelop("two");
        manager.NewLiveSet("Noon");
        manager.NewLiveSet("Night");
        // Order traced: [Morning, Noon, Night]; moving index 2 to 0 gives [Night, Morning, Noon];
        // removing index 2 leaves [Night, Morning].
        manager.MoveLiveSetFrom(2, 0);
        manager.RemoveLiveSetAtIndex(2);
        manager.Save();

        // A new manager reads back what Save wrote, as after a restart, and the folder holds one
        // file per remaining set.
        LiveSetManager reloaded = new LiveSetManager();
        assertEquals(2, reloaded.GetLiveSetArray().size());
        assertEquals("Night", reloaded.GetLiveSetArray().get(0).mTitle);
        assertEquals("Morning", reloaded.GetLiveSetArray().get(1).mTitle);
        assertEquals(2, OpeningActivity.gOpeningActivity.GetLiveSetDir().listFiles().length);

        Click(R.id.liveset_button);
        // Row 1 is Morning, so choosing it brings back pad 1's "one".
        Row(R.id.liveset_recyclerview, 1).performClick();
        mHost.Run(200);
        assertEquals("one", mConsole.GetCurrentMediaDataSet().GetMediaItemAtIndex(0).GetTelopText());

        // A row held and dragged follows the finger.
        Click(R.id.liveset_button);
        // Held, moved 20 px down and not lifted, the row's translation follows the finger to
        // within 1 px.
        assertEquals(20.0f, Touch(R.id.liveset_recyclerview, 0, true, 0, 20, false).getTranslationY(), 1.0f);
    }
}
