/*
 * Drives ViewActivity and ListActivity under Robolectric against the RepairService answering the
 * app, then checks what the screens show and what state the service keeps. The processed helper
 * feeds a session straight into RepairService.answer up to its finished state. The open helper
 * starts the view activity for that session and lays it out, and the cell and drawn helpers read
 * back grid cells and drawable resource ids. The tests compare screen state against
 * service.commands, service.session and service.client, and check billing purchases through
 * billing.buyRequests and ownedCount.
 */
package org.velvoza.vgjr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.RepairService;

public class ViewTest extends AppTestBase {

    /** A session of the client that the stand-in has received and processed. */
    static String processed(String cid, byte[]... damaged) throws Exception {
        String guid = send("MOB_NEWSESSION", cid, null).getString("guid");
        // The first entry has tp 0, RepairService's PATTERN type; its ct of 0 adds nothing to the
        // byte total that upload progress is measured against.
        JSONArray files = new JSONArray().put(new JSONObject().put("cd", "cA==").put("nm", "cA==").put("tp", 0).put("ct", 0));
        // Each damaged file gets its own cd ("ZA" plus its index), because addFiles drops any
        // earlier entry with the same cd.
        for (int i = 0; i < damaged.length; i++)
            files.put(new JSONObject().put("cd", "ZA" + i).put("nm", "ZA==").put("tp", 1).put("ct", damaged[i].length));
        service.answer(new JSONObject().put("cmd", "MOB_ADDFILES").put("guid", guid).put("files", files), null);
        // Starting needs the pattern plus at least one more file, so at least one damaged array
        // must be passed. The client must not be a trial one (addClient makes type 0), or the
        // trial limit can refuse the start.
        send("MOB_STARTUPLOAD", cid, guid);
        // The loop runs damaged.length + 1 times, because index 0 is the pattern and files keeps
        // the order addFiles appended them in.
        for (int i = 0; i <= damaged.length; i++) {
            JSONObject upload = new JSONObject().put("cmd", "MOB_UPLOADFILE").put("guid", guid).put("fg", service.session(guid).files.get(i).gd);
            // The pattern must hold a real JPEG or process marks the session INVALIDPATTERN. The
            // last upload triggers process, which turns each damaged file into one group of the
            // JPEGs it contains.
            service.answer(upload, i == 0 ? UploadTest.jpeg(8, 8) : damaged[i - 1]);
        }
        return guid;
    }

    static ViewActivity open(String guid) throws Exception {
        ViewActivity view = Robolectric.buildActivity(ViewActivity.class, new Intent(ViewActivity.INTENT_DISPLAYSESSION).putExtra("guid", guid)).setup().get();
        // Two rounds of settle and layout, so that answers arriving after the first layout are
        // laid out as well.
        settle();
        layout(view.getWindow().getDecorView());
        settle();
        layout(view.getWindow().getDecorView());
        return view;
    }

    static View cell(ViewActivity view, int group, int index) {
        // One RecyclerView per group is a child of listGroups, and index picks a child of that
        // grid, so only cells already laid out can be reached.
        return ((RecyclerView) ((ListView) view.findViewById(R.id.listGroups)).getChildAt(group)).getChildAt(index);
    }

    static int drawn(ImageView image) {
        // Robolectric's shadow records the resource id a drawable was built from, so tests compare
        // against R.drawable ids.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void processedSessionShowsOneGridPerGroupWithThumbnails() throws Exception {
        String cid = service.addClient(0, null);
        store("id", cid);
        // The first file holds one 64x48 image, the second two images concatenated, giving groups
        // of 1 and 2 with ids 0, 1 and 2.
        String guid = processed(cid, UploadTest.jpeg(64, 48), UploadTest.concat(UploadTest.jpeg(32, 16), UploadTest.jpeg(16, 32)));
        ViewActivity view = open(guid);

        ListView groups = (ListView) view.findViewById(R.id.listGroups);
        assertEquals(2, groups.getAdapter().getCount());
        RecyclerView second = (RecyclerView) groups.getChildAt(1);
        assertEquals(3, ((StaggeredGridLayoutManager) second.getLayoutManager()).getSpanCount());
        assertEquals(2, second.getAdapter().getItemCount());
        // Group 1, cell 1 is the 16x32 image, shown as width x height.
        assertEquals("16 x 32", ((TextView) cell(view, 1, 1).findViewById(R.id.resolution)).getText().toString());
        // every getView asks for its group again, so the grid can be rebuilt while images load
        NetworkImageView[] thumbnail = new NetworkImageView[1];
        // Layout is redone on every poll until the thumbnail's bitmap has loaded.
        waitFor(() -> {
            layout(view.getWindow().getDecorView());
            thumbnail[0] = (NetworkImageView) cell(view, 0, 0).findViewById(R.id.thumbnail);
            return thumbnail[0].getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumbnail[0].getDrawable()).getBitmap() != null;
        });
        // A width of 64 confirms that cell 0,0 holds the first group's image.
        assertEquals(64, ((BitmapDrawable) thumbnail[0].getDrawable()).getBitmap().getWidth());

        thumbnail[0].performClick();
        // Clicking the thumbnail opens the preview for image id 0, padded to six digits.
        assertEquals("https://vendor.example/VGRS/previews/" + guid + "/_000000.jpg", shadowOf(app).getNextStartedActivity().getDataString());

        int asked = service.commands.size();
        // A guid the service does not know must not lead the app to ask for a group count; only
        // commands sent after asked are checked.
        Robolectric.buildActivity(ViewActivity.class, new Intent(ViewActivity.INTENT_DISPLAYSESSION).putExtra("guid", "no-guid")).setup();
        settle();
        assertFalse(service.commands.subList(asked, service.commands.size()).contains("MOB_GETGROUPCOUNT"));
    }

    @Test
    public void recycledGroupRowTakesOnlyItsNewGroupsImages() throws Exception {
        String cid = service.addClient(0, null);
        store("id", cid);
        ViewActivity view = open(processed(cid, UploadTest.jpeg(8, 8), UploadTest.concat(UploadTest.jpeg(8, 8), UploadTest.jpeg(8, 8))));
        ListView groups = (ListView) view.findViewById(R.id.listGroups);
        settle();
        int asked = service.commands.size();
        // A fresh row for group 0, which makes the app ask for that group.
        RecyclerView row = (RecyclerView) groups.getAdapter().getView(0, null, groups);
        // waited for without waitFor, which runs the main looper: group 0's answer is in, not yet handed on
        for (int i = 0; i < 500 && service.commands.size() == asked; i++) Thread.sleep(10);
        // Holding the service's monitor blocks its synchronized answer, so group 1's request
        // cannot complete inside this block.
        synchronized (service) { // the stand-in holds back group 1's answer
            groups.getAdapter().getView(1, row, groups);
            settle();
            // The reused row must drop its old adapter and not take group 0's late answer.
            assertNull(row.getAdapter());
        }
        settle();
        // Once released, the row shows group 1's two images and nothing from group 0.
        assertEquals(2, row.getAdapter().getItemCount());
    }

    @Test
    public void cartTogglesAndCheckoutWithEnoughCredits() throws Exception {
        String cid = service.addClient(5, null);
        store("id", cid);
        // One damaged file with two images gives a single group of two.
        String guid = processed(cid, UploadTest.concat(UploadTest.jpeg(10, 10), UploadTest.jpeg(20, 20)));
        service.session(guid).images().get(1).checkout = RepairService.BOUGHT;
        ViewActivity view = open(guid);
        FloatingActionButton button = (FloatingActionButton) view.findViewById(R.id.buttonCheckout);
        // With nothing in the cart the checkout button is hidden.
        assertEquals(View.GONE, button.getVisibility());

        ImageView bought = (ImageView) cell(view, 0, 1).findViewById(R.id.toggleCheck);
        assertEquals(R.drawable.checkout_toggle_bought, drawn(bought));
        assertFalse(bought.hasOnClickListeners());
        ImageView toggle = (ImageView) cell(view, 0, 0).findViewById(R.id.toggleCheck);
        assertEquals(R.drawable.checkout_toggle_off, drawn(toggle));
        // The toggle sends MOB_TOGGLECHECKOUT, which moves the image from NONE to CART.
        toggle.performClick();
        settle();
        assertEquals(R.drawable.checkout_toggle_on, drawn(toggle));
        assertEquals(View.VISIBLE, button.getVisibility());
        // The cart needs 1 credit and the client has 5, so the button shows download rather than
        // checkout.
        assertEquals(R.drawable.download, drawn(button));

        button.performClick();
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("5"));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(view.isFinishing());
        // One carted image costs one credit: 5 - 1 = 4.
        assertEquals(4, service.client(cid).credits);
        assertEquals(RepairService.BOUGHT, service.session(guid).images().get(0).checkout);

        ListActivity list = launch().get();
        // MOB_DOCHECKOUT raised the session's downloads to 1, and the list shows it as one
        // download entry.
        assertEquals(1, ((LinearLayout) row(list, R.id.listSessions, 0).findViewById(R.id.listDownloads)).getChildCount());
    }

    @Test
    public void checkoutWithoutEnoughCreditsGoesToThePurchase() throws Exception {
        String cid = service.addClient(0, null);
        store("id", cid);
        String guid = processed(cid, UploadTest.jpeg(10, 10));
        service.session(guid).images().get(0).checkout = RepairService.CART;
        ViewActivity view = open(guid);
        FloatingActionButton button = (FloatingActionButton) view.findViewById(R.id.buttonCheckout);
        assertEquals(R.drawable.checkout, drawn(button));
        button.performClick();
        settle();
        // With 0 credits and 1 image carted, 1 credit is missing, and productFor(1) picks the
        // smallest product, credits_10. The payload names the client by its cid.
        assertEquals("credits_10|l-en-i-" + cid, billing.buyRequests.get(0));
    }

    @Test
    public void withoutBillingThePriceListIsOffered() throws Exception {
        // Binding the billing component gives a null service here, so the app treats billing as
        // unsupported.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "BillingStandIn"), null);
        String cid = service.addClient(0, null);
        store("id", cid);
        ListActivity list = launch().get();
        shadowOf(list).clickMenuItem(R.id.dialog_purchase_item);
        settle();
        assertEquals(app.getString(R.string.msg_purchase_in_app_billing_not_supported), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Confirming the dialog opens the web order page for this client.
        assertEquals("https://www.vendor-site.example/?ln=en&st=order&cl=" + cid, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void ownedPurchaseIsReportedCreditedAndConsumedOnce() throws Exception {
        // A free-trial client, so this test also shows the purchase turning it into a paying one.
        String cid = send("MOB_GET_FREE_TRIAL", null, null).getString("cid");
        store("id", cid);
        // The developerPayload must match RepairService's l-<ln>-i-<cid> pattern, and the cid it
        // carries is 14 characters long.
        String purchase = new JSONObject().put("productId", "credits_10").put("purchaseToken", "token-" + cid)
                .put("developerPayload", "l-en-i-" + cid).toString();
        billing.addOwnedPurchase(purchase, "signature");
        ActivityController<ListActivity> controller = launch();
        // On launch the owned purchase is reported, credited with 10 and consumed, leaving nothing
        // owned.
        assertEquals(0, billing.ownedCount());
        assertEquals(10, service.client(cid).credits);
        assertEquals(app.getString(R.string.msg_purchase_done), ShadowToast.getTextOfLatestToast());
        assertEquals(cid + " [10]", text(controller.get(), R.id.toolbar_title));

        // Reporting the same purchase token again is refused, because creditPurchase remembers
        // every token it has credited.
        billing.addOwnedPurchase(purchase, "signature");
        controller.recreate();
        settle();
        assertEquals(app.getString(R.string.msg_purchase_error), ShadowToast.getTextOfLatestToast());
        // A refused purchase is not consumed, so it stays owned and the credits stay at 10.
        assertEquals(1, billing.ownedCount());
        assertEquals(10, service.client(cid).credits);
    }
}
