/*
 * Shows the client's sessions in a RecyclerView and keeps them current. It sends the list it holds
 * to the server and applies the returned add, modify and remove operations. Updates run on resume
 * and from a background thread that waits 30 seconds before each call to updateList. That thread
 * stops once updateList returns false, which happens only after Inactive is set. updateList posts
 * the request to a Handler, and a single-permit semaphore keeps a second update from starting
 * while one is in flight. The floating button asks the server for a new session and opens it in
 * UploadActivity.
 */
package org.velvoza.vgjr;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity displays a list of sessions. It allows creating new ones and to view or edit them.
 */
public class ListActivity extends BaseActivity {

    /**
     * Created in onCreate, so runnables posted from the poller thread run on the main thread,
     * where the adapter and views may be touched.
     */
    Handler handler;
    RecyclerView listSession;
    SessionListAdapter tempAdapter;
    /**
     * One permit: an update starts only if none is in flight. It is released in success, in error,
     * and when starting the request throws.
     */
    private Semaphore updateSemaphore = new Semaphore(1);

    @Override
    protected String getActionTitle() {
        try {
            return getResources().getString(R.string.title_header_listsessions);

        } catch (Exception ex) {
            Error(null, ex, false);
            // Empty title when the string resource can't be loaded.
            return "";
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list;
    }

    @Override
    protected boolean allowLogin() {
        return true;
    }

    @Override
    protected void display() {
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Refreshes at once on return instead of waiting for the poller's next 30-second wait
            // to end.
            updateList();

        } catch (Exception ex) {
            Error(null, ex, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Log("displaying session list...");

            listSession = (RecyclerView) findViewById(R.id.listSessions);

            handler = new Handler();
            listSession.setAdapter(new SessionListAdapter(this, handler));
            listSession.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            listSession.setHasFixedSize(true);

            // Enable server polling thread.
            Inactive = false;
            Paused = false;

            // Start polling the server for updates.
            Thread poller = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        boolean continuePolling;

                        // Poller run until inactive.
                        do {
                            // Wait 30 seconds between polls.
                            Thread.sleep(30000L);

                            // Errors inside updateList still return true and keep polling. An
                            // interrupt during the sleep ends the thread through the catch.
                            continuePolling = updateList();

                        } while (continuePolling);

                    } catch (Exception ex) {
                        Error(null, ex, false);
                    }
                }
            });
            poller.start();

            FloatingActionButton addSession = (FloatingActionButton) findViewById(R.id.fab);
            addSession.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        // Without a valid stored client id the tap does nothing.
                        String clientID = Connect.GetSetting("id");

                        if (Util.IsValidID(clientID)) {
                            JSONObject parameters = new JSONObject();
                            parameters.put("source", "ANDROID");
                            parameters.put("ln", getLanguage());

                            // Shows the busy indicator and passes the string resource as the
                            // default error message.
                            Connect.DoRequest(new ServerRequest("MOB_NEWSESSION", null, clientID, parameters, null, getResources().getString(R.string.msg_sessions_new_session_could_not_be_created), true, false) {

                                @Override
                                public void success(ServerResponse response) throws Exception {
                                    // The new session's guid is handed to UploadActivity so it
                                    // opens that session.
                                    String guid = response.Response.getString("guid");
                                    Intent editSession = new Intent(ListActivity.this, UploadActivity.class);
                                    editSession.setAction(UploadActivity.INTENT_DISPLAYUPLOAD);
                                    editSession.putExtra("guid", guid);
                                    startActivity(editSession);
                                }
                            });
                        }

                    } catch (Exception ex) {
                        Error(null, ex, false);
                    }
                }
            });

        } catch (Exception ex) {
            Error(null, ex, false);
        }
    }

    public boolean updateList() {
        try {
            // Returning false is the poller's only stop signal.
            if (Inactive)
                return false;

            final String clientID = Connect.GetSetting("id");

            // An invalid id only logs and still returns true, so polling goes on and retries at
            // the next tick.
            if (!Util.IsValidID(clientID))
                Log("customer id invalid, can not display session list");

            else if (!Paused) {
                Log("retrieving sessionlist model from server...");

                // Posted to the handler so the adapter is read and changed on the thread that
                // created it.
                handler.post(new Runnable() {

                    public void run() {
                        try {
                            // If no other update is active, go ahead.
                            if (updateSemaphore.tryAcquire()) {
                                // The held sessions are sent, and the reply lists per-session
                                // operations against them.
                                JSONObject parameters = new JSONObject();
                                parameters.put("sessions", ((SessionListAdapter) listSession.getAdapter()).JSONSessions);

                                Connect.DoRequest(new ServerRequest("MOB_GETSESSIONS", null, clientID, parameters, null, null, false, false) {

                                    @Override
                                    public void success(ServerResponse response) throws Exception {
                                        try {
                                            JSONArray diffs = response.Response.getJSONArray("sessions");
                                            SessionListAdapter adapter = (SessionListAdapter) listSession.getAdapter();

                                            for (int i = 0; i < diffs.length(); i++) {
                                                JSONObject obj = (JSONObject) diffs.get(i);

                                                // op is decoded by ResponseTypeSessionsOperation
                                                // ordinal; any value other than ADD or REMOVE is
                                                // handled as a modification.
                                                ResponseTypeSessionsOperation operation = ResponseTypeSessionsOperation.values()[obj.getInt("op")];

                                                if (operation == ResponseTypeSessionsOperation.ADD) {
                                                    // op is stripped so it isn't stored and sent back
                                                    // with the list on the next poll.
                                                    obj.remove("op");
                                                    adapter.JSONSessions.put(obj);
                                                    adapter.notifyItemInserted(adapter.JSONSessions.length() - 1);

                                                } else if (operation == ResponseTypeSessionsOperation.REMOVE) {
                                                    // Sessions are matched by their gd key; if none
                                                    // matches, nothing is removed or notified.
                                                    String key = obj.getString("gd");

                                                    for (int a = 0; a < adapter.JSONSessions.length(); a++)
                                                        if (adapter.JSONSessions.getJSONObject(a).getString("gd").equals(key)) {
                                                            // The array is reassigned with the result, and the
                                                            // loop breaks right away, so only the first match is
                                                            // removed.
                                                            adapter.JSONSessions = Util.removeJsonObjectAtJsonArrayIndex(adapter.JSONSessions, a);
                                                            adapter.notifyItemRemoved(a);
                                                            break;
                                                        }
                                                } else {
                                                    // Modification, time to replace the old value.
                                                    String key = obj.getString("gd");

                                                    for (int a = 0; a < adapter.JSONSessions.length(); a++)
                                                        if (adapter.JSONSessions.getJSONObject(a).getString("gd").equals(key)) {
                                                            JSONObject sessionObj = adapter.JSONSessions.getJSONObject(a);

                                                            // Only these four int fields are copied, and -3
                                                            // marks an absent or non-int key. So any value of -2
                                                            // or higher, including -2 and -1, is written. For
                                                            // example {gd: x, st: 1} sets st to 1 and leaves pr,
                                                            // or and ac untouched.
                                                            for (String property : new String[]{"st", "pr", "or", "ac"}) {
                                                                int value = obj.optInt(property, -3);

                                                                if (value >= -2)
                                                                    sessionObj.put(property, value);
                                                            }

                                                            // The file name is copied only when present.
                                                            String fileName = obj.optString("nf", null);

                                                            if (fileName != null)
                                                                sessionObj.put("nf", fileName);

                                                            adapter.notifyItemChanged(a);
                                                            break;
                                                        }
                                                }
                                            }

                                        } finally {
                                            // Released in finally so a malformed operation can't
                                            // leave the semaphore held and block every later
                                            // update.
                                            updateSemaphore.release();
                                        }
                                    }

                                    public void error(ServerResponse response) throws Exception {
                                        // Releasing here lets the next poll try again.
                                        updateSemaphore.release();
                                        Log("sessionlist model could not be retrieved, stopp polling");
                                    }
                                });
                            }

                        } catch (Exception e) {
                            Error(null, e, false);
                            // Released so a request that fails to start doesn't block later
                            // updates.
                            updateSemaphore.release();
                        }
                    }
                });
            }

            return true;

        } catch (Exception e) {
            Error(null, e, false);
            // True even on failure, so the poller keeps running.
            return true;
        }
    }
}
