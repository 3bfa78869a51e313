/*
 * Covers the actions on a draft's row in the Mine list: upload, continuing a failed upload, full
 * back, delete and export. Each test seeds a draft with Drafts.saveDraft and clicks buttons in the
 * first row. It then checks that row's state text, the local repositories, the files on disk and,
 * for uploads, what the StubServer recorded. setUp starts the server on port 8360 over a temp data
 * folder, signs in, sets Wi-Fi and gets the activity from Drafts; tearDown closes Drafts and stops
 * the server.
 */
package com.elvibex.vcs.jobs;

import android.app.Dialog;
import android.view.View;

import com.elvibex.vcs.MainActivity;
import com.elvibex.vcs.R;
import com.elvibex.vcs.bean.PhotoBean;
import com.elvibex.vcs.bean.TransactionBean;
import com.elvibex.vcs.bean.VideoBean;
import com.elvibex.vcs.db.OcrAttrRepository;
import com.elvibex.vcs.db.PhotoRepository;
import com.elvibex.vcs.db.TransactionAttributeRepository;
import com.elvibex.vcs.db.TransactionRepository;
import com.elvibex.vcs.db.VideoRepository;
import com.elvibex.vcs.host.Session;
import com.elvibex.vcs.utils.VideoUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** J26 upload / continue / full back from the list, J24 delete a draft, J25 export a draft as an encrypted zip. */
@RunWith(RobolectricTestRunner.class)
public class DraftActionsTest {

    /**
     * Kept so a restarted server on the same port serves the same stored data after the test stops
     * it.
     */
    private File data;
    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Session.checkActivities();
        data = Files.createTempDirectory("stub-data").toFile();
        server = StubServer.start(8360, data);
        Session.signIn(server, "emp8", "secret8");
        Drafts.wifi();
        main = Drafts.main();
    }

    @After
    public void tearDown() {
        Drafts.close();
        server.stop();
    }

    /**
     * Looks up a view by id in the first row of the current tab's list.
     */
    private View row(int id) {
        return Drafts.rows(main, true).get(0).findViewById(id);
    }

    private String state() {
        return Drafts.text(Drafts.rows(main, true).get(0), R.id.tvState);
    }

    @Test
    public void listUploadContinuesAFailedOneAndFullBackReturnsAWaitingOne() throws Exception {
        TransactionBean t = Drafts.saveDraft(2, 1);
        row(R.id.btnUpload).performClick();
        Drafts.awaitUploadStarted();
        assertEquals(main.getString(R.string.tips_create_upload_task_success), Drafts.toast());
        assertTrue(Drafts.rows(main, false).isEmpty());
        server.stop(); // the file server can't be reached: the upload fails
        Drafts.runStartedService(null);
        main.findViewById(R.id.rbTabUploading).performClick();
        // The parenthesised part of the state text is stripped before comparing it with the failed
        // label.
        assertEquals(main.getString(R.string.label_state_upload_fail), state().replaceAll("\\(.*\\)", ""));
        assertEquals(main.getString(R.string.btn_continue_upload), Drafts.text(row(R.id.btnUpload), R.id.btnUpload));

        // A server restarted over the same data lets the continued upload finish: the server marks
        // the transaction COMMITTED and the local state becomes 2.
        server = StubServer.start(8360, data);
        row(R.id.btnUpload).performClick();
        Drafts.awaitUploadStarted();
        Drafts.runStartedService(null);
        assertEquals("COMMITTED", server.transaction(t.getTransactionId()).get("state").getAsString());
        assertEquals(2, (int) TransactionRepository.getById(t.getId()).getState());

        TransactionBean waiting = Drafts.saveDraft(2, 0);
        main.findViewById(R.id.rbTabNotUploaded).performClick();
        row(R.id.btnUpload).performClick();
        Drafts.awaitUploadStarted();
        main.findViewById(R.id.rbTabUploading).performClick();
        assertEquals(main.getString(R.string.label_state_upload_wait), state());
        // Full back on a waiting upload toasts, empties the Uploading tab and returns the draft to
        // state 0. The queued service run then sends no requests.
        row(R.id.btnFullBack).performClick();
        assertEquals(main.getString(R.string.string_fullback_msg), Drafts.toast());
        assertTrue(Drafts.rows(main, false).isEmpty());
        int before = server.requests().size();
        Drafts.runStartedService(null); // the queued run finds a draft again and sends nothing
        assertEquals(before, server.requests().size());
        main.findViewById(R.id.rbTabNotUploaded).performClick();
        assertEquals(waiting.getThem(), Drafts.text(Drafts.rows(main, true).get(0), R.id.tvTitle));
        assertEquals(0, (int) TransactionRepository.getById(waiting.getId()).getState());
    }

    /**
     * Collects the transaction's video paths, then its photo paths.
     */
    private List<String> files(long id) {
        List<String> files = new ArrayList<>();
        for (VideoBean v : VideoRepository.getByTransactionId(id)) {
            files.add(v.getVideoPath());
        }
        for (PhotoBean p : PhotoRepository.getByTransactionId(id)) {
            files.add(p.getPhotoPath());
        }
        return files;
    }

    @Test
    public void deleteAConfirmedDraftRemovesItsRowFilesAndRows() throws Exception {
        TransactionBean t = Drafts.saveDraft(2, 2);
        List<String> files = files(t.getId());
        // Cancelling the confirm dialog keeps the row. Confirming removes the row, every media
        // file and the records in all five repositories.
        row(R.id.btnDelete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnNegative).performClick();
        assertEquals(1, Drafts.rows(main, true).size());

        row(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertTrue(Drafts.rows(main, false).isEmpty());
        assertTrue(Drafts.rows(main, true).isEmpty());
        for (String f : files) {
            assertFalse(f, new File(f).exists());
        }
        assertNull(TransactionRepository.getById(t.getId()));
        assertTrue(VideoRepository.getByTransactionId(t.getId()).isEmpty());
        assertTrue(PhotoRepository.getByTransactionId(t.getId()).isEmpty());
        assertTrue(TransactionAttributeRepository.getByTransactionId(t.getId()).isEmpty());
        assertTrue(OcrAttrRepository.getByTransactionId(t.getId()).isEmpty());
    }

    @Test
    public void exportMakesAZipOpenedWithTheOrganisationKeyAndHidesTheDraft() throws Exception {
        final TransactionBean t = Drafts.saveDraft(2, 1);
        // Maps each media file name to its MD5 before export, so extracted files can be matched
        // byte for byte.
        Map<String, String> md5s = new HashMap<>();
        for (String f : files(t.getId())) {
            md5s.put(new File(f).getName(), Drafts.md5(f));
        }
        row(R.id.btnExport).performClick();
        final File dir = new File(VideoUtils.getSDPath() + "/" + main.getPackageName() + "/zip");
        assertTrue(Session.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TransactionRepository.getById(t.getId()).getVisibility() == 0;
            }
        }, 30));
        // Exactly one zip appears, named with the draft title and an underscore, and the toast
        // ends with its name.
        File[] zips = dir.listFiles();
        assertEquals(1, zips.length);
        assertTrue(Drafts.toast(), Drafts.toast().endsWith(zips[0].getName()));
        assertTrue(zips[0].getName().startsWith(t.getThem() + "_"));

        ZipFile zip = new ZipFile(zips[0]);
        assertTrue(zip.isEncrypted());
        File out = Files.createTempDirectory("unzipped").toFile();
        try {
            // A wrong password must throw ZipException when extracting; the zip is then reopened
            // before the correct password is set.
            zip.setPassword("wrong");
            zip.extractAll(out.getPath());
            fail("opened without the organisation key");
        } catch (ZipException expected) {
        }
        zip = new ZipFile(zips[0]);
        // The password is the MD5 of the organisation key bytes in UTF-8.
        zip.setPassword(Drafts.md5("org-zj-001".getBytes("UTF-8")));
        zip.extractAll(out.getPath());
        List<String> names = new ArrayList<>(Arrays.asList(out.list()));
        // Apart from transaction.txt, the zip holds exactly the media files with unchanged MD5s.
        // The JSON's id equals the transaction id, and it has one record per file.
        assertTrue(names.remove("transaction.txt"));
        assertEquals(md5s.keySet(), new java.util.HashSet<>(names));
        for (String name : names) {
            assertEquals(md5s.get(name), Drafts.md5(new File(out, name).getPath()));
        }
        JsonObject json = new JsonParser().parse(new String(Files.readAllBytes(new File(out, "transaction.txt").toPath()), "UTF-8"))
                .getAsJsonObject();
        assertEquals(t.getTransactionId(), json.get("id").getAsString());
        assertEquals(md5s.size(), json.getAsJsonArray("records").size());

        // After export the draft is hidden from both lists and has no media records left.
        assertTrue(Drafts.rows(main, false).isEmpty());
        assertTrue(Drafts.rows(main, true).isEmpty());
        assertTrue(files(t.getId()).isEmpty());
    }
}
