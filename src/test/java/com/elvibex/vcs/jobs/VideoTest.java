/*
 * Robolectric tests of recording, trimming, playing and deleting the Business form's videos, on a
 * screen 480dp wide and 1600dp tall. setUp starts a StubServer, signs in u6, mounts external
 * storage with 1024 MB free, builds MainActivity, waits for the basic config and opens the
 * Business tab. The helpers do the device's part: record registers size, length and a frame with
 * ShadowMediaMetadataRetriever, then clicks record and advances the looper clock. prepare gives
 * the player the file's real length and fires its prepared callback, and seek drives the progress
 * bar the way a touch would. The file lengths come from running ffprobe on the recorded files, so
 * that tool must be runnable from the test JVM.
 */
package com.elvibex.vcs.jobs;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.elvibex.vcs.MainActivity;
import com.elvibex.vcs.R;
import com.elvibex.vcs.afinal.ACache;
import com.elvibex.vcs.VideoCaptureActivity;
import com.elvibex.vcs.VideoEditorActivity;
import com.elvibex.vcs.VideoPlayerActivity;
import com.elvibex.vcs.adapter.VideoAdapter;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.VideoBean;
import com.elvibex.vcs.host.Screen;
import com.elvibex.vcs.host.Session;
import com.elvibex.vcs.view.RangeSeekBar;
import com.jmolsmobile.landscapevideocapture.VideoFile;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 record the original video, J16 trim it into an edited slot, J17 play it and remove a video. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class VideoTest {

    /**
     * Replaced in every setUp and stopped in tearDown.
     */
    private StubServer server;
    /**
     * The main screen built in setUp with the Business tab open; the helpers tap rows and buttons
     * on it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Session.checkActivities();
        server = Session.startServer();
        Session.signIn(server, "u6", "secret6");
        // Storage must be mounted, as freeSpace registers its numbers on the external storage
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freeSpace(1024);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tests start only once the application holds the basic config, checked for up to 10.
        Session.await(new Callable<Boolean>() {
            public Boolean call() { return YHSLApplication.getInstance().mBasicConfigBean != null; }
        }, 10);
        main.findViewById(R.id.tvTabBusiness).performClick();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void freeSpace(int mb) {
        // ShadowStatFs counts 4096-byte blocks, so mb * 256 blocks is mb MB free, e.g. 100 gives
        // 25600 blocks; the total of 1 << 20 blocks is 4 GB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, mb * 256, mb * 256);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs everything due by then, which is how a
        // recording "lasts" a given time.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static String toast() {
        // Runs pending main-looper work first, so a toast posted by the last action is shown
        // before it is read.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given one exactly; it
     * returns null if no view in the tree matches.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // The instanceof test is part of the loop condition, so a view that is not a group ends
        // the search at that branch.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks insurance types in the form's multi-select dialog. */
    private void chooseInsuranceTypes(String... names) {
        main.findViewById(R.id.insuranceType).performClick();
        ShadowLooper.idleMainLooper();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (String name : names) {
            View row = withText(dialog, name);
            // The label itself may not be clickable, so the search climbs to the nearest ancestor
            // with a listener; each name must appear in the dialog.
            while (!row.hasOnClickListeners()) {
                row = (View) row.getParent();
            }
            row.performClick();
        }
        dialog.findViewById(R.id.btnDone).performClick();
        ShadowLooper.idleMainLooper();
    }

    private VideoCaptureActivity startCapture() {
        main.findViewById(R.id.btnVideoRecord).performClick();
        // Returns the activity the record button started, cast to the capture screen.
        return (VideoCaptureActivity) Screen.followNext();
    }

    /**
     * Starts recording and lets it run. The host's part: Robolectric's retriever has no decoder, so
     * the size, length and a middle frame of the take are given to it for the form's poster.
     */
    private static String record(VideoCaptureActivity capture, long ms) {
        // The output path is read from the private mVideoFile field, so the metadata can be keyed
        // to the file before recording writes it.
        String path = ((VideoFile) ReflectionHelpers.getField(capture, "mVideoFile")).getFullPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        // The frame sits at the middle of the take in microseconds, e.g. 6500 ms gives 6500 * 1000
        // / 2 = 3,250,000 µs.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), ms * 1000 / 2, 512, 384,
                Bitmap.createBitmap(512, 384, Bitmap.Config.ARGB_8888));
        // The first click starts recording, and idling ms lets the recording run that long.
        capture.findViewById(R.id.btnVideoRecord).performClick();
        idle(ms);
        return path;
    }

    private String recordOriginal() {
        VideoCaptureActivity capture = startCapture();
        // 6500 ms is above the 5-second minimum that testHomeGivesTakeUp's toast states, so the
        // take is kept; the second click stops it.
        String path = record(capture, 6500);
        capture.findViewById(R.id.btnVideoRecord).performClick();
        assertTrue(capture.isFinishing());
        return path;
    }

    private List<VideoBean> videos() {
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.mVideoRecyclerView);
        List<VideoBean> out = new ArrayList<>();
        // Each position must be laid out, since findViewHolderForAdapterPosition gives null for
        // rows off screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((VideoAdapter.VideoViewHolder) list.findViewHolderForAdapterPosition(i)).mVideoBean);
        }
        return out;
    }

    private View videoRow(int position) {
        ShadowLooper.idleMainLooper();
        return ((RecyclerView) main.findViewById(R.id.mVideoRecyclerView)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a row of the form's video list and builds the screen it opens. */
    private Activity open(int position) {
        videoRow(position).findViewById(R.id.lnlRootView).performClick();
        return Screen.followNext();
    }

    /** The host's part: the player reports the file's real length (ffprobe) once prepared. */
    private static ShadowVideoView prepare(Activity activity, String path) throws Exception {
        // The player must have been handed the expected file before it is prepared.
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.mVideoView));
        assertEquals(path, video.getVideoPath());
        // The duration is set in ms from the ffprobe length, e.g. 6.5 s gives 6500, so the
        // total-time label reflects the real file.
        video.setDuration((int) Math.round(seconds(path) * 1000));
        // Firing the prepared callback by hand is what lets the screen set up its controls and
        // start playback.
        video.getOnPreparedListener().onPrepared(null);
        ShadowLooper.idleMainLooper();
        return video;
    }

    /** Drags the progress bar to a position and holds it a moment before letting go, as a user seeks. */
    private static void seek(Activity activity, int ms) {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.sbVideoPlayingProgress);
        // Tracking starts before the progress changes, so the change counts as the user's drag
        // rather than playback updating the bar.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(ms);
        // The bar is held for 100 ms, and the assert checks that playback did not move it during
        // that time before release.
        idle(100);
        assertEquals(ms, bar.getProgress());
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(100);
    }

    /** The length of the file's video stream (ffprobe); a file with sound only has none. */
    private static double seconds(String path) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=duration",
                "-of", "csv=p=0", path).start();
        // The \A delimiter makes the whole output one token; empty output makes next() throw, and
        // non-numeric output makes the parse below throw.
        String out = new Scanner(probe.getInputStream()).useDelimiter("\\A").next().trim();
        probe.waitFor();
        return Double.parseDouble(out);
    }

    @Test
    public void recordShowsTipsAndTimerThenOriginalInForm() throws Exception {
        // The chosen types decide which tips the capture screen offers, checked below by their
        // first and last texts.
        chooseInsuranceTypes("交强险", "意外险");
        VideoCaptureActivity capture = startCapture();
        capture.findViewById(R.id.btnShowTip).performClick();
        assertEquals("请投保人出示本人身份证件", text(capture, R.id.tvTipContent));
        // Three taps reach the last tip, after which the next-tip button is hidden.
        for (int i = 0; i < 3; i++) {
            capture.findViewById(R.id.btnNextTip).performClick();
        }
        assertEquals("请投保人确认投保意愿", text(capture, R.id.tvTipContent));
        assertEquals(View.GONE, capture.findViewById(R.id.btnNextTip).getVisibility());

        String path = record(capture, 6500);
        // 6500 ms is shown as "00:06", whole seconds with the fraction dropped.
        assertEquals("00:06", text(capture, R.id.tvTime));
        capture.findViewById(R.id.btnVideoRecord).performClick();
        assertTrue(capture.isFinishing());
        // The file on disk must be about 6.5 s long, within 0.2 s.
        assertEquals(6.5, seconds(path), 0.2);

        List<VideoBean> videos = videos();
        // The list holds the original at position 0 and two EDITED slots without files; the slot
        // title is checked for position 1 only.
        assertEquals(3, videos.size());
        VideoBean original = videos.get(0);
        assertEquals("ORIGINAL", original.getType());
        assertEquals(path, original.getVideoPath());
        assertEquals("00:06", original.getDuration());
        assertTrue(new File(original.getPosterPath()).length() > 0);
        List<String> form = Screen.texts(main);
        assertTrue(form.toString(), form.contains("原始视频") && form.contains("Duration 00:06"));
        assertEquals("EDITED", videos.get(1).getType());
        assertEquals("车辆外观", videos.get(1).getTitle());
        assertNull(videos.get(1).getVideoPath());

        // a call answered once the screen is closed leaves no "recorded" mark for the next capture screen
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(capture);
        instrumentation.callActivityOnStop(capture);
        instrumentation.callActivityOnDestroy(capture);
        TelephonyManager phone = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // No "is_video_saved_recorded" value may be left in ACache after the call.
        assertNull(ACache.get(main).getAsString("is_video_saved_recorded"));
    }

    @Test
    public void homeGivesTakeUpAndFreeSpaceIsChecked() throws Exception {
        VideoCaptureActivity capture = startCapture();
        // With 100 MB free the record click is refused with a toast, and the timer is never shown.
        freeSpace(100);
        capture.findViewById(R.id.btnVideoRecord).performClick();
        assertEquals(capture.getString(R.string.video_low_store_not_record_tip), toast());
        assertEquals(View.GONE, capture.findViewById(R.id.tvTime).getVisibility());

        freeSpace(1024);
        record(capture, 3000);
        // The system broadcast for the home key, sent while a 3-second take runs; a take that
        // short is dropped and nothing reaches the form.
        capture.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        ShadowLooper.idleMainLooper();
        assertEquals("录制视频时长小于5秒, 已经放弃保存", toast());
        assertEquals(0, videos().size());

        capture.finish();
        capture = startCapture();
        record(capture, 2000);
        // Free space falls to 40 MB during a running take; within the next second recording stops
        // with a warning, and nothing is saved.
        freeSpace(40);
        idle(1000);
        assertEquals(capture.getString(R.string.video_record_tip_sdcard_low_volume), toast());
        assertEquals(View.GONE, capture.findViewById(R.id.tvTime).getVisibility());
        assertEquals(0, videos().size());
    }

    @Test
    public void trimRangeIntoEditedSlot() throws Exception {
        String original = recordOriginal();
        // Position 1 is the first EDITED slot, which opens the editor on the original file.
        VideoEditorActivity editor = (VideoEditorActivity) open(1);
        prepare(editor, original);
        assertEquals("00:06", text(editor, R.id.tvTimeTotal));
        // The first set-range click marks the start at 1000 ms and the second the end at 4000 ms,
        // so the clip should be 3 s long.
        seek(editor, 1000);
        editor.findViewById(R.id.btnSetRang).performClick();
        seek(editor, 4000);
        editor.findViewById(R.id.btnSetRang).performClick();
        editor.findViewById(R.id.btnSaveClip).performClick();
        final Activity done = editor;
        // Saving the clip finishes asynchronously, so the test waits up to 30 for the editor to
        // close.
        assertTrue(Session.await(new Callable<Boolean>() {
            public Boolean call() { return done.isFinishing(); }
        }, 30));

        VideoBean clip = videos().get(1);
        assertEquals("EDITED", clip.getType());
        assertEquals("车辆外观", clip.getTitle());
        assertEquals("00:03", clip.getDuration());
        // The clip is a new file rather than the original, and ffprobe must find about 3 s in it,
        // within 0.5 s.
        assertNotEquals(original, clip.getVideoPath());
        assertEquals(3.0, seconds(clip.getVideoPath()), 0.5);
        // Only the slot that was opened gets a video; the next EDITED slot stays empty.
        assertNull(videos().get(2).getVideoPath());
    }

    @Test
    public void rangeUnderOneSecondIsRefused() throws Exception {
        String original = recordOriginal();
        // Position 2 is the second EDITED slot, opened on the same original.
        VideoEditorActivity editor = (VideoEditorActivity) open(2);
        prepare(editor, original);
        seek(editor, 2000);
        editor.findViewById(R.id.btnSetRang).performClick();
        // Drag the range's end thumb a little to the right: the bar hands Integers to the editor.
        RangeSeekBar<?> bar = (RangeSeekBar<?>) editor.findViewById(R.id.mRangeSeekBar);
        // The thumb inset is taken as half the bar's height or 12dp, whichever is smaller; for a
        // bar 40 px high at density 1 that is 12 px.
        float pad = Math.min(bar.getHeight() / 2f, 12 * bar.getResources().getDisplayMetrics().density);
        // The x of 2000 ms on the 6500 ms scale plus one pixel, e.g. a 400 px bar with 12 px inset
        // gives 12 + 376 * 2000 / 6500 + 1 ≈ 128.7.
        float from = pad + (bar.getWidth() - 2 * pad) * 2000f / 6500 + 1;
        // Five percent of the usable width, about 325 ms of 6500, so the end stays within the same
        // second.
        float to = from + (bar.getWidth() - 2 * pad) * 0.05f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, bar.getHeight() / 2f, 0));
        // The end label still reads 00:02, and a range that short must be refused on save, keeping
        // the editor open.
        assertEquals("00:02", text(editor, R.id.tvEndTime));
        editor.findViewById(R.id.btnSaveClip).performClick();
        assertEquals(editor.getString(R.string.video_tips_video_tool_short), toast());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void playOriginalThenRemoveIt() throws Exception {
        String original = recordOriginal();
        // Position 0 is the original, which opens the player rather than the editor.
        VideoPlayerActivity player = (VideoPlayerActivity) open(0);
        ShadowVideoView video = prepare(player, original);
        // Playback must start as soon as the player is prepared.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("00:06", text(player, R.id.tvTimeTotal));
        seek(player, 2500);
        // Seeking to 2500 ms shows "00:02", whole seconds with the fraction dropped.
        assertEquals("00:02", text(player, R.id.tvCurrentTime));
        // While playing, the play button pauses.
        player.findViewById(R.id.btnVideoPlay).performClick();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        player.findViewById(R.id.btnBack).performClick();
        assertTrue(player.isFinishing());

        videoRow(0).findViewById(R.id.btnDelete).performClick();
        // Deleting needs the confirmation dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        List<VideoBean> videos = videos();
        // Only the original's row is removed; the two EDITED slots remain and move up.
        assertEquals(2, videos.size());
        assertEquals("EDITED", videos.get(0).getType());
    }
}
