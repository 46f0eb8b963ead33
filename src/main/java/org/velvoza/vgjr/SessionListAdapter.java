/*
 * Renders a JSON array of sessions as RecyclerView rows, each showing a state icon, state texts,
 * progress, download links and details, and ties tap and long-press actions to the owning
 * ListActivity. The constructor builds lookup maps from each SessionState to a text, a sub-text
 * and a drawable. onBindViewHolder reads one row's JSON object, posts the view updates to the
 * supplied Handler, and picks icons and texts through those maps. A tap opens a view or upload
 * screen, starts a purchase, or clones the session through a server request; a long press can
 * delete the session and then reload the list through the activity. Exceptions inside the adapter
 * callbacks and click handlers are caught and passed to the activity's Error method.
 */
package org.velvoza.vgjr;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class SessionListAdapter extends RecyclerView.Adapter<SessionListAdapter.SessionViewHolder> {
    private LayoutInflater inflater;
    /**
     * Session objects, one per row, read by index for binding and for the item count. The
     * constructor sets it to an empty array and the adapter never fills it; because it is
     * package-visible, code in the same package can replace it.
     */
    JSONArray JSONSessions;
    /**
     * Owning activity; it supplies resources, error reporting, browser and purchase calls, the
     * server connection (Connect) and list reloading.
     */
    private ListActivity Context;
    /**
     * Every view update for a bound row is posted here rather than applied directly inside
     * onBindViewHolder.
     */
    private Handler Handler;
    /**
     * Keyed by SessionState and filled once in the constructor. A state without an entry gets null
     * text, while a missing entry in stateDrawables throws when it is unboxed to int, which the
     * bind code's catch then reports.
     */
    private Map<SessionState, String> stateTexts;
    private Map<SessionState, String> stateTextsSub;
    private Map<SessionState, Integer> stateDrawables;

    @Override
    public int getItemCount() {
        // The row count follows the array length; if that lookup throws, the error is reported and
        // the list shows as empty.
        try {
            return JSONSessions.length();
        } catch (Exception ex) {
            Context.Error(null, ex, false);
            return 0;
        }
    }

    @Override
    public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        try {
            // attachToRoot is false because RecyclerView attaches the row itself; if inflation
            // fails, the error is reported and null is returned.
            View v=inflater.inflate(R.layout.activity_list_item, parent, false);
            return new SessionViewHolder(v);
        } catch (Exception ex) {
            Context.Error(null, ex, false);
            return null;
        }
    }

    SessionListAdapter(ListActivity Context, Handler Handler) {
        this.Context = Context;
        try {
            // Binding looks up all three maps by a session's state, so each state that can appear
            // needs an entry in each. LOADPATTERN reuses the LOAD strings and spinner, and
            // PREPARED, STARTED and PACKING share the work spinner.
            this.JSONSessions=new JSONArray();
            this.stateTexts = new HashMap<>();
            this.stateTextsSub = new HashMap<>();
            this.stateDrawables = new HashMap<>();
            this.stateTexts.put(SessionState.EMPTY, Context.getResources().getString(R.string.sessionstate_empty));
            this.stateTexts.put(SessionState.INIT, Context.getResources().getString(R.string.sessionstate_init));
            this.stateTexts.put(SessionState.LOAD, Context.getResources().getString(R.string.sessionstate_load));
            this.stateTexts.put(SessionState.WAIT, Context.getResources().getString(R.string.sessionstate_load_wait));
            this.stateTexts.put(SessionState.PREPARED, Context.getResources().getString(R.string.sessionstate_prepared));
            this.stateTexts.put(SessionState.STARTED, Context.getResources().getString(R.string.sessionstate_started));
            this.stateTexts.put(SessionState.FINISHED, Context.getResources().getString(R.string.sessionstate_finished));
            this.stateTexts.put(SessionState.PACKING, Context.getResources().getString(R.string.sessionstate_packing));
            this.stateTexts.put(SessionState.LOADPATTERN, Context.getResources().getString(R.string.sessionstate_load));
            this.stateTexts.put(SessionState.INVALIDPATTERN, Context.getResources().getString(R.string.sessionstate_invalid_pattern));
            this.stateTextsSub.put(SessionState.EMPTY, Context.getResources().getString(R.string.sessionstate_empty_sub));
            this.stateTextsSub.put(SessionState.INIT, Context.getResources().getString(R.string.sessionstate_init_sub));
            this.stateTextsSub.put(SessionState.LOAD, Context.getResources().getString(R.string.sessionstate_load_sub));
            this.stateTextsSub.put(SessionState.WAIT, Context.getResources().getString(R.string.sessionstate_load_wait_sub));
            this.stateTextsSub.put(SessionState.PREPARED, Context.getResources().getString(R.string.sessionstate_prepared_sub));
            this.stateTextsSub.put(SessionState.STARTED, Context.getResources().getString(R.string.sessionstate_started_sub));
            this.stateTextsSub.put(SessionState.FINISHED, Context.getResources().getString(R.string.sessionstate_finished_sub));
            this.stateTextsSub.put(SessionState.PACKING, Context.getResources().getString(R.string.sessionstate_packing_sub));
            this.stateTextsSub.put(SessionState.LOADPATTERN, Context.getResources().getString(R.string.sessionstate_load_sub));
            this.stateTextsSub.put(SessionState.INVALIDPATTERN, Context.getResources().getString(R.string.sessionstate_invalid_pattern_sub));
            this.stateDrawables.put(SessionState.EMPTY, R.drawable.sessionstate_empty);
            this.stateDrawables.put(SessionState.INIT, R.drawable.sessionstate_init);
            this.stateDrawables.put(SessionState.LOAD, R.drawable.sessionstate_load_spin);
            this.stateDrawables.put(SessionState.WAIT, R.drawable.sessionstate_thanks);
            this.stateDrawables.put(SessionState.PREPARED, R.drawable.sessionstate_work_spin);
            this.stateDrawables.put(SessionState.STARTED, R.drawable.sessionstate_work_spin);
            this.stateDrawables.put(SessionState.FINISHED, R.drawable.sessionstate_finished);
            this.stateDrawables.put(SessionState.PACKING, R.drawable.sessionstate_work_spin);
            this.stateDrawables.put(SessionState.LOADPATTERN, R.drawable.sessionstate_load_spin);
            this.stateDrawables.put(SessionState.INVALIDPATTERN, R.drawable.sessionstate_errorpattern);
            // These two are assigned only after every resource lookup above succeeds; an exception
            // there leaves both null.
            inflater=LayoutInflater.from(Context);
            this.Handler=Handler;
        } catch (Exception ex) {
            Context.Error(null, ex, false);
        }
    }

    @Override
    public void onBindViewHolder(final SessionViewHolder viewHolder, final int i) {
        try {
            // The JSON object is fetched now, and the posted runnable captures it together with
            // the position i, so the row renders this object when the Handler runs it.
            final JSONObject session = JSONSessions.getJSONObject(i);
            Handler.post(new Runnable() {
                public void run() {
                    try {
                        // st indexes SessionState.values(), so its value must follow the enum's
                        // declaration order (0 selects the first constant; an index out of range
                        // throws and is reported). gd is the session GUID and ac is a bitmask of
                        // allowed actions.
                        final SessionState state = SessionState.values()[session.getInt("st")];
                        final String guid=session.getString("gd");
                        final int action=session.getInt("ac");
                        int iconID = stateDrawables.get(state);
                        // Spinner drawables are animations, so they go on the background and are
                        // started as an AnimationDrawable, and the image is cleared first so a
                        // recycled row doesn't show an old static icon over them. Static icons do
                        // the reverse and clear any earlier animated background.
                        if (iconID == R.drawable.sessionstate_work_spin || iconID == R.drawable.sessionstate_load_spin) {
                            viewHolder.StateImage.setImageResource(0);
                            viewHolder.StateImage.setBackgroundResource(iconID);
                            AnimationDrawable ad = (AnimationDrawable)viewHolder.StateImage.getBackground();
                            ad.start();
                        } else {
                            viewHolder.StateImage.setBackgroundResource(0);
                            viewHolder.StateImage.setImageResource(iconID);
                        }
                        viewHolder.StateText.setText(stateTexts.get(state));
                        viewHolder.StateSubText.setText(stateTextsSub.get(state));
                        // Only the last row hides its separator, judged by the array length at the
                        // moment the runnable runs.
                        if (i==(JSONSessions.length() - 1)) viewHolder.Separator.setVisibility(View.GONE); else viewHolder.Separator.setVisibility(View.VISIBLE);
                        // Rows are recycled, so the links of a previously bound session are
                        // removed before this session's links are added.
                        viewHolder.Downloads.removeAllViews();
                        // or gives the number of downloads, and links are numbered from 1, so or =
                        // 3 adds links 1, 2 and 3, while zero or a negative count adds none. Each
                        // link opens, in the browser, a server download address built from the
                        // GUID and the link's index.
                        for (int j=1; j<=session.getInt("or"); j++) {
                            TextView download=(TextView)inflater.inflate(R.layout.activity_list_item_download, viewHolder.Downloads, false);
                            download.setText(Context.getResources().getString(R.string.label_sessions_download) + " " + j);
                            final String target="https://photo-service.example/VGRS/Api.ashx?cmd=MOB_GETDOWNLOAD&guid=" + guid + "&i=" + j;
                            download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        Context.OpenBrowser(target);
                                    } catch (Exception ex) {
                                        Context.Error(null, ex, false);
                                    }
                                }
                            });
                            viewHolder.Downloads.addView(download);
                        }
                        // A pr of -1 shows an indeterminate bar. A pr of 0 or more shows a
                        // determinate bar set to pr / 100 by integer division, so 4550 sets 45.
                        // Any value below -1 hides the bar.
                        int progress=session.getInt("pr");
                        if (progress==-1) {
                            viewHolder.ProgressBar.setVisibility(View.VISIBLE);
                            viewHolder.ProgressBar.setIndeterminate(true);
                        } else if (progress>=0) {
                            viewHolder.ProgressBar.setVisibility(View.VISIBLE);
                            viewHolder.ProgressBar.setIndeterminate(false);
                            viewHolder.ProgressBar.setProgress(progress / 100);
                        } else {
                            viewHolder.ProgressBar.setVisibility(View.GONE);
                        }
                        // nf is shown as the row's details text.
                        viewHolder.Details.setText(session.getString("nf"));
                        // Only the first allowed action runs, checked in the order VIEW, EDIT,
                        // PURCHASE, CLONE. For example, an ac holding both the VIEW and EDIT bits
                        // opens the view screen. If no bit matches, the tap does nothing.
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if ((action & ResponseTypeSessionActions.VIEW.getOrdinal()) > 0) {
                                        Intent intent = new Intent(Context, ViewActivity.class);
                                        intent.setAction(ViewActivity.INTENT_DISPLAYSESSION);
                                        intent.putExtra("guid", guid);
                                        Context.startActivity(intent);
                                    } else if ((action & ResponseTypeSessionActions.EDIT.getOrdinal()) > 0) {
                                        Intent intent = new Intent(Context, UploadActivity.class);
                                        intent.setAction(UploadActivity.INTENT_DISPLAYUPLOAD);
                                        intent.putExtra("guid", guid);
                                        Context.startActivity(intent);
                                    } else if ((action & ResponseTypeSessionActions.PURCHASE.getOrdinal()) > 0) {
                                        Context.ShowDefaultPurchaseItem();
                                    } else if ((action & ResponseTypeSessionActions.CLONE.getOrdinal()) > 0) {
                                        // The clone request sends the platform source and the
                                        // activity's language along with the session GUID.
                                        JSONObject parameters = new JSONObject();
                                        parameters.put("source", "ANDROID");
                                        parameters.put("ln", Context.getLanguage());
                                        Context.Connect.DoRequest(new ServerRequest("MOB_CLONESESSION", guid, null, parameters, null, Context.getResources().getString(R.string.msg_sessions_new_session_could_not_be_created), true, false) {
                                            @Override
                                            public void success(ServerResponse response) throws Exception {
                                                // After the base success handling, the returned guid
                                                // must pass Util.IsValidGUID before the upload
                                                // screen opens for the new session; otherwise the
                                                // value is reported as an error.
                                                super.success(response);
                                                String newGUID = response.Response.getString("guid");
                                                if (Util.IsValidGUID(newGUID)) {
                                                    Intent intent = new Intent(Context, UploadActivity.class);
                                                    intent.setAction(UploadActivity.INTENT_DISPLAYUPLOAD);
                                                    intent.putExtra("guid", newGUID);
                                                    Context.startActivity(intent);
                                                } else {
                                                    Context.Error("Neue Session aus Klon hat ungültige GUID enthalten: " + newGUID, null, false);
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                    Context.Error(null, ex, false);
                                }
                            }
                        });
                        // Returning true consumes the long press, so the tap listener doesn't also
                        // fire, even when the DELETE bit is absent and nothing happens. False is
                        // returned only after an exception has been reported.
                        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                try {
                                    if ((action & ResponseTypeSessionActions.DELETE.getOrdinal()) > 0) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Context);
                                        builder.setMessage(Context.getResources().getString(R.string.dialog_sessions_message_confirm_delete));
                                        builder.setTitle(Context.getResources().getString(R.string.dialog_confirmation));
                                        builder.setPositiveButton(Context.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // The delete request is sent only after the user
                                                    // confirms with OK; the cancel button just dismisses
                                                    // the dialog.
                                                    Context.Connect.DoRequest(new ServerRequest("MOB_DELETESESSION", guid, null, null,null, null, false, false) {
                                                        @Override
                                                        public void success(ServerResponse response) throws Exception {
                                                            // On success the list is reloaded through the
                                                            // activity on a newly started thread, not on the
                                                            // thread that delivered the response.
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        Context.updateList();
                                                                    } catch (Exception ex) {
                                                                        Context.Error(null, ex, false);
                                                                    }
                                                                }
                                                            }).start();
                                                        }
                                                    });
                                                } catch (Exception ex) {
                                                    Context.Error(null, ex, false);
                                                }
                                            }
                                        });
                                        builder.setNegativeButton(Context.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                try {
                                                    dialog.dismiss();
                                                } catch (Exception ex) {
                                                    Context.Error(null, ex, false);
                                                }
                                            }
                                        });
                                        AlertDialog deleteAlert=builder.create();
                                        deleteAlert.show();
                                    }
                                    return true;
                                } catch (Exception ex) {
                                    Context.Error(null, ex, false);
                                    return false;
                                }
                            }
                        });
                    } catch (Exception ex) {
                        // If a JSON or lookup step fails while filling the row, the failure is
                        // reported and the row keeps whatever the earlier steps had already set.
                        Context.Error(null, ex, false);
                    }
                }
            });
        } catch (Exception ex) {
            Context.Error(null, ex, false);
        }
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so an item's id changes when rows shift and does not identify a
        // session.
        return i;
    }

    /**
     * Looks up each child view once per inflated row, so binding can update them without repeating
     * findViewById.
     */
    static class SessionViewHolder extends RecyclerView.ViewHolder {
        final TextView Details;
        final ImageView StateImage;
        final TextView StateText;
        final TextView StateSubText;
        final ProgressBar ProgressBar;
        final LinearLayout Downloads;
        final View Separator;

        SessionViewHolder(View v) {
        super(v);
            Details=(TextView)v.findViewById(R.id.creation_date);
            StateImage=(ImageView)v.findViewById(R.id.state_img);
            StateText=(TextView)v.findViewById(R.id.state_text);
            StateSubText=(TextView)v.findViewById(R.id.state_sub_text);
            ProgressBar=(ProgressBar)v.findViewById(R.id.state_progress);
            Downloads=(LinearLayout)v.findViewById(R.id.listDownloads);
            Separator=v.findViewById(R.id.listSeparator);
        }
    }
}
