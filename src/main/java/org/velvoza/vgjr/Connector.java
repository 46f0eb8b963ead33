/*
 * Sends app commands to the server over HTTP POST, hands each reply to the request's callbacks,
 * and keeps a local error log in the settings provider that it uploads as MOB_STORE_CLIENT_LOG. A
 * request goes DoRequest, then doRequest, then RequestConnect, which runs on an AsyncTask worker
 * unless the request is Syncron, then RequestReturn. RequestReturn calls success or error and
 * lowers the activity's busy counter that doRequest raised. The first asynchronous request is held
 * back until a VGRS_GETSTATE maintenance check and a MOB_CHECK_VERSION check pass, which sets
 * readyToWork. The session id from each reply's si field is kept in httpSession and built into
 * later request URLs.
 */
package org.velvoza.vgjr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class Connector {

    //http session
    String httpSession = null;
    private Context context;
    /**
     * May be null; every GUI call in this class checks activityIsActiveForGUI first.
     */
    private BaseActivity activity;
    /**
     * Appended to the Android log tags: a target of Upload gives the tags VGRS-I-Upload and
     * VGRS-E-Upload.
     */
    private String logTarget;
    /**
     * Sent as the version parameter of MOB_CHECK_VERSION.
     */
    String versionName;
    /**
     * Starts false and is set true in DoRequest after a successful version check; until then
     * asynchronous requests are gated and synchronous ones are refused.
     */
    boolean readyToWork = false;

    //URL for session server requests; the system property vgjr.server points them at another host
    static final String SERVER_URL = System.getProperty("vgjr.server", "https://api.service.example") + "/VGRS/";
    static final String WWW_URL = System.getProperty("vgjr.server", "https://www.service.example") + "/";

    //Constructor
    Connector(Context context, String logtarget, BaseActivity activity) {
        try {
            this.logTarget = logtarget;
            this.activity = activity;
            this.context = context;
            // The prefix Error writes into the stored log is a separate literal, so a version
            // change has to update both.
            this.versionName = "A1.7.0";
            Log("Connector started.");
        } catch (Exception o_O) {
            Error(null, o_O);
        }
    }

    //write a log message to the internal log
    void Log(String msg) {
        try {
            if (msg == null) msg = "<NO MESSAGE>";
            android.util.Log.i("VGRS-I-" + logTarget, msg);
        } catch (Exception o_O) {
            Error(null, o_O);
        }
    }

    //write an error message to the internal log and send it to server
    protected void Error(String msg, Exception o_O) {
        try {
            if (msg == null) msg = "<NO MESSAGE>";
            // Builds the entry as message - exception - stack trace array text; without an
            // exception, " - <NO EXCEPTION>" is appended instead.
            if (o_O != null) msg += " - " + o_O.toString() + " - " + (o_O.getStackTrace() != null ? Arrays.toString(o_O.getStackTrace()) : "<NO STACKTRACE>");
            else msg += " - <NO EXCEPTION>";
            android.util.Log.i("VGRS-E-" + logTarget, msg);
            String clientErrors = GetSetting("error");
            if (clientErrors == null) clientErrors = "";
            // Entries are appended with no separator, so the setting grows with every error until
            // an upload succeeds; the time stamp is day.month.year hours:minutes:seconds.
            clientErrors += new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()) + " - " + "ANDROID 1.7.0: " + msg;
            SetSetting("error", clientErrors);
            // An upload is tried after each error; the setting is cleared only by a successful
            // reply, so after a failed upload the text waits for the next attempt.
            TryToSendClientErrors();
        } catch (Exception o_O2) {
            // If building or storing the entry fails, the stored log is replaced by this single
            // line and earlier entries are lost.
            SetSetting("error", "error_in_error:" + o_O2.getMessage());
        }
    }

    //write a log message to the internal log and send itt to server
    protected void Debug(String msg) {
        try {
            String guid = GetSetting("id");
            // The stored id is sent only if Util.IsValidID accepts it; otherwise the log request
            // goes without one.
            if (!Util.IsValidID(guid)) guid = null;
            Log("Sending debug message to server...");
            JSONObject parameters = new JSONObject();
            parameters.put("type", "debug");
            parameters.put("msg", msg);
            DoRequest(new ServerRequest("MOB_STORE_CLIENT_LOG", null, guid, parameters, null, null, false, false) {
                @Override
                public void success(ServerResponse response) throws Exception {
                    Log("debug message sent.");
                }
            });
            // For an asynchronous request this runs as soon as DoRequest returns, before the
            // server has answered.
            Log("DEBUG: " + msg);
        } catch (Exception o_O) {
            Error(null, o_O);
        }
    }

    //send client internal error log to server
    void TryToSendClientErrors() {
        // Error calls this method, so exceptions here are swallowed rather than reported, which
        // keeps the two from calling each other.
        try {
            String clientErrors = GetSetting("error");
            // GetSetting returns an empty string when the provider read fails, so that case also
            // ends here without sending.
            if (clientErrors == null || clientErrors.isEmpty()) return;
            String guid = GetSetting("id");
            if (!Util.IsValidID(guid)) guid = null;
            Log("Sending client errors to server...");
            JSONObject parameters = new JSONObject();
            parameters.put("type", "error");
            parameters.put("msg", clientErrors);
            DoRequest(new ServerRequest("MOB_STORE_CLIENT_LOG", null, guid, parameters, null, null, false, false) {
                @Override
                public void success(ServerResponse response) throws Exception {
                    // Storing null clears the uploaded log.
                    SetSetting("error", null);
                }
            });
        } catch (Exception o_O) {}
    }

    //retreives a setting entry if existing
    String GetSetting(String setting) {
        try {
            String result = null;
            // The setting name is passed as the query selection; the value is column 0 of the
            // first row, and null when there is no row.
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://org.velvoza.vgjr.SETTINGS"), null, setting, null, null);
            if (cursor.moveToFirst()) result = cursor.getString(0);
            cursor.close();
            return result;
        } catch (Exception o_O) {
            // Error itself reads and stores settings, so a failure here is only logged.
            Log("Setting could not be read: " + o_O);
            // Returns an empty string rather than null; Error and TryToSendClientErrors treat both
            // as nothing stored.
            return "";
        }
    }

    //inserts or updates a setting entry
    void SetSetting(String setting, String value) {
        try {
            ContentValues values = new ContentValues();
            // One key per insert; a null value is how the error log is cleared.
            values.put(setting, value);
            context.getContentResolver().insert(Uri.parse("content://org.velvoza.vgjr.SETTINGS"), values);
        } catch (Exception o_O) {
            Log("Setting could not be stored: " + o_O);
        }
    }

    //return a ServerRequest to the GUI thread
    private void RequestReturn(ServerRequest request, ServerResponse response) {
        try {
            Log("returning request...");
            // A failed reply is handled in order: show its message, drop the session on ERROR or
            // NETWORK so the next URL has no session segment, then call error.
            if (response.Success()) {
                Log("positive request");
                //request was successful
                request.success(response);
            } else {
                Log("negative request");
                if (response.Message != null && activityIsActiveForGUI()) { //there was a message to be shown?
                    activity.ShowMessage(response.Message);
                }
                if (response.State() == ResponseState.ERROR || response.State() == ResponseState.NETWORK) {
                    //reset http session if there was an error or no connection
                    httpSession = null;
                }
                request.error(response);
            }
        } catch (Exception o_O) {
            Error(null, o_O);
        } finally {
            // Pairs with IncrementRequestCounter in doRequest, and runs even when a callback
            // throws.
            if (activityIsActiveForGUI()) activity.DecrementRequestCounter(response);
        }
    }

    //generates a basic JSON data structure with only the current state (for server messages)
    private JSONObject getResponseObject(ResponseState state) {
        JSONObject result = new JSONObject();
        try {
            // Stores the state's ordinal under st, so the number depends on ResponseState's
            // declaration order.
            result.put("st", state.ordinal());
        } catch (JSONException o_O) {
            Error(null, o_O);
        }
        return result;
    }

    //invoked by the requests working thread, to process the server request and retreive the server response
    private ServerResponse RequestConnect(String serverURL, String api, boolean useSession, ServerRequest request) {
        try {
            Log("sending request...");
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Without an active connected network the server is not contacted and a NETWORK reply
            // is returned.
            if (networkInfo != null && networkInfo.isConnected()) {
                //network is connected
                int retryPOSTCount = 0;
                // Loops only to retry; every other outcome returns from inside the loop.
                while (true) {
                    //always re-evaluate url!
                    String url = serverURL;
                    // The URL is rebuilt on each pass because the previous reply's si may have
                    // changed httpSession; with session abc it becomes SERVER_URL +
                    // (S(abc))/Api.ashx.
                    if (useSession && httpSession != null)
                        url += "(S(" + httpSession + "))/";
                    url += api;
                    // With raw Content the command, ids and parameters go in the query string,
                    // values URL-encoded and keys not, so a parameter a with value x y becomes
                    // &a=x+y.
                    if (request.Content != null) {
                        url += "?cmd=" + request.Command;
                        if (request.GUID != null) {
                            url += "&guid=" + request.GUID;
                        }
                        if (request.CID != null) {
                            url += "&cid=" + request.CID;
                        }
                        if (request.Parameters != null) {
                            Iterator<String> keysIterator = request.Parameters.keys();
                            while (keysIterator.hasNext()) {
                                String key = keysIterator.next();
                                url += "&" + key + "=" + URLEncoder.encode(String.valueOf(request.Parameters.get(key)), "UTF-8");
                            }
                        }
                    }
                    HttpURLConnection connection = (HttpURLConnection)
                            new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setInstanceFollowRedirects(true);
                    connection.setDoInput(true);
                    // Both branches send a body, so output is turned on and POST is always used.
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    Log("writing request content...");
                    if (request.Content != null) {
                        connection.setRequestProperty("Content-Type", "application/octet-stream");
                        connection.setRequestProperty("Content-Length", Integer.toString(request.Content.length));
                        OutputStream os = connection.getOutputStream();
                        os.write(request.Content);
                        os.flush();
                        os.close();
                    } else {
                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        // cmd, guid and cid are written into the request's own Parameters object,
                        // so they stay on it after the call and on each retry.
                        JSONObject json = request.Parameters;
                        if (json == null) json = new JSONObject();
                        json.put("cmd", request.Command);
                        if (request.GUID != null) json.put("guid", request.GUID);
                        if (request.CID != null) json.put("cid", request.CID);
                        OutputStream os = connection.getOutputStream();
                        os.write(json.toString().getBytes("UTF-8"));
                        os.flush();
                        os.close();
                    }
                    Log("request content written");
                    connection.connect();
                    // Only HTTP 200 is read; any other status gives the generic ERROR reply below.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Log("reading response content...");
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        StringBuilder responseStrBuilder = new StringBuilder();
                        try {
                            String inputStr;
                            // readLine drops the line breaks, so the reply is joined into one
                            // string before JSON parsing.
                            while ((inputStr = streamReader.readLine()) != null) {
                                responseStrBuilder.append(inputStr);
                            }
                        } finally {
                            streamReader.close();
                            // Closing in finally also releases the connection when reading throws.
                            connection.disconnect();
                        }
                        try {
                            JSONObject response = new JSONObject(responseStrBuilder.toString());
                            ServerResponse result = new ServerResponse(request.DefaultErrorMessage, response);
                            if (useSession) {
                                // With a session, each parsed reply replaces httpSession, and a
                                // reply without si clears it.
                                httpSession = result.Response.optString("si", null);
                            }
                            if (result.Success()) {
                                //processing was sucessful
                                request.work(result);
                                return result;
                            } else if (result.State() == ResponseState.NOK) {
                                //semi error cases, use response from server
                                return result;
                            } else if (result.State() == ResponseState.ERROR) {
                                //full or more important error cases, generate generic response
                                result.Message = context.getResources().getString(R.string.msg_public_unknown_error_occured);
                                // For ERROR the server's message is replaced by the generic text.
                                return result;
                            } else {
                                //connection error cases, try again!
                                if (++retryPOSTCount < 5) {
                                    continue;
                                }
                                Log("HTTP Call exceeded 5 retries");
                                return new ServerResponse(context.getResources().getString(R.string.msg_public_unknown_error_occured), getResponseObject(ResponseState.ERROR));
                            }
                        } catch (Exception o_O) {
                            //invalid JSON message
                            Log("JSON response could not be parsed" + (o_O.getMessage() != null ? ": " + o_O.getMessage() : ""));
                            // An exception thrown by request.work also lands here and turns a
                            // successful reply into this ERROR response.
                            return new ServerResponse(context.getResources().getString(R.string.msg_public_unknown_error_occured), getResponseObject(ResponseState.ERROR));
                        }
                    }
                    Log("HTTP ResponseCode != 200");
                    connection.disconnect();
                    return new ServerResponse(context.getResources().getString(R.string.msg_public_unknown_error_occured), getResponseObject(ResponseState.ERROR));
                }
            }
            Log("network not connected");
            return new ServerResponse(context.getResources().getString(R.string.msg_public_network_not_connected), getResponseObject(ResponseState.NETWORK));
        } catch (Exception o_O) {
            Log("Could not connect to server" + (o_O.getMessage() != null ? ": " + o_O.getMessage() : ""));
            // Exceptions while connecting, writing or reading give a NETWORK reply, which also
            // makes RequestReturn drop the session.
            return new ServerResponse(context.getResources().getString(R.string.msg_public_could_not_connect) + (o_O.getMessage() != null ? ": " + o_O.getMessage() : ""), getResponseObject(ResponseState.NETWORK));
        }
    }

    //return true if GUI can be used
    private boolean activityIsActiveForGUI() {
        // A non-null activity with Inactive false.
        return activity != null && !activity.Inactive;
    }

    //invoked by DoRequest method, to handle a new request object
    private ServerResponse doRequest(final ServerRequest request) {
        // Raised once per request; RequestReturn lowers it again in its finally block.
        if (activityIsActiveForGUI())
            activity.IncrementRequestCounter(request.ShowBusyIndicator);
        if (!request.Syncron) {
            // The network call runs on the AsyncTask worker, and onPostExecute delivers the result
            // on the GUI thread; the caller gets null at once.
            new AsyncTask<ServerRequest, Void, ServerResponse>() {
                @Override
                protected ServerResponse doInBackground(ServerRequest... param) {
                    return RequestConnect(SERVER_URL, "Api.ashx", true, param[0]);
                }

                @Override
                protected void onPostExecute(ServerResponse response) {
                    RequestReturn(request, response);
                }
            }.execute(request);
            return null;
        } else {
            // A Syncron request blocks the calling thread through the network call and the
            // callbacks, and its reply is also returned.
            ServerResponse response = RequestConnect(SERVER_URL, "Api.ashx", true, request);
            RequestReturn(request, response);
            return response;
        }
    }

    //invoked publicly, to handle a new request object
    protected ServerResponse DoRequest(final ServerRequest request) {
        try {
            // Once the checks have passed, requests go straight to doRequest.
            if (readyToWork) {
                return doRequest(request);
            }
            if (!request.Syncron) {
                //check maintenance state and client version before the first request
                ServerRequest task = new ServerRequest("VGRS_GETSTATE", null, null, null, null, null, false, false);
                new AsyncTask<ServerRequest, Void, ServerResponse>() {
                    @Override
                    protected ServerResponse doInBackground(ServerRequest... param) {
                        // The state check goes to WWW_URL without a session, with the command both
                        // in the API path and in the JSON body.
                        return RequestConnect(WWW_URL, "api?cmd=VGRS_GETSTATE", false, param[0]);
                    }

                    @Override
                    protected void onPostExecute(ServerResponse response) {
                        try {
                            // Only a NOK state blocks; an ERROR or NETWORK result from the state
                            // check still goes on to the version check.
                            if (response.State() != ResponseState.NOK) {
                                JSONObject parameters = new JSONObject();
                                parameters.put("version", Connector.this.versionName);
                                // The version check calls doRequest directly, so it skips this
                                // gate and uses the session server.
                                doRequest(new ServerRequest("MOB_CHECK_VERSION", null, null, parameters, null, null, false, false) {
                                    @Override
                                    public void success(ServerResponse response) throws Exception {
                                        // The flag is set before the held request is sent, so
                                        // requests made from its callbacks skip the checks.
                                        readyToWork = true;
                                        doRequest(request);
                                    }

                                    @Override
                                    public void error(ServerResponse response) throws Exception {
                                        // Only NOK means the version is outdated; a check that could
                                        // not be made hands its failure on to the request.
                                        if (response.State() != ResponseState.NOK) request.error(response);
                                        else if (activityIsActiveForGUI()) activity.ShowMessage(context.getResources().getString(R.string.msg_public_version_outdated));
                                    }
                                });
                            } else {
                                // In maintenance only the message is shown; neither callback of
                                // the held request is called.
                                if (activityIsActiveForGUI()) activity.ShowMessage(context.getResources().getString(R.string.msg_public_maintenance));
                            }
                        } catch (Exception o_O) {
                            Error(null, o_O);
                        }
                    }
                }.execute(task);
                return null;
            }
            // A synchronous request before the checks is refused: an error entry is recorded and
            // uploaded, and null is returned.
            Error("Synchroner Aufruf ohne vorherige Maintenance-Pr\u00fcfung nicht erlaubt.", null);
            return null;
        } catch (Exception o_O) {
            Error(null, o_O);
            return null;
        }
    }
}
