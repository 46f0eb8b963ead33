/*
 * Tests of UploadActivity and UploadService run against RepairService. Files are written to the
 * external storage directory and either registered on the server directly, in the same form
 * UploadActivity uses, or chosen through the real FilePickerActivity, which pick drives row by
 * row. Each screen is opened with the DISPLAYUPLOAD intent and a session guid, and the checks read
 * both the screen and the server's session. The last test takes the service intent that the start
 * button sent, runs UploadService on it and compares the bytes and images the server received with
 * the files written.
 */
package org.velvoza.vgjr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.RepairService;

public class UploadTest extends AppTestBase {

    /**
     * The BufferedImage is never drawn on, so the JPEG holds an all-black picture; only its width
     * and height matter to the server's image checks.
     */
    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * Joins the parts in order, so a single file can hold several JPEGs, or one JPEG with other
     * bytes before and after it.
     */
    static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    /**
     * mkdirs covers an external storage directory that does not exist yet; an existing file with
     * the same name is overwritten.
     */
    static File file(String name, byte[] content) throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
        return file;
    }

    /**
     * NO_WRAP over UTF-8 bytes is the encoding UploadService reverses when it reads the path under
     * "cd".
     */
    static String base64(String text) throws Exception {
        return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
    }

    /** Registers a file on the stand-in as UploadActivity does. */
    static void register(String guid, File file, FileType type) throws Exception {
        // cd and nm carry the path and the name in Base64, tp the FileType ordinal, and ct the
        // length in bytes.
        JSONObject entry = new JSONObject().put("cd", base64(file.getPath())).put("nm", base64(file.getName()))
                .put("tp", type.ordinal()).put("ct", file.length()).put("sz", 1);
        // MOB_ADDFILES goes straight to service.answer with no client id, skipping the app
        // entirely.
        service.answer(new JSONObject().put("cmd", "MOB_ADDFILES").put("guid", guid).put("files", new JSONArray().put(entry)), null);
    }

    String sessionOf(String cid) throws Exception {
        // The id is stored so that the activity opened later runs as the same client that owns the
        // new session.
        store("id", cid);
        return send("MOB_NEWSESSION", cid, null).getString("guid");
    }

    /**
     * The intent matches the one ListActivity sends, an action plus a guid extra; settle waits for
     * the screen's requests to be answered.
     */
    static ActivityController<UploadActivity> open(String guid) throws Exception {
        ActivityController<UploadActivity> controller = Robolectric.buildActivity(UploadActivity.class,
                new Intent(UploadActivity.INTENT_DISPLAYUPLOAD).putExtra("guid", guid)).setup();
        settle();
        return controller;
    }

    /**
     * Walks the whole view tree and adds the parent of every text1 TextView that shows exactly
     * this name; when several rows match, pick uses the first.
     */
    static void collect(View view, String name, List<View> rows) {
        if (view instanceof TextView && view.getId() == android.R.id.text1 && name.equals(((TextView) view).getText().toString()))
            rows.add((View) view.getParent());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), name, rows);
    }

    /** Runs the file picker that the activity started, checks the named files and presses OK. */
    static void pick(Activity activity, String... names) throws Exception {
        // The picker is built from the very intent the activity asked for, so extras such as the
        // multiple-selection flag take effect in it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, request.intent).setup().get();
        for (String name : names) {
            List<View> rows = new java.util.ArrayList<>();
            // The picker fills its list after it starts, so layout is repeated on each poll until
            // a row with the name has been created.
            waitFor(() -> {
                layout(picker.getWindow().getDecorView());
                collect(picker.getWindow().getDecorView(), name, rows);
                return !rows.isEmpty();
            });
            rows.get(0).findViewById(com.nononsenseapps.filepicker.R.id.checkbox).performClick();
        }
        picker.findViewById(com.nononsenseapps.filepicker.R.id.nnf_button_ok).performClick();
        // The picker's result code and data are delivered back to the activity as the answer to
        // its request; settle then waits for the registration requests.
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    static List<String> listedNames(UploadActivity upload) {
        List<String> names = new java.util.ArrayList<>();
        // Reads the adapter's own list instead of the views, so rows that are not laid out still
        // count, in the adapter's order.
        for (FileListItem item : ((FilelistAdapter) ((RecyclerView) upload.findViewById(R.id.upload_list)).getAdapter()).files)
            names.add(item.FileNameDecoded);
        return names;
    }

    /**
     * A down event and an up event 50 ms apart at one point go through the view's touch handling,
     * which reaches areas that have no child view to click.
     */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void openingShowsFilesPatternAndStartButton() throws Exception {
        String guid = sessionOf(service.addClient(0, null));
        register(guid, file("damaged one.jpg", new byte[]{1, 2}), FileType.FILE);
        UploadActivity upload = open(guid).get();
        assertEquals(java.util.Arrays.asList("damaged one.jpg"), listedNames(upload));
        // With damaged files but no pattern, the start button stays hidden.
        assertEquals(View.GONE, upload.findViewById(R.id.buttonStart).getVisibility());

        register(guid, file("pattern.jpg", new byte[]{3}), FileType.PATTERN);
        // The screen is reopened so that it loads the newly registered pattern from the server.
        upload = open(guid).get();
        View pattern = upload.findViewById(R.id.patternFrame).findViewById(R.id.fileEntry);
        assertEquals(View.VISIBLE, pattern.getVisibility());
        assertEquals("pattern.jpg", text(pattern, R.id.fileName));
        assertEquals(View.GONE, upload.findViewById(R.id.textLabelUploadPattern).getVisibility());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.buttonStart).getVisibility());
    }

    @Test
    public void invalidOrUnknownSessionClosesTheScreen() throws Exception {
        store("id", service.addClient(0, null));
        // A guid that is not well formed closes the screen; an unknown one in the right form
        // closes it with a toast.
        assertTrue(open("not-a-guid").get().isFinishing());
        UploadActivity unknown = open("01234567-89ab-cdef-0123-456789abcdef").get();
        assertTrue(unknown.isFinishing());
        assertEquals(app.getString(R.string.msg_upload_existing_session_cannot_be_opend), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedFilesAreRegisteredListedAndReplaced() throws Exception {
        String guid = sessionOf(service.addClient(0, null));
        file("a.jpg", new byte[]{1});
        file("b.jpg", new byte[]{2, 2});
        file("empty.jpg", new byte[0]);
        // setLength to Integer.MAX_VALUE makes a file too large to take without writing its bytes.
        java.io.RandomAccessFile huge = new java.io.RandomAccessFile(file("huge.jpg", new byte[0]), "rw");
        huge.setLength(Integer.MAX_VALUE);
        huge.close();
        UploadActivity upload = open(guid).get();
        RecyclerView list = (RecyclerView) upload.findViewById(R.id.upload_list);
        layout(upload.getWindow().getDecorView());
        // Tapping near the bottom of the empty list opens the picker with multiple selection
        // allowed.
        tap(list, 10, list.getHeight() - 10);
        assertTrue(shadowOf(upload).peekNextStartedActivityForResult().intent.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false));
        pick(upload, "a.jpg", "b.jpg", "empty.jpg", "huge.jpg");
        // The empty file and the oversized file are each refused with their own toast, so only
        // a.jpg and b.jpg are listed and registered.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_upload_empty_files_found)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_upload_oversize_files_found)));
        List<String> names = listedNames(upload);
        java.util.Collections.sort(names);
        assertEquals(java.util.Arrays.asList("a.jpg", "b.jpg"), names);
        assertEquals(2, service.session(guid).files.size());

        layout(upload.getWindow().getDecorView());
        // Clicking a listed row opens the picker to replace that file; the list and the server
        // both stay at two files, and the replacement is listed second.
        list.getChildAt(0).performClick();
        pick(upload, "a.jpg");
        assertEquals(2, listedNames(upload).size());
        assertEquals("a.jpg", listedNames(upload).get(1));
        assertEquals(2, service.session(guid).files.size());
    }

    @Test
    public void patternIsChosenReplacedAndRemovedWithTheStartButtonFollowing() throws Exception {
        String guid = sessionOf(service.addClient(0, null));
        register(guid, file("damaged.jpg", new byte[]{1}), FileType.FILE);
        file("first.jpg", new byte[]{2});
        file("second.jpg", new byte[]{3});
        UploadActivity upload = open(guid).get();
        View frame = upload.findViewById(R.id.patternFrame);

        frame.performClick();
        // The pattern picker allows only one file; picking again replaces the pattern, so the
        // server holds the damaged file and one pattern.
        assertTrue(!shadowOf(upload).peekNextStartedActivityForResult().intent.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, true));
        pick(upload, "first.jpg");
        frame.performClick();
        pick(upload, "second.jpg");
        assertEquals("second.jpg", text(frame, R.id.fileName));
        assertEquals(2, service.session(guid).files.size());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.buttonStart).getVisibility());

        frame.findViewById(R.id.deleteImage).performClick();
        settle();
        // Removing the pattern brings back its label and hides the start button, because starting
        // needs a pattern.
        assertEquals(View.VISIBLE, upload.findViewById(R.id.textLabelUploadPattern).getVisibility());
        assertEquals(View.GONE, upload.findViewById(R.id.buttonStart).getVisibility());

        RecyclerView list = (RecyclerView) upload.findViewById(R.id.upload_list);
        layout(upload.getWindow().getDecorView());
        // Deleting the last damaged file empties both the list and the server session.
        list.getChildAt(0).findViewById(R.id.deleteImage).performClick();
        settle();
        assertTrue(listedNames(upload).isEmpty());
        assertTrue(service.session(guid).files.isEmpty());
    }

    @Test
    public void trialOverItsLimitCannotStart() throws Exception {
        String cid = send("MOB_GET_FREE_TRIAL", null, null).getString("cid");
        String started = sessionOf(cid);
        // One session of this trial client is already loading, so starting a second one goes over
        // the trial's limit.
        service.session(started).state = RepairService.LOAD;
        String guid = sessionOf(cid);
        register(guid, file("p.jpg", new byte[]{1}), FileType.PATTERN);
        register(guid, file("d.jpg", new byte[]{2}), FileType.FILE);
        UploadActivity upload = open(guid).get();
        upload.findViewById(R.id.buttonStart).performClick();
        settle();
        assertEquals(app.getString(R.string.msg_trial_limit), ShadowToast.getTextOfLatestToast());
        // A refused start leaves the screen open and the session in INIT.
        assertTrue(!upload.isFinishing());
        assertEquals(RepairService.INIT, service.session(guid).state);
    }

    @Test
    public void startedSessionIsUploadedInTheBackgroundAndProcessed() throws Exception {
        String cid = service.addClient(0, null);
        String guid = sessionOf(cid);
        byte[] pattern = jpeg(40, 30);
        // The JPEG in this file has three bytes before it and two after it; the other damaged file
        // holds two JPEGs back to back.
        byte[] one = concat(new byte[]{9, 9, 9}, jpeg(64, 48), new byte[]{7, 7});
        byte[] two = concat(jpeg(32, 16), jpeg(16, 32));
        File patternFile = file("pattern.jpg", pattern);
        File oneFile = file("one.bin", one);
        File twoFile = file("two.bin", two);
        register(guid, patternFile, FileType.PATTERN);
        register(guid, oneFile, FileType.FILE);
        register(guid, twoFile, FileType.FILE);
        UploadActivity upload = open(guid).get();
        upload.findViewById(R.id.buttonStart).performClick();
        settle();
        // Starting closes the screen and moves the session to LOAD; the files themselves are sent
        // by UploadService.
        assertTrue(upload.isFinishing());
        assertEquals(RepairService.LOAD, service.session(guid).state);

        // the second damaged file is missing for now: the upload stops after the files before it
        File away = new File(twoFile.getPath() + ".away");
        // With the second damaged file renamed away, readFile fails for it, so uploadAll ends
        // after the pattern and the first damaged file and the service stops itself.
        twoFile.renameTo(away);
        Intent started = shadowOf(app).getNextStartedService();
        while (started.getComponent() == null) started = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
        // The service is built and started by hand; its upload thread is a real thread, so the
        // test polls until stopSelf has been called.
        UploadService uploader = Robolectric.buildService(UploadService.class, started).create().get();
        uploader.onStartCommand(started, 0, 1);
        waitFor(() -> shadowOf(uploader).isStoppedBySelf());
        ListActivity list = launch().get();
        // The 10000L makes the product long before the division; the result is in hundredths of a
        // percent, and dividing it by 100 gives the percentage shown.
        int progress = (int) ((pattern.length + one.length) * 10000L / (pattern.length + one.length + two.length));
        assertEquals(progress / 100, ((android.widget.ProgressBar) row(list, R.id.listSessions, 0).findViewById(R.id.state_progress)).getProgress());

        away.renameTo(twoFile);
        // finish reset running, so a second start runs again, and the server then offers only the
        // file it has not received.
        uploader.onStartCommand(started, 0, 2);
        waitFor(() -> service.session(guid).state == RepairService.FINISHED);
        List<RepairService.FileEntry> files = service.session(guid).files;
        // Each file has to arrive byte for byte, the extra bytes around the JPEG included.
        assertArrayEquals(pattern, files.get(0).received);
        assertArrayEquals(one, files.get(1).received);
        assertArrayEquals(two, files.get(2).received);
        List<RepairService.Image> images = service.session(guid).images();
        // The server finds three images, in order the JPEG inside the first damaged file and then
        // the two inside the second, and it groups the second file's two images together.
        assertEquals(3, images.size());
        assertEquals(64, images.get(0).width);
        assertEquals(48, images.get(0).height);
        assertEquals(16, images.get(2).width);
        assertEquals(2, service.session(guid).groups.get(1).size());

        list.updateList();
        settle();
        View row = row(list, R.id.listSessions, 0);
        assertEquals(app.getString(R.string.sessionstate_finished), text(row, R.id.state_text));
        // Tapping a finished row opens ViewActivity for its guid, and nothing is started after it.
        row.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        while (view.getComponent() == null || !view.getComponent().getClassName().equals(ViewActivity.class.getName()))
            view = shadowOf(app).getNextStartedActivity();
        assertEquals(guid, view.getStringExtra("guid"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
