/*
 * Sets up the state that the upload and draft-action tests start from, and drives the app the way
 * a device would. wifi() and main() come first, because saveDraft() reads the downloaded config
 * and the signed-in user from YHSLApplication. saveDraft() then writes a transaction through the
 * repositories, together with its attributes, OCR values, videos and photos. video(), photo() and
 * streamMd5() run the ffmpeg found on the PATH, so that binary has to be installed. A test then
 * clicks a row's upload button from rows(), waits in awaitUploadStarted() and runs the request
 * with runStartedService(). The one static controller holds the main screen between calls, and
 * close() releases it.
 */
package com.elvibex.vcs.jobs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elvibex.vcs.MainActivity;
import com.elvibex.vcs.R;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.OcrAttributeBean;
import com.elvibex.vcs.bean.PhotoBean;
import com.elvibex.vcs.bean.TransactionAttributeBean;
import com.elvibex.vcs.bean.TransactionBean;
import com.elvibex.vcs.bean.VideoBean;
import com.elvibex.vcs.db.OcrAttrRepository;
import com.elvibex.vcs.db.PhotoRepository;
import com.elvibex.vcs.db.TransactionAttributeRepository;
import com.elvibex.vcs.db.TransactionRepository;
import com.elvibex.vcs.db.VideoRepository;
import com.elvibex.vcs.fragment.main.MineFragment;
import com.elvibex.vcs.host.Session;
import com.elvibex.vcs.model.basicConfig.AttrOcrAttr;
import com.elvibex.vcs.model.basicConfig.AttributeBean;
import com.elvibex.vcs.service.UploadService;
import com.elvibex.vcs.utils.AppUtils;
import com.elvibex.vcs.utils.DateUtils;
import com.elvibex.vcs.utils.VideoUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the upload and draft-action tests: wifi, the main screen with its config, real media files made
 * by ffmpeg, a draft stored as the form stores it, and the upload service run on its own worker thread.
 */
class Drafts {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device on wifi with its storage card mounted. */
    static void wifi() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info takes a detailed state, a type (wifi), a subtype of 0, an isAvailable
        // flag of true and a connected state, and it becomes the active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Static, so the screen opened by main() stays referenced across calls until close() clears
     * it.
     */
    private static ActivityController<MainActivity> controller;

    /** Closes the main screen, so it stops taking events. */
    static void close() {
        if (controller != null) {
            // Lifecycle calls go in order: pause, stop, destroy. Setting the field to null makes a
            // second close() do nothing.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** The main screen closed and opened again, as a user relaunching the app. */
    static MainActivity relaunch() throws Exception {
        close();
        return main();
    }

    /** The main screen of a signed-in user, once the config download has finished. */
    static MainActivity main() throws Exception {
        // setup() takes the activity through create, start and resume before the wait below
        // begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Session.await has to report true within its limit of 20, or the test fails here. After
        // this point mBasicConfigBean is non-null, which saveDraft() relies on.
        assertTrue(Session.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return YHSLApplication.getInstance().mBasicConfigBean != null;
            }
        }, 20));
        return controller.get();
    }

    /**
     * Returns whatever fragment fills the container now. rows() casts it to MineFragment, so
     * reloading needs the Mine tab to be the one showing.
     */
    static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mContainerView);
    }

    static String text(View view, int id) {
        // Throws NullPointerException if the id is missing from the view, and ClassCastException
        // if the id is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The latest toast, once the main looper has shown what was posted. */
    static String toast() {
        // A posted toast only counts as shown once the looper has run its message, so pending
        // tasks are drained before reading.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the app has asked for the upload service. */
    static void awaitUploadStarted() throws Exception {
        assertTrue(Session.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek leaves the intent queued, so runStartedService() can still take it with
                // getNextStartedService().
                return shadowOf(app()).peekNextStartedService() != null;
            }
        }, 20));
    }

    /** The rows of the Mine list as laid out now, after reloading it from the database if asked. */
    static List<View> rows(MainActivity main, boolean reload) {
        // The cast fails unless the Mine fragment is the one on screen.
        if (reload) {
            ((MineFragment) current(main)).invalid();
        }
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.swipe_target);
        // A RecyclerView only creates child views for rows it has laid out, so it is measured and
        // laid out at 480 by 2000 pixels. Rows that would fall below 2000 pixels are left out of
        // the result.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        // Children come back in the order the layout manager added them.
        for (int i = 0; i < rv.getChildCount(); i++) {
            rows.add(rv.getChildAt(i));
        }
        return rows;
    }

    /** Random frames (about 370 KB each), so a few frames make several 512 KiB blocks. */
    static String video(int frames) throws Exception {
        File dir = new File(VideoUtils.getSDPath() + "/Android/data/" + app().getPackageName() + "/video");
        dir.mkdirs();
        // The name is a random UUID with its dashes removed, giving 32 hex characters plus .mp4.
        // saveDraft() reuses that name as the video's object id.
        File out = new File(dir, UUID.randomUUID().toString().replace("-", "") + ".mp4");
        // Every pixel gets random luma and flat chroma of 128, and mpeg4 at -q:v 1 uses the finest
        // quantiser. Frames therefore barely compress, and file size grows with the frame count.
        ffmpeg("-f", "lavfi", "-i", "nullsrc=s=640x480,geq=random(1)*255:128:128", "-frames:v", String.valueOf(frames),
                "-c:v", "mpeg4", "-q:v", "1", out.getPath());
        return out.getPath();
    }

    static String photo() throws Exception {
        // AppUtils.getTakePhoto gives the file for a photo named by the UUID. ffmpeg writes one
        // 320x240 frame of its test pattern there.
        File out = AppUtils.getTakePhoto(app(), UUID.randomUUID().toString());
        ffmpeg("-f", "lavfi", "-i", "testsrc=s=320x240", "-frames:v", "1", out.getPath());
        return out.getPath();
    }

    /** MD5 of the video stream's packets: equal for a file and its remux. */
    static String streamMd5(String path) throws Exception {
        // Packets are copied rather than re-encoded, so the md5 muxer hashes the same bytes
        // whatever container holds them. ffmpeg() returns that printed line trimmed.
        return ffmpeg("-i", path, "-map", "0:v", "-c", "copy", "-f", "md5", "-");
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving a
        // 32-character digest. For example, byte -1 becomes ff.
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static String md5(String path) throws Exception {
        // Reads the whole file into memory, so a large video costs its full size in heap.
        return md5(Files.readAllBytes(new File(path).toPath()));
    }

    private static String ffmpeg(String... args) throws Exception {
        // -y overwrites an existing output file without prompting. -v error keeps the log down to
        // errors, so stdout carries little more than what the command itself prints, such as the
        // md5 line.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so one stream holds everything. It is read to its end
        // before waitFor(), so a full pipe cannot stall the process.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The \A delimiter makes next() return the whole stream as one token. An empty stream has
        // no token, which gives the empty string.
        Scanner scanner = new Scanner(p.getInputStream()).useDelimiter("\\A");
        String out = scanner.hasNext() ? scanner.next().trim() : "";
        // A non-zero exit fails the test, with ffmpeg's own output as the message.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** Fills the first product's attributes of the config as a user completes the form. */
    static void fill(List<AttributeBean> attrs) {
        // Values are written into the beans passed in. saveDraft() passes the config's attribute
        // list and then reads the values back from those same beans.
        for (AttributeBean a : attrs) {
            // A JSON array with one number. MainScreenTest later expects the Mine row subtitle to
            // read "No. A123".
            if ("insuranceapplyno".equals(a.getKey())) {
                a.setValue("[\"A123\"]");
            } else if ("plateNo".equals(a.getKey())) {
                a.setValue("粤A12345");
            } else if ("payMode".equals(a.getKey())) {
                a.setValue("年缴");
            } else if ("startDate".equals(a.getKey()) || "applyDate".equals(a.getKey())) {
                a.setValue("2024-7-5");
            } else if (a.getAttrOcr() != null) {
                for (AttrOcrAttr o : a.getAttrOcr()) {
                    o.setValue(o.getKey().endsWith("name") ? "张三" : "X" + o.getKey().length());
                }
                a.setValue("张三");
            }
        }
    }

    /** A complete draft as BusinessBaseFragment saves it: ORIGINAL + one EDITED per tip, and photos. */
    static TransactionBean saveDraft(int frames, int photos) throws Exception {
        // Uses product index 0, the config's first product.
        return saveDraft(frames, photos, 0);
    }

    /** The same, of the config's product at the given index. */
    static TransactionBean saveDraft(int frames, int photos, int product) throws Exception {
        // Needs main() first: mBasicConfigBean and userBean are read without null checks, and an
        // index past the product list throws.
        YHSLApplication app = YHSLApplication.getInstance();
        TransactionBean t = new TransactionBean();
        t.setThem(DateUtils.getTimeLastPosition(new Date(), 8));
        t.setTransactionId(UUID.randomUUID().toString());
        t.setCreateTime(new Date());
        t.setProductId(app.mBasicConfigBean.getProductList().get(product).getId());
        t.setName(app.mBasicConfigBean.getProductList().get(product).getName());
        t.setVersion(-1);
        t.setUserName(app.userBean.getName());
        t.setState(0);
        t.setUploadState(0);
        t.setVisibility(1);
        // The returned row id, not the UUID, links every attribute, OCR, video and photo row
        // below. The UUID is what the stub server's reject() is later given.
        long id = TransactionRepository.insertOrUpdate(t);
        List<AttributeBean> attrs = app.mBasicConfigBean.getProductList().get(product).getAttributes();
        fill(attrs);
        for (AttributeBean a : attrs) {
            TransactionAttributeBean b = new TransactionAttributeBean();
            b.setTransactionId(id);
            b.setKey(a.getKey());
            b.setValue(a.getValue());
            b.setDesc(a.getDesc());
            b.setType(a.getType());
            b.setRequired(a.isRequired());
            b.setArray(a.getArray());
            // The attribute's own row id is kept so that each of its OCR rows points at both the
            // transaction and the attribute.
            long aid = TransactionAttributeRepository.insertOrUpdate(b);
            if (a.getAttrOcr() != null) {
                for (AttrOcrAttr o : a.getAttrOcr()) {
                    OcrAttributeBean ob = new OcrAttributeBean();
                    ob.setTransactionId(id);
                    ob.setTSAttrId(aid);
                    ob.setKey(o.getKey());
                    ob.setValue(o.getValue());
                    ob.setDesc(o.getDesc());
                    OcrAttrRepository.insertOrUpdate(ob);
                }
            }
        }
        // The tip list is copied so that inserting at index 0 leaves the config's list untouched.
        // The leading null yields the ORIGINAL video and each tip one EDITED video, so two tips
        // give three videos.
        List<String> tips = new ArrayList<>(app.mBasicConfigBean.getProductList().get(product).getTips());
        tips.add(0, null);
        for (String tip : tips) {
            VideoBean v = new VideoBean();
            v.setTransactionId(id);
            v.setType(tip == null ? "ORIGINAL" : "EDITED");
            v.setDesc(tip);
            // Only the ORIGINAL gets the requested frame count; every EDITED video is 2 frames.
            v.setVideoPath(video(tip == null ? frames : 2));
            // The object id is the file name without .mp4, which is the dashless UUID from
            // video().
            v.setObjectId(new File(v.getVideoPath()).getName().replace(".mp4", ""));
            v.setState(0);
            v.setTransCodingStatus(0);
            v.setCreateTime(new Date());
            VideoRepository.insertOrUpdate(v);
        }
        for (int i = 0; i < photos; i++) {
            PhotoBean p = new PhotoBean();
            p.setTransactionId(id);
            p.setPhotoPath(photo());
            // Photos get a UUID with its dashes as object id, unlike videos.
            p.setObjectId(UUID.randomUUID().toString());
            p.setState(0);
            p.setCreateTime(new Date());
            PhotoRepository.insertOrUpdate(p);
        }
        // Callers use both the bean's UUID and its getId() afterwards.
        return t;
    }

    /**
     * Runs the upload service the app started, on a worker thread as a device does, until it stops; the
     * watcher (may be null) runs between turns of the main looper.
     */
    static void runStartedService(final Runnable watcher) throws Exception {
        // get removes the intent from the queue, so a later awaitUploadStarted() waits for a new
        // request.
        final Intent intent = shadowOf(app()).getNextStartedService();
        assertNotNull("no upload started", intent);
        // create() builds the service without handling the intent. onHandleIntent is then called
        // by reflection, so the work runs on the thread chosen here.
        final UploadService service = Robolectric.buildIntentService(UploadService.class, intent).create().get();
        final Method handle = UploadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // A one-slot array hands the failure from the worker back to the test thread. invoke wraps
        // the service's exception in InvocationTargetException, so getCause() gives the one the
        // service threw.
        final Throwable[] crash = new Throwable[1];
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handle.invoke(service, intent);
                } catch (Exception e) {
                    crash[0] = e.getCause();
                }
            }
        });
        worker.start();
        // task by task, so the screen can be looked at while progress events stream in
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The loop ends when the worker finishes or after 120 seconds; the assertion below fails
        // the test in the second case.
        long end = System.currentTimeMillis() + 120000;
        long look = 0;
        while (worker.isAlive() && System.currentTimeMillis() < end) {
            // Tasks the worker posts to the main looper run here one at a time. An idle looper
            // only costs a 5 ms sleep instead of a busy spin.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            // look starts at 0, so the watcher runs on the first pass and then at most once every
            // 50 ms.
            if (watcher != null && System.currentTimeMillis() >= look) {
                watcher.run();
                look = System.currentTimeMillis() + 50;
            }
        }
        assertFalse("upload still running", worker.isAlive());
        assertNull("upload service crashed", crash[0]);
        // Runs whatever the worker posted just before it ended.
        ShadowLooper.idleMainLooper();
    }
}
