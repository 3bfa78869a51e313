/*
 * Drives the whole app in Robolectric as a signed-in user filling in the Business tab form, with
 * the form's rows built from the basic config the StubServer serves. Each test starts the server,
 * signs in, builds MainActivity and waits until the application holds a config before touching the
 * form. Private helpers act as the user: clicking views or dialog entries by their text, typing
 * into rows, and driving the QR scanner with synthetic camera frames. They also feed ID-card
 * results, write JPEGs for camera and album results, and post videos on the EventBus. Most helpers
 * idle the main looper so the UI has settled before assertions run. saveDraft chains these steps
 * into one saved draft, which later tests read back through the repositories.
 */
package com.elvibex.vcs.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvibex.vcs.MainActivity;
import com.elvibex.vcs.R;
import com.elvibex.vcs.ScanBarcodeActivity;
import com.elvibex.vcs.app.YHSLApplication;
import com.elvibex.vcs.bean.PhotoBean;
import com.elvibex.vcs.bean.TransactionAttributeBean;
import com.elvibex.vcs.bean.TransactionBean;
import com.elvibex.vcs.bean.VideoBean;
import com.elvibex.vcs.db.OcrAttrRepository;
import com.elvibex.vcs.db.PhotoRepository;
import com.elvibex.vcs.db.TransactionAttributeRepository;
import com.elvibex.vcs.db.TransactionRepository;
import com.elvibex.vcs.db.VideoRepository;
import com.elvibex.vcs.event.BusEventVideo;
import com.elvibex.vcs.fragment.main.BusinessFragment;
import com.elvibex.vcs.fragment.main.BusinessModifyFragment;
import com.elvibex.vcs.fragment.main.BusinessSavedFragment;
import com.elvibex.vcs.fragment.main.BusinessViewerFragment;
import com.elvibex.vcs.fragment.main.MineFragment;
import com.elvibex.vcs.host.Screen;
import com.elvibex.vcs.host.Session;
import com.elvibex.vcs.model.basicConfig.AttributeBean;
import com.elvibex.vcs.utils.AppUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.intsig.idcardscan.sdk.ISCardScanActivity;
import com.intsig.idcardscan.sdk.ResultData;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J11-J14, J18, J23: the business form as a signed-in user fills it on the Business tab, saves it
 * as a draft and opens it again, against the server stand-in's basic config (product P-CAR rows:
 * 0 QR array, 1 OCR, 2 text, 3 date, 4 date, 5 enum, 6 enum array, 7 text array, 8 label).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class BusinessFormTest {
    private StubServer server;
    /**
     * Replaced by startMain and by the offline restart in j11; tearDown destroys whichever
     * controller is current at the end.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Session.checkActivities();
        // Storage is set to mounted and camera and storage permissions are granted before the
        // activity starts; j14 sets storage back to unmounted to reach the app-storage path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = Session.startServer();
        startMain();
    }

    /**
     * Signs in before building the activity so MainActivity starts with a session, and destroys
     * any earlier activity first so only one is live. It then waits until the application's basic
     * config is non-null, because the form builds its rows from that config.
     */
    private void startMain() throws Exception {
        Session.signIn(server, "u5", "pw5");
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Session.await(new Callable<Boolean>() {
            public Boolean call() {
                return YHSLApplication.getInstance().mBasicConfigBean != null;
            }
        }, 10);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    // ---- what the user does ----

    private BusinessFragment openForm() {
        click(main.findViewById(R.id.tvTabBusiness));
        return (BusinessFragment) current();
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.mContainerView);
    }

    /**
     * Takes the adapter position i and turns it into a child index by subtracting the first
     * visible position. Only laid-out rows are children, so a row off screen gives null. The
     * looper is idled first so pending adapter updates are drawn.
     */
    private View row(int i) {
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) main.findViewById(R.id.mListView);
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /**
     * Returns the decor view of the most recent dialog, so lookups by id or text search the whole
     * dialog; this fails with a null pointer if no dialog was ever shown.
     */
    private static View dialog() {
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
    }

    private static void click(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the view showing the text, or its nearest clickable parent. */
    private static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("no " + text, v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        click(v);
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * given string exactly, or null when there is none.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * Same depth-first walk as find, returning the first DatePicker inside a dialog's view tree.
     */
    private static DatePicker picker(View v) {
        if (v instanceof DatePicker) {
            return (DatePicker) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            DatePicker p = picker(((ViewGroup) v).getChildAt(i));
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * Writes into the row's etAttr field after giving it focus, in the order a user's typing would
     * produce.
     */
    private static void type(View row, String text) {
        EditText et = (EditText) row.findViewById(R.id.etAttr);
        et.requestFocus();
        et.setText(text);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Takes the next start-for-result intent off the shadow's queue and asserts that one was
     * started; each call consumes one entry.
     */
    private Intent nextForResult() {
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(next);
        return next.intent;
    }

    /**
     * Checks that the intent targets the expected activity class, then builds and sets up that
     * activity with the same intent so it sees the form's extras.
     */
    private static Activity runForResult(Class<? extends Activity> cls, Intent started) {
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /**
     * Hands the finished activity's result code and result intent back to main as the reply to the
     * started intent, then idles so onActivityResult's UI changes apply.
     */
    private void deliver(Intent started, Activity done) {
        shadowOf(main).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** An NV21 preview frame with the QR code of the text drawn on white. */
    private static byte[] frame(String text) throws Exception {
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        if (text != null) {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 200; x++) {
                    if (m.get(x, y)) {
                        nv21[(y + 20) * 320 + x + 60] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    /**
     * The preview size is set to 320×240 to match the frames. A blank frame must leave the scanner
     * running, and only the frame that holds the code may finish it, which proves decoding, not
     * the first callback, ends the scan.
     */
    private void scanQr(int row, String code) throws Exception {
        click(row(row).findViewById(R.id.btnScan));
        Intent started = nextForResult();
        ScanBarcodeActivity scan = (ScanBarcodeActivity) runForResult(ScanBarcodeActivity.class, started);
        Camera camera = Camera.open();
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(320, 240);
        camera.setParameters(p);
        scan.onPreviewFrame(frame(null), camera);
        assertFalse(scan.isFinishing());
        scan.onPreviewFrame(frame(code), camera);
        assertTrue(scan.isFinishing());
        deliver(started, scan);
    }

    /**
     * Sets the static result on ISCardScanActivity before that activity is built, so the card it
     * returns is this one.
     */
    private void scanCard(int row, ResultData card) {
        click(row(row).findViewById(R.id.btnScan));
        Intent started = nextForResult();
        ISCardScanActivity.cardInView = card;
        deliver(started, runForResult(ISCardScanActivity.class, started));
    }

    /**
     * Writes a solid 64×48 JPEG, creating missing parent folders first, and returns the same File
     * for chaining.
     */
    private static File jpeg(File file) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366CC);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Opens the picture popup from btnPickPicture, taps the given button, and asserts the popup
     * closes after the choice.
     */
    private void photoPopup(int button) {
        click(main.findViewById(R.id.btnPickPicture));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        click(popup.getContentView().findViewById(button));
        assertFalse(popup.isShowing());
    }

    /** The camera writes its picture where the form asked it to. */
    private void takePhoto() throws Exception {
        photoPopup(R.id.btnTakePhoto);
        Intent capture = nextForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(out.getPath()));
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The album picker hands back the given pictures. */
    private void pickPhotos(int count) throws Exception {
        photoPopup(R.id.btnChooseAlbum);
        Intent pick = nextForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Intent result = new Intent();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        for (int i = 0; i < count; i++) {
            Uri uri = Uri.fromFile(jpeg(new File(dir, "album" + i + ".jpg")));
            if (i == 0) {
                result.setClipData(ClipData.newRawUri("", uri));
            } else {
                result.getClipData().addItem(new ClipData.Item(uri));
            }
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The capture screen ends by posting the recorded original video. */
    private void recordVideo() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "original.mp4");
        Files.write(file.toPath(), new byte[64]);
        VideoBean video = new VideoBean();
        video.setVideoPath(file.getPath());
        video.setTitle("原始视频");
        video.setDesc("原始视频");
        video.setType("ORIGINAL");
        video.setObjectId("original");
        video.setDuration("00:06");
        EventBus.getDefault().post(new BusEventVideo(video));
        ShadowLooper.idleMainLooper();
    }

    /** The editor ends by posting a clip for each slot of the product. */
    private void clipVideos() throws Exception {
        for (String tip : YHSLApplication.getInstance().mBasicConfigBean.getProductList().get(0).getTips()) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip" + tip.hashCode() + ".mp4");
            Files.write(file.toPath(), new byte[64]);
            VideoBean clip = new VideoBean();
            clip.setVideoPath(file.getPath());
            clip.setDesc(tip);
            clip.setType("EDITED");
            EventBus.getDefault().post(new BusEventVideo(clip));
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks save, then waits until the container shows a fragment of the given class and the
     * latest dialog is closed. This needs some dialog to have been shown, or getLatestDialog
     * returns null.
     */
    private void save(final Class<?> next) throws Exception {
        click(main.findViewById(R.id.mBtnSave));
        assertTrue(Session.await(new Callable<Boolean>() {
            public Boolean call() {
                return next.isInstance(current()) && !ShadowDialog.getLatestDialog().isShowing();
            }
        }, 10));
    }

    private static ResultData front() {
        return new ResultData(true, "440101199001011234", "张三", "男", "1990-01-01", "广州市天河区", "汉");
    }

    /** Fills the required rows, adds a photo and a video and saves: the saved draft. */
    private TransactionBean saveDraft() throws Exception {
        openForm();
        click(main.findViewById(R.id.insuranceType));
        View d = dialog();
        click(d, "商业险");
        click(d.findViewById(R.id.btnDone));
        scanQr(0, "TB-2024-0001");
        scanCard(1, front());
        type(row(2), "粤A12345");
        click(row(3).findViewById(R.id.tvAttr));
        picker(dialog()).updateDate(2024, 2, 5);
        takePhoto();
        recordVideo();
        save(BusinessSavedFragment.class);
        List<TransactionBean> drafts = TransactionRepository.getByUserNameAndStatus("u5", 0);
        assertEquals(1, drafts.size());
        return drafts.get(0);
    }

    /**
     * Returns the value of the first stored attribute with the key, or null if the transaction has
     * none.
     */
    private static String stored(long id, String key) {
        for (TransactionAttributeBean a : TransactionAttributeRepository.getByTransactionId(id)) {
            if (key.equals(a.getKey())) {
                return a.getValue();
            }
        }
        return null;
    }

    // ---- the jobs ----

    @Test
    public void j11_newFormFillsEveryRowKindAndAsksBeforeLeaving() {
        BusinessFragment form = openForm();
        assertEquals("机动车辆保险", text(main.findViewById(android.R.id.content), R.id.tvProductType));
        // Switching the product rebuilds the rows: row 1's label changes to 被保险人 and returns to
        // 投保人 when the car product is picked again.
        click(main.findViewById(R.id.lnlProductType));
        click(dialog(), "人身保险");
        assertEquals("被保险人", text(row(1), R.id.tvLabel));
        click(main.findViewById(R.id.lnlProductType));
        click(dialog(), "机动车辆保险");
        assertEquals("投保人", text(row(1), R.id.tvLabel));

        click(main.findViewById(R.id.insuranceType));
        View d = dialog();
        // a tap outside the multi-select list leaves it open
        ShadowDialog.getLatestDialog().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(d, "交强险");
        click(d, "意外险");
        click(d.findViewById(R.id.btnDone));
        assertEquals("交强险,意外险", text(main.findViewById(android.R.id.content), R.id.tvInsuranceType));
        // The chosen ids follow the order of the taps and match the displayed names joined by
        // commas.
        assertEquals(Arrays.asList("S-JQ", "S-YW"), form.getInsuranceTypeChooseIds());

        type(row(2), "粤A12345");
        click(row(5).findViewById(R.id.tvAttr));
        click(dialog(), "非营业客车");
        click(row(6).findViewById(R.id.tvAttr));
        d = dialog();
        click(d, "车辆损失险");
        click(d, "全车盗抢险");
        click(d.findViewById(R.id.btnDone));
        click(row(3).findViewById(R.id.tvAttr));
        // The month argument is zero-based, which is why row 3 later reads month 3.
        picker(dialog()).updateDate(2024, 2, 5);
        click(row(7).findViewById(R.id.tvAttr));
        d = dialog();
        ((EditText) d.findViewById(R.id.editText)).setText("13800000001");
        click(d.findViewById(R.id.btnAdd));
        ViewGroup rows = (ViewGroup) d.findViewById(R.id.mMultiPanel);
        ((EditText) rows.getChildAt(1).findViewById(R.id.editText)).setText("13800000002");
        click(d.findViewById(R.id.btnDone));

        assertEquals("粤A12345", form.getAttrList().get(2).getValue());
        assertEquals("2024-3-5", text(row(3), R.id.tvAttr));
        assertEquals("非营业客车", form.getAttrList().get(5).getValue());
        // Array rows store a JSON array string in the attribute but show the items joined by 、 in
        // the row.
        assertEquals("[\"车辆损失险\",\"全车盗抢险\"]", form.getAttrList().get(6).getValue());
        assertEquals("车辆损失险、全车盗抢险", text(row(6), R.id.tvAttr));
        assertEquals("[\"13800000001\",\"13800000002\"]", form.getAttrList().get(7).getValue());
        assertEquals("13800000001、13800000002", text(row(7), R.id.tvAttr));
        // Label rows keep etAttr visible but disabled, with the label text as the hint.
        EditText label = (EditText) row(8).findViewById(R.id.etAttr);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertFalse(label.isEnabled());
        assertEquals("告知事项", label.getHint().toString());

        // leaving from the tab bar asks first: cancel stays, OK leaves and blanks the form
        click(main.findViewById(R.id.tvTabMine));
        assertEquals(main.getString(R.string.business_tips_exit), text(dialog(), R.id.tvMessage));
        click(dialog().findViewById(R.id.btnNegative));
        assertTrue(current() instanceof BusinessFragment);
        click(main.findViewById(R.id.tvTabMine));
        click(dialog().findViewById(R.id.btnPositive));
        assertTrue(current() instanceof MineFragment);
        // The form reference from before leaving is still held, so its cleared list shows that OK
        // blanks the values.
        assertEquals("", form.getAttrList().get(2).getValue());

        // the app is restarted offline: the form is built from the config cached by the first start
        YHSLApplication.getInstance().mBasicConfigBean = null;
        // With no active network and the config cleared, the rebuilt activity has to build the
        // form from the config stored by the earlier start.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        openForm();
        assertEquals("机动车辆保险", text(main.findViewById(android.R.id.content), R.id.tvProductType));
        assertEquals("投保人", text(row(1), R.id.tvLabel));
    }

    @Test
    public void j12_qrRowFilledFromScannedFrame() throws Exception {
        BusinessFragment form = openForm();
        scanQr(0, "TB-2024-0001");
        // After one scan the row shows the plain code; the second scan appends, so the attribute
        // holds both codes as a JSON array.
        assertEquals("TB-2024-0001", text(row(0), R.id.tvAttr));
        scanQr(0, "TB-2024-0002");
        assertEquals("[\"TB-2024-0001\",\"TB-2024-0002\"]", form.getAttrList().get(0).getValue());
    }

    @Test
    public void j13_ocrRowFilledFromCardFrontAndEditedByHand() {
        BusinessFragment form = openForm();
        scanCard(1, front());
        // The row joins the card's name, number, sex and address with '-'; the birth date and
        // ethnicity are not shown.
        assertEquals("张三-440101199001011234-男-广州市天河区", text(row(1), R.id.tvAttr));
        // the list hands the row a view recycled from a text row: the card's text shows alone
        ListView list = (ListView) main.findViewById(R.id.mListView);
        // Asks the adapter for position 1 while passing it the view built for position 2, the text
        // row, as the recycled convertView.
        View recycled = list.getAdapter().getView(1, list.getAdapter().getView(2, null, list), list);
        assertEquals(View.GONE, recycled.findViewById(R.id.etAttr).getVisibility());

        click(row(1).findViewById(R.id.tvAttr));
        View d = dialog();
        ListView fields = (ListView) d.findViewById(R.id.mListView);
        // The edit dialog lists four fields, with the address at index 3.
        assertEquals(4, fields.getChildCount());
        EditText address = (EditText) fields.getChildAt(3).findViewById(R.id.etAttr);
        assertEquals("广州市天河区", address.getText().toString());
        address.requestFocus();
        // Clearing a field makes finish refuse with the OCR toast and leaves the dialog open.
        address.setText("");
        click(d.findViewById(R.id.btnFinish));
        assertEquals(main.getString(R.string.string_transacition_ocr), toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        address.setText("广州市越秀区");
        click(d.findViewById(R.id.btnFinish));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("广州市越秀区", form.getAttrList().get(1).getAttrOcr().get(3).getValue());
        assertEquals("张三-440101199001011234-男-广州市越秀区", text(row(1), R.id.tvAttr));

        // A result built with false as its first argument is refused with the front-scan tip, and
        // the row keeps its edited text.
        scanCard(1, new ResultData(false, null, null, null, "2030-01-01", null, null));
        assertEquals(main.getString(R.string.tip_scan_front), toast());
        assertEquals("张三-440101199001011234-男-广州市越秀区", text(row(1), R.id.tvAttr));
    }

    @Test
    public void j14_photosTakenPickedViewedDeletedAtMostEight() throws Exception {
        // a phone without its storage card keeps the photos in the app's own storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        openForm();
        GridView grid = (GridView) main.findViewById(R.id.mGridView);
        takePhoto();
        pickPhotos(1);
        // One photo taken plus one picked gives three grid cells, one more than the photo count.
        // Later a single photo gives two cells.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.tvEmptyData).getVisibility());

        // getImageFile is called only for its parent folder, which must lie under the app's files
        // dir now that storage is unmounted; it holds one file per photo.
        File images = AppUtils.getImageFile(main, "x").getParentFile();
        assertTrue(images.getPath().startsWith(main.getFilesDir().getPath()));
        assertEquals(2, images.list().length);
        // Position 1 is the second photo, so the gallery title reads 2/2.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        View gallery = dialog();
        assertEquals("2/2", text(gallery, R.id.tvTitle));
        click(gallery.findViewById(R.id.btnDelete));
        assertEquals(main.getString(R.string.photo_tips_delete), text(dialog(), R.id.tvMessage));
        click(dialog().findViewById(R.id.btnPositive));
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(1, images.list().length);

        // One kept photo plus nine picked is held to eight, which gives nine cells. Tapping add
        // again toasts the limit of 8.
        pickPhotos(9);
        assertEquals(9, grid.getAdapter().getCount());
        click(main.findViewById(R.id.btnPickPicture));
        assertEquals(main.getString(R.string.string_photo_max_num, "8"), toast());
    }

    @Test
    public void j18_saveDraftWithValuesPhotosAndVideos() throws Exception {
        openForm();
        // Saving an empty form shows the required-fields toast and keeps the form open; the toast
        // is awaited because it appears after the click returns.
        click(main.findViewById(R.id.mBtnSave));
        Session.await(new Callable<Boolean>() {
            public Boolean call() {
                return toast() != null;
            }
        }, 5);
        assertEquals(main.getString(R.string.transaction_required_not_empty), toast());
        assertTrue(current() instanceof BusinessFragment);

        TransactionBean draft = saveDraft();
        long id = draft.getId();
        assertEquals("P-CAR", draft.getProductId());
        // S-SY is the id of 商业险, the type chosen in saveDraft.
        assertEquals("S-SY", draft.getInsuranceType());
        assertEquals("[\"TB-2024-0001\"]", stored(id, "insuranceapplyno"));
        assertEquals("粤A12345", stored(id, "plateNo"));
        assertEquals("2024-3-5", stored(id, "startDate"));
        // The card scan stores its four fields as OCR attributes.
        assertEquals(4, OcrAttrRepository.getByTransactionId(id).size());
        List<PhotoBean> photos = PhotoRepository.getByTransactionId(id);
        assertEquals(1, photos.size());
        // Both the processed photo and its original copy must exist on disk.
        assertTrue(new File(photos.get(0).getPhotoPath()).isFile());
        assertTrue(new File(photos.get(0).getOriginalPhotoPath()).isFile());
        List<VideoBean> videos = VideoRepository.getByTransactionId(id);
        // Three video records come back although saveDraft posts only the original. The original
        // is first, and the second is described 车辆外观.
        assertEquals(3, videos.size());
        assertEquals("ORIGINAL", videos.get(0).getType());
        assertEquals("车辆外观", videos.get(1).getDesc());
        assertTrue(Screen.texts(main).contains(main.getString(R.string.business_saved_title)));

        click(main.findViewById(R.id.tvTabMine));
        // The saved draft's title shows in the Mine tab list.
        assertTrue(find(main.findViewById(R.id.swipe_target), draft.getThem()) != null);
    }

    @Test
    public void j18_formWithoutAttributesIsNotSaved() throws Exception {
        // The server restarts on port 8360 with a config whose only product has no attributes.
        // startMain signs in again and the test waits until that product replaces the cached one.
        server.stop();
        File config = File.createTempFile("config", ".json");
        Files.write(config.toPath(), ("{\"tenantId\":\"t\",\"productList\":[{\"id\":\"P-E\",\"name\":\"E\","
                + "\"attributes\":[]}],\"subtitle\":[]}").getBytes("UTF-8"));
        server = StubServer.start(8360, Files.createTempDirectory("stub").toFile(), config);
        startMain();
        assertTrue(Session.await(new Callable<Boolean>() {
            public Boolean call() {
                return "P-E".equals(YHSLApplication.getInstance().mBasicConfigBean.getProductList().get(0).getId());
            }
        }, 10));
        openForm();
        click(main.findViewById(R.id.mBtnSave));
        Session.await(new Callable<Boolean>() {
            public Boolean call() {
                return toast() != null;
            }
        }, 5);
        // With no attributes to keep, save refuses with the empty toast and no draft is written.
        assertEquals(main.getString(R.string.transaction_tips_empty_not_save), toast());
        assertTrue(TransactionRepository.getByUserNameAndStatus("u5", 0).isEmpty());
    }

    @Test
    public void j23_draftReopensForModifyAndQueuedOneReadOnly() throws Exception {
        TransactionBean draft = saveDraft();
        long id = draft.getId();
        click(main.findViewById(R.id.tvTabMine));
        click(main.findViewById(R.id.swipe_target), draft.getThem());
        // Clicking the draft's title in the Mine list opens it in BusinessModifyFragment, with
        // every saved value restored into the rows.
        BusinessModifyFragment modify = (BusinessModifyFragment) current();
        assertEquals("商业险", text(main.findViewById(android.R.id.content), R.id.tvInsuranceType));
        assertEquals(Arrays.asList("S-SY"), modify.getInsuranceTypeChooseIds());
        assertEquals("TB-2024-0001", text(row(0), R.id.tvAttr));
        assertEquals("张三-440101199001011234-男-广州市天河区", text(row(1), R.id.tvAttr));
        assertEquals("粤A12345", ((EditText) row(2).findViewById(R.id.etAttr)).getText().toString());
        assertEquals("2024-3-5", text(row(3), R.id.tvAttr));
        // Two grid cells: the saved photo plus the extra cell, as on the new form.
        assertEquals(2, ((GridView) main.findViewById(R.id.mGridView)).getAdapter().getCount());
        List<String> shown = Screen.texts(main);
        assertTrue(shown.containsAll(Arrays.asList("原始视频", "车辆外观", "证件资料")));

        type(row(2), "粤B99999");
        save(BusinessSavedFragment.class);
        assertEquals("粤B99999", stored(id, "plateNo"));
        // Re-saving updates the same draft rather than adding one: nine attributes, one per config
        // row, and still a single draft and photo.
        assertEquals(9, TransactionAttributeRepository.getByTransactionId(id).size());
        assertEquals(1, TransactionRepository.getByUserNameAndStatus("u5", 0).size());
        assertEquals(1, PhotoRepository.getByTransactionId(id).size());

        // a draft kept from before the config had its end date is opened and saved: the draft above keeps its rows
        List<AttributeBean> attrs = YHSLApplication.getInstance().mBasicConfigBean.getProductList().get(0).getAttributes();
        AttributeBean endDate = attrs.remove(4);
        TransactionBean older = Drafts.saveDraft(2, 0);
        attrs.add(4, endDate);
        click(main.findViewById(R.id.tvTabMine));
        click(main.findViewById(R.id.swipe_target), older.getThem());
        save(BusinessSavedFragment.class);
        // Saving the older draft gives it the full nine rows and leaves the first draft's nine
        // untouched.
        assertEquals(9, TransactionAttributeRepository.getByTransactionId(id).size());
        assertEquals(9, TransactionAttributeRepository.getByTransactionId(older.getId()).size());

        // a new form saved twice after the modify (an upload refused on mobile data, then a save) leaves the
        // draft's rows alone and keeps one set of its own
        openForm();
        scanQr(0, "TB-2024-0009");
        scanCard(1, front());
        type(row(2), "粤C00001");
        click(row(3).findViewById(R.id.tvAttr));
        picker(dialog()).updateDate(2024, 4, 1);
        recordVideo();
        clipVideos();
        // The upload is refused with a toast ending in the task-failed text. The save that follows
        // must still write one clean set of rows.
        click(main.findViewById(R.id.mBtnConfirmUpload));
        assertTrue(Session.await(new Callable<Boolean>() {
            public Boolean call() {
                return toast() != null && toast().endsWith(main.getString(R.string.tips_create_upload_task_failed));
            }
        }, 10));
        save(BusinessSavedFragment.class);
        // The modified draft keeps its four OCR fields and its plate, while the new draft has its
        // own id, plate, nine attributes and four OCR fields.
        assertEquals(4, OcrAttrRepository.getByTransactionId(id).size());
        assertEquals("粤B99999", stored(id, "plateNo"));
        long newId = TransactionRepository.getByUserNameAndStatus("u5", 0).get(0).getId();
        assertTrue(newId != id);
        assertEquals("粤C00001", stored(newId, "plateNo"));
        assertEquals(9, TransactionAttributeRepository.getByTransactionId(newId).size());
        assertEquals(4, OcrAttrRepository.getByTransactionId(newId).size());

        TransactionBean queued = TransactionRepository.getById(id);
        // State 1 moves the draft to the Uploading tab, where opening it shows
        // BusinessViewerFragment.
        queued.setState(1);
        TransactionRepository.insertOrUpdate(queued);
        click(main.findViewById(R.id.tvTabMine));
        click(main.findViewById(R.id.rbTabUploading));
        click(main.findViewById(R.id.swipe_target), queued.getThem());
        assertTrue(current() instanceof BusinessViewerFragment);
        shown = Screen.texts(main);
        assertTrue(shown.containsAll(Arrays.asList("TB-2024-0001", "粤B99999", "原始视频")));
        // The viewer is read-only: there is no save label and no picture button, and the grid
        // holds only the one photo, without the extra cell.
        assertFalse(shown.contains(main.getString(R.string.label_save)));
        assertEquals(View.GONE, main.findViewById(R.id.btnPickPicture).getVisibility());
        assertEquals(1, ((GridView) main.findViewById(R.id.mGridView)).getAdapter().getCount());
    }
}
