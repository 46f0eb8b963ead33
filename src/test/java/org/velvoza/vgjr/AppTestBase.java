package org.velvoza.vgjr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.RepairService;

/**
 * Does the host's part for the tests and the launcher: the service stand-in on this machine with
 * the setting that points the app at it, the billing stand-in bound for the intent the app binds,
 * and a main looper that runs until the replies are in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final Uri SETTINGS = Uri.parse("content://org.velvoza.vgjr.SETTINGS");
    /**
     * Static and shared by every test in the JVM. Flags set on it, such as failing, maintenance
     * and lowestVersion, last until a test resets them.
     */
    static final RepairService service = new RepairService();

    static {
        try {
            // Set in the static initializer, so the property exists before any test starts the
            // app.
            System.setProperty("vgjr.server", service.start());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Application app;
    BillingStandIn billing;

    @Before
    public void hostParts() {
        app = RuntimeEnvironment.getApplication();
        billing = new BillingStandIn(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "BillingStandIn"), billing);
        // The file picker and the test files use external storage.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** Runs the main looper, its clock too, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds. Each round idles 20 ms of looper time and sleeps 20 ms of real time,
        // so it gives up after roughly 10 s.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Runs the main looper until the stand-in has answered everything sent so far. */
    static void settle() throws Exception {
        // Arrays so the anonymous class can update them. seen starts at -1, so the first round
        // never counts as quiet.
        final int[] seen = {-1};
        final int[] quiet = {0};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                int now = service.commands.size();
                quiet[0] = now == seen[0] ? quiet[0] + 1 : 0;
                seen[0] = now;
                // Ten quiet rounds, about 200 ms of real time, count as settled. A reply that
                // comes later than that is not waited for.
                return quiet[0] >= 10;
            }
        });
    }

    ActivityController<ListActivity> launch() throws Exception {
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class, start).setup();
        settle();
        return controller;
    }

    String setting(String name) {
        Cursor cursor = app.getContentResolver().query(SETTINGS, null, name, null, null);
        // Null when the provider holds no value for the name.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    void store(String name, String value) {
        ContentValues values = new ContentValues();
        values.put(name, value);
        app.getContentResolver().insert(SETTINGS, values);
    }

    /** A command sent to the stand-in as the app would send it. */
    static JSONObject send(String cmd, String cid, String guid) throws Exception {
        return service.answer(new JSONObject().put("cmd", cmd).put("cid", cid).put("guid", guid).put("source", "ANDROID").put("ln", "en"), null);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Measures and lays out a view tree as a 1000 x 2000 screen would. */
    static void layout(View root) {
        // EXACTLY forces the full size whatever the layout params are. RecyclerView creates rows
        // only once it is laid out.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 2000);
    }

    static View row(Activity activity, int listId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        layout(list);
        // Lets posted work run before the row is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Null past the last row laid out. Callers use this to find the end of the list.
        return list.getLayoutManager().findViewByPosition(position);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
