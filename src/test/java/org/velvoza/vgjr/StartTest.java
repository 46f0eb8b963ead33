/*
 * Tests of what happens when the app starts: the launcher intent and its first request, starting
 * without a network, the settings provider, a Connector that cannot reach the settings, and the
 * menu's links and about dialog before and after a client id exists.
 */
package org.velvoza.vgjr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test
    public void launcherStartsTheSessionListAndItsFirstRequest() throws Exception {
        // The command count before launch marks where this test's own commands begin in the shared
        // log.
        int before = service.commands.size();
        ListActivity list = launch().get();
        assertEquals("Sessions", text(list, R.id.toolbar_action));
        assertEquals("VGRS_GETSTATE", service.commands.get(before));
    }

    @Test
    public void startWithoutNetworkSaysSoAndChecksAgainOnResume() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the start only shows a toast; putting the network back and
        // pausing then resuming the activity runs the requests again, and they store an id.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<ListActivity> controller = launch();
        assertEquals(app.getString(R.string.msg_public_network_not_connected), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        controller.pause().resume();
        settle();
        assertNotNull(setting("id"));
    }

    @Test
    public void settingsProviderKeepsIdAndErrorOnly() {
        // The provider keeps the keys "id" and "error" only; any other key is dropped, its query
        // returns no rows, and storing null clears a key.
        store("id", "ABCDEFGHIJ1234");
        store("error", "first");
        store("other", "x");
        assertEquals("ABCDEFGHIJ1234", setting("id"));
        assertEquals("first", setting("error"));
        Cursor other = app.getContentResolver().query(SETTINGS, null, "other", null, null);
        assertEquals(0, other.getCount());
        store("error", null);
        assertNull(setting("error"));
    }

    @Test
    public void unreachableSettingsAreLoggedWithoutLooping() {
        // Without a context the settings cannot be reached: GetSetting has to return an empty
        // string, and SetSetting has to return without throwing.
        Connector connector = new Connector(null, "T", null);
        assertEquals("", connector.GetSetting("id"));
        connector.SetSetting("id", "ABCDEFGHIJ1234");
    }

    @Test
    public void menuShowsAccountAndOpensLinksWithLanguageAndId() throws Exception {
        // The activity is built without settle, so no id has arrived yet: the about dialog shows
        // dashes and the price-list link carries only language and page.
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        ListActivity list = controller.get();
        shadowOf(list).clickMenuItem(R.id.dialog_help_item);
        assertEquals("---", ((TextView) dialog().findViewById(R.id.textAboutAccount)).getText().toString());
        shadowOf(list).clickMenuItem(R.id.dialog_pricelist_item);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.vendor-site.example/?ln=en&st=order", browser.getDataString());

        // Once the requests have settled an id is stored; the website link then adds it, and the
        // about dialog shows its first six characters.
        settle();
        String id = setting("id");
        list = controller.get();
        shadowOf(list).clickMenuItem(R.id.dialog_website_item);
        assertEquals("https://www.vendor-site.example/?ln=en&st=product&cl=" + id, shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(list).clickMenuItem(R.id.dialog_help_item);
        assertEquals(id.substring(0, 6), ((TextView) dialog().findViewById(R.id.textAboutAccount)).getText().toString());
    }
}
