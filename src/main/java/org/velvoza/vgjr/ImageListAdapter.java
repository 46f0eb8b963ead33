/*
 * Feeds a RecyclerView with image thumbnails for the given GUID, parsed once in the constructor
 * from a JSON array into ImageListItem objects. Each bound row gets a thumbnail sized to a fixed
 * density-scaled height, a click that opens the larger preview, the resolution text and a checkout
 * toggle. Tapping the toggle sends a toggle request for that image. The server's reply sets the
 * item's state, redraws the icon and asks the activity to refresh its checkout button. The
 * adapter's methods catch exceptions and report them through the activity's Connect.Error instead
 * of throwing.
 */
package org.velvoza.vgjr;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageListViewHolder> {
    private ViewActivity Context;
    private int GroupIndex;
    private String GUID;
    private List<ImageListItem> Images;

    private LayoutInflater Inflater;

    ImageListAdapter(int groupIndex, String guid, JSONArray images, ViewActivity context, LayoutInflater inflater) {
        // Assigned before the try so the catch can report through it even if parsing fails.
        Context = context;

        try {
            GroupIndex = groupIndex;
            GUID = guid;
            Inflater = inflater;
            Images = new ArrayList<>();

            // A missing key or non-int value throws and stops the loop; items already added stay
            // in the list, and a null array leaves it empty.
            for (int i = 0; i < images.length(); i++) {
                JSONObject obj = images.getJSONObject(i);

                Images.add(new ImageListItem(
                        obj.getInt("id"),
                        obj.getInt("wd"),
                        obj.getInt("ht"),
                        obj.getInt("wth"),
                        obj.getInt("hth"),
                        obj.getInt("md"),
                        obj.getInt("cp"),
                        obj.getInt("ch")
                ));
            }
        } catch (Exception ex) {
            Context.Connect.Error(null, ex);
        }
    }

    @Override
    public long getItemId(int position) {
        try {
            // Reports the image's server index as the row id, and 0 if the lookup fails.
            return Images.get(position).Index;

        } catch (Exception e) {
            Context.Connect.Error(null, e);
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        try {
            return Images.size();
        } catch (Exception e) {
            Context.Connect.Error(null, e);
            return 0;
        }
    }

    @Override
    public ImageListViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        try {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = Inflater.inflate(R.layout.activity_view_item_segment, group, false);

            return new ImageListViewHolder(view);

        } catch (Exception ex) {
            Context.Connect.Error(null, ex);
            return null;
        }
    }

    @Override
    public void onBindViewHolder(ImageListViewHolder viewHolder, int index) {
        try {
            final ImageListItem item = Images.get(index);

            // Calculate thumbnail size corresponding to the screen density.
            float heightTarget = (int) (120 * Context.getResources().getDisplayMetrics().density + 0.5f);
            // Width keeps the thumbnail's aspect ratio. At density 2.0 the height is (int)(240 +
            // 0.5) = 240, and a 160x120 thumbnail becomes 160 * (240 / 120) = 320 wide.
            float widthTarget = item.ThumbWidth * (heightTarget / item.ThumbHeight);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) widthTarget, (int) heightTarget);
            viewHolder.Thumbnail.setLayoutParams(layoutParams);
            // The host comes from the vgjr.server system property when it is set. The index is
            // zero-padded to six digits, so 42 becomes _000042.jpg.
            viewHolder.Thumbnail.setImageUrl(System.getProperty("vgjr.server", "https://vendor.example") + "/VGRS/thumbs/" + GUID + "/_" + String.format("%06d", item.Index) + ".jpg", VolleySingleton.getInstance(Context).getImageLoader());
            viewHolder.Thumbnail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Opens the preview image for the same index through the activity's browser
                    // helper.
                    Context.OpenBrowser("https://vendor.example/VGRS/previews/" + GUID + "/_" + String.format("%06d", item.Index) + ".jpg");
                }
            });

            // Bought images get a fixed icon and no listener. The listener is cleared because a
            // recycled holder may still carry one from an earlier row.
            if (item.Checkout != CheckoutState.BOUGHT) {
                viewHolder.ToggleCheck.setImageResource(item.Checkout == CheckoutState.CART ? R.drawable.checkout_toggle_on : R.drawable.checkout_toggle_off);
                viewHolder.ToggleCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            JSONObject args = new JSONObject();
                            args.put("i", item.Index);

                            // The request carries only the image index. The server decides the new
                            // state and returns it as a CheckoutState ordinal in checkout.
                            Context.Connect.DoRequest(new ServerRequest("MOB_TOGGLECHECKOUT", GUID, null, args, null, null, false, false) {
                                @Override
                                public void success(ServerResponse response) throws Exception {
                                    // Updates the shared item, so a later rebind of this row shows
                                    // the same state.
                                    item.Checkout = CheckoutState.values()[response.Response.getInt("checkout")];

                                    viewHolder.ToggleCheck.setImageResource(item.Checkout == CheckoutState.CART ? R.drawable.checkout_toggle_on : R.drawable.checkout_toggle_off);

                                    Context.updateCheckoutButton();
                                }

                                @Override
                                public void error(ServerResponse response) throws Exception {
                                    // On failure the item and its icon are left unchanged.
                                    Context.Log("Checkout state could not be set: " + response.Message);
                                }
                            });

                        } catch (Exception ex) {
                            Context.Connect.Error(null, ex);
                        }
                    }
                });
            } else {
                viewHolder.ToggleCheck.setOnClickListener(null);
                viewHolder.ToggleCheck.setImageResource(R.drawable.checkout_toggle_bought);
            }

            viewHolder.Resolution.setText(item.Width + " x " + item.Height);

        } catch (Exception ex) {
            Context.Connect.Error(null, ex);
        }
    }

    /**
     * Looks up the three child views once per inflated row, so binding doesn't search the layout
     * again.
     */
    class ImageListViewHolder extends RecyclerView.ViewHolder {
        final NetworkImageView Thumbnail;
        final TextView Resolution;
        final ImageView ToggleCheck;

        ImageListViewHolder(View view) {
            super(view);

            Thumbnail = (NetworkImageView) view.findViewById(R.id.thumbnail);
            Resolution = (TextView) view.findViewById(R.id.resolution);
            ToggleCheck = (ImageView) view.findViewById(R.id.toggleCheck);
        }
    }
}
