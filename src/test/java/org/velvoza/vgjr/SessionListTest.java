/*
 * Tests of ListActivity run against the RepairService instance held in AppTestBase. Each test
 * seeds clients and sessions on that service, stores a client id in the settings provider,
 * launches the list and then reads toolbar texts, rows, dialogs and toasts. Any check that follows
 * a server round trip first calls settle, which runs the main looper until the service's command
 * log stops growing. The service is static and shared by every test, so each test makes its own
 * clients with addClient, and tests that change its global flags set them back in a finally block.
 */
package org.velvoza.vgjr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.RepairService;

public class SessionListTest extends AppTestBase {

    /**
     * Storing the id before launch makes ListActivity start from that client rather than from an
     * empty setting.
     */
    ActivityController<ListActivity> launchAs(String cid) throws Exception {
        store("id", cid);
        return launch();
    }

    /**
     * Creates the session with the app's own command, then writes the state field straight onto
     * the server object, so a test can place a session in any state without uploading anything.
     */
    static String newSession(String cid, int state) throws Exception {
        String guid = send("MOB_NEWSESSION", cid, null).getString("guid");
        service.session(guid).state = state;
        return guid;
    }

    /**
     * The button is one of the DialogInterface.BUTTON_* constants; the cast holds only while the
     * latest dialog is a support-library AlertDialog.
     */
    static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
    }

    @Test
    public void firstStartFetchesAndStoresAFreeTrialId() throws Exception {
        // No id is stored, so this launch has to obtain a free trial client and store its id.
        ActivityController<ListActivity> controller = launch();
        String id = setting("id");
        assertTrue(Util.IsValidID(id));
        assertEquals("Free trial", text(controller.get(), R.id.toolbar_title));
        // service.commands also holds the commands of earlier tests, so the last occurrences are
        // compared: the newest id check has to follow the newest trial request.
        assertTrue(service.commands.lastIndexOf("MOB_CHECK_CLIENT_ID") > service.commands.lastIndexOf("MOB_GET_FREE_TRIAL"));

        // Credits changed on the server appear only after recreate and settle repeat the requests,
        // and the title then ends with the count in brackets, e.g. "Free trial [3]".
        service.client(id).credits = 3;
        controller.recreate();
        settle();
        assertEquals("Free trial [3]", text(controller.get(), R.id.toolbar_title));
    }

    @Test
    public void maintenanceAndOutdatedVersionAreShownAndNothingIsFetched() throws Exception {
        // maintenance and lowestVersion live on the shared service, so finally restores them even
        // when an assertion fails.
        try {
            service.maintenance = true;
            launch();
            assertEquals(app.getString(R.string.msg_public_maintenance), ShadowToast.getTextOfLatestToast());
            service.maintenance = false;
            // With the lowest accepted version raised, the server reports the app as outdated and
            // the matching toast is shown.
            service.lowestVersion = "A1.8.0";
            launch();
            assertEquals(app.getString(R.string.msg_public_version_outdated), ShadowToast.getTextOfLatestToast());
            // Neither refused start stored an id, so no client id was fetched while the server
            // refused the app.
            assertNull(setting("id"));
        } finally {
            service.maintenance = false;
            service.lowestVersion = "A1.7.0";
        }
    }

    @Test
    public void loginTakesOnlyKnownFourteenCharacterIds() throws Exception {
        // One trial client and one bought client with 20 credits, both known to the server.
        String trial = send("MOB_GET_FREE_TRIAL", null, null).getString("cid");
        String bought = service.addClient(20, "buyer@mail.example");
        ActivityController<ListActivity> controller = launchAs(trial);

        controller.get().findViewById(R.id.toolbar).performClick();
        EditText input = (EditText) dialog().findViewById(R.id.textLogin);
        // A too-short id is rejected before any request is sent, so its toast can be checked
        // without settle.
        input.setText("SHORT");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.msg_login_id_is_invalid), ShadowToast.getTextOfLatestToast());
        // Fourteen characters pass the local check, but the server does not know this id, so the
        // login fails and the stored trial id stays.
        input.setText("ZZZZZZZZZZZZZZ");
        press(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(app.getString(R.string.msg_login_id_could_not_be_verified), ShadowToast.getTextOfLatestToast());
        assertEquals(trial, setting("id"));

        // The same login dialog also opens from the options menu.
        shadowOf(controller.get()).clickMenuItem(R.id.dialog_login_item);
        ((EditText) dialog().findViewById(R.id.textLogin)).setText(bought);
        press(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(bought, setting("id"));
        // A bought client's title shows the account name given to addClient, followed by its
        // credits.
        assertEquals("buyer@mail.example [20]", text(controller.get(), R.id.toolbar_title));
    }

    @Test
    public void storedIdIsReplacedOnlyWhenRejectedAndFollowsAMerge() throws Exception {
        String kept = service.addClient(0, null);
        try {
            // With the id check failing, the id cannot be verified either way, and it must be kept
            // rather than replaced.
            service.failing.add("MOB_CHECK_CLIENT_ID");
            launchAs(kept);
            assertEquals(kept, setting("id"));
        } finally {
            service.failing.clear();
        }
        String host = service.addClient(5, null);
        // After a merge, launching with the old id stores the id it was merged into and shows that
        // client's credits.
        service.merge(kept, host);
        ActivityController<ListActivity> controller = launchAs(kept);
        assertEquals(host, setting("id"));
        assertEquals(host + " [5]", text(controller.get(), R.id.toolbar_title));

        // An id the server does not know is replaced by a fresh valid id.
        launchAs("UNKNOWN0000000");
        assertTrue(Util.IsValidID(setting("id")));
        assertNotEquals("UNKNOWN0000000", setting("id"));
    }

    @Test
    public void sessionListShowsAddedChangedAndRemovedSessions() throws Exception {
        String cid = service.addClient(0, null);
        String empty = newSession(cid, RepairService.EMPTY);
        String finished = newSession(cid, RepairService.FINISHED);
        // Two downloads on the finished session give two child views in its row's download list.
        service.session(finished).downloads = 2;
        ListActivity list = launchAs(cid).get();

        View first = row(list, R.id.listSessions, 0);
        assertEquals(app.getString(R.string.sessionstate_empty), text(first, R.id.state_text));
        assertEquals(View.GONE, first.findViewById(R.id.state_progress).getVisibility());
        View second = row(list, R.id.listSessions, 1);
        assertEquals(app.getString(R.string.sessionstate_finished_sub), text(second, R.id.state_sub_text));
        LinearLayout downloads = (LinearLayout) second.findViewById(R.id.listDownloads);
        assertEquals(2, downloads.getChildCount());
        // Tapping the second download (index 1) opens a URL ending in i=2, so download numbers in
        // the URL start at one.
        downloads.getChildAt(1).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("cmd=MOB_GETDOWNLOAD&guid=" + finished + "&i=2"));

        // The session is changed and deleted on the server only; updateList plus settle are what
        // bring the rows up to date.
        service.session(empty).state = RepairService.LOAD;
        send("MOB_DELETESESSION", null, finished);
        list.updateList();
        settle();
        first = row(list, R.id.listSessions, 0);
        assertEquals(app.getString(R.string.sessionstate_load), text(first, R.id.state_text));
        assertEquals(View.VISIBLE, first.findViewById(R.id.state_progress).getVisibility());
        // A session in the LOAD state shows its progress bar, which stays at zero because nothing
        // has been uploaded.
        assertEquals(0, ((ProgressBar) first.findViewById(R.id.state_progress)).getProgress());
        assertNull(row(list, R.id.listSessions, 1));
    }

    @Test
    public void newSessionOpensTheUploadScreen() throws Exception {
        String cid = service.addClient(0, null);
        ListActivity list = launchAs(cid).get();
        // The button creates a session on the server first and then opens the upload screen with
        // that session's guid.
        list.findViewById(R.id.fab).performClick();
        settle();
        Intent upload = shadowOf(app).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("org.velvoza.vgjr.DISPLAYUPLOAD", upload.getAction());
        assertNotNull(service.session(upload.getStringExtra("guid")));
    }

    @Test
    public void rowTapDoesWhatTheActionMaskAllows() throws Exception {
        String cid = service.addClient(0, null);
        String view = newSession(cid, RepairService.FINISHED);
        String edit = newSession(cid, RepairService.EMPTY);
        newSession(cid, RepairService.WAIT);
        String clone = newSession(cid, RepairService.INVALIDPATTERN);
        ListActivity list = launchAs(cid).get();

        row(list, R.id.listSessions, 0).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(view, intent.getStringExtra("guid"));
        row(list, R.id.listSessions, 1).performClick();
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(edit, intent.getStringExtra("guid"));

        // A tap on the WAIT row sends no intent; it leads to a purchase request on the billing
        // service bound in AppTestBase, and the recorded request ends with the client id.
        row(list, R.id.listSessions, 2).performClick();
        settle();
        assertEquals("credits_10|l-en-i-" + cid, billing.buyRequests.get(0));

        // The INVALIDPATTERN row is cloned: a new session with a different guid opens in the
        // upload screen.
        row(list, R.id.listSessions, 3).performClick();
        settle();
        // Intents started without a component are skipped until the one that names an activity.
        intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), intent.getComponent().getClassName());
        String copy = intent.getStringExtra("guid");
        assertNotEquals(clone, copy);
        assertNotNull(service.session(copy));
    }

    @Test
    public void longPressDeletesAfterConfirmation() throws Exception {
        String cid = service.addClient(0, null);
        String guid = newSession(cid, RepairService.EMPTY);
        ListActivity list = launchAs(cid).get();

        row(list, R.id.listSessions, 0).performLongClick();
        // The negative button cancels, so the session has to stay on the server.
        press(DialogInterface.BUTTON_NEGATIVE);
        settle();
        assertNotNull(service.session(guid));

        row(list, R.id.listSessions, 0).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The delete request may finish after the click returns, so the server is polled until the
        // session is gone, then settle lets the list refresh.
        waitFor(() -> service.session(guid) == null);
        settle();
        assertNull(row(list, R.id.listSessions, 0));
    }

    @Test
    public void errorsAreStoredThenSentAndCleared() throws Exception {
        ListActivity list = launchAs(service.addClient(0, null)).get();
        // The error is first written to the "error" setting; once it has been sent, the setting is
        // cleared and the server's newest log entry starts with "error: " and holds the message.
        list.Error("upload broke", null, false);
        waitFor(() -> setting("error") == null);
        String last = service.logs.get(service.logs.size() - 1);
        assertTrue(last.startsWith("error: ") && last.contains("upload broke"));
    }
}
