/*
 * Provides the shared lifecycle, login, billing and busy-indicator behaviour that concrete screens
 * inherit, with subclasses supplying the layout, toolbar title, content setup and post-login
 * policy. onCreate builds a Connector tagged with the subclass, restores the saved session and
 * identifier, sets up the toolbar and the busy dialog, binds the in-app billing service on a
 * background thread and then starts the login check. checkLogin, guarded by a one-permit
 * semaphore, verifies the stored client ID with the server; a host redirect or a freshly issued
 * free-trial ID is stored and the activity is recreated, while a valid ID fills the toolbar and
 * calls the subclass's display(). When the billing service connects, owned purchases are sent to
 * the server, consumed on confirmation, and the activity is recreated so the new credits are
 * loaded. IncrementRequestCounter and DecrementRequestCounter share a counter that drives the
 * toolbar spinner, the blocking dialog and what a toolbar tap does.
 */
package org.velvoza.vgjr;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all other Activities
 *
 */
public abstract class BaseActivity extends AppCompatActivity implements ServiceConnection {

    /**
     * Request code passed to startIntentSenderForResult for the purchase dialog; onActivityResult
     * compares against it to recognise the purchase outcome among other results.
     */
    public static final int REQUEST_CODE_BUY = 1812;
    /**
     * Set to true in onDestroy and not reset anywhere in this class.
     */
    public boolean Inactive = false;
    /**
     * Starts as true and is cleared only in onResume, so it is true before the first resume and
     * after every onPause.
     */
    public boolean Paused = true;
    ImageView busyIndicator;
    Toolbar toolbar;
    ProgressDialog busyIndicatorScreen;
    /**
     * Created first in onCreate; Log and Error both delegate to it, so neither may be called
     * before it exists.
     */
    protected Connector Connect;
    /**
     * Label shown in the about dialog and in the support mail subject; set by setIDInView and
     * carried across recreation through onSaveInstanceState and onCreate.
     */
    protected String customerIdentifier = null;
    /**
     * Assigned in onServiceConnected and cleared in onServiceDisconnected; it stays null until the
     * asynchronous bind completes, which CallPlayStorePurchase checks before using it.
     */
    public IInAppBillingService billingService;
    /**
     * Number of server requests currently counted as in flight; the spinner runs while it is above
     * zero, and toolbar taps only act when it is zero.
     */
    private int busyIndicatorCount = 0;

    /**
     * One permit, so only one login check is active per instance; checkLogin takes it and the
     * callback that ends the check (verification success or error, or the new-ID request) gives it
     * back, so a call from onResume while the onCreate check is still pending does nothing.
     */
    private Semaphore loginSemaphore = new Semaphore(1);

    /**
     * Read the login ID stored in settings (if any) and display in view
     */
    @Override
    protected void onCreate(Bundle state) {

        // Any failure during setup, including a missing view from the subclass layout, ends here
        // and is reported with a toast.
        try {

            //create connector, tagged with the calling activity
            String caller = "0";
            // One-character tag handed to the Connector: "L", "U" or "V" for the matching subclass
            // and "0" for any other.
            if (this instanceof ListActivity)
                caller = "L";
            else if (this instanceof UploadActivity)
                caller = "U";
            else if (this instanceof ViewActivity)
                caller = "V";
            // Built before super.onCreate and before the first Log call, because logging goes
            // through Connect.
            Connect = new Connector(this, caller, this);

            super.onCreate(state);
            Log("Connector initialized");

            // A non-null state means the activity is being recreated; the session and identifier
            // saved in onSaveInstanceState are put back before any request is made.
            if (state != null) {
                Connect.httpSession = state.getString("httpsession");
                customerIdentifier = state.getString("identifier");
            }

            //view
            Log("setting view...");
            // The subclass layout must contain the toolbar, toolbar_action and
            // toolbar_busy_indicator views used below, otherwise findViewById returns null and the
            // following calls throw into the catch at the end.
            setContentView(getLayoutId());

            //show processing indicator
            busyIndicator = (ImageView) findViewById(R.id.toolbar_busy_indicator);
            // A new instance starts idle with the state_upload background until the first request
            // starts the spinner.
            busyIndicatorCount = 0;
            busyIndicator.setBackgroundResource(R.drawable.state_upload);

            //busy indicator screen
            Log.d("VGRS", "Busyscreen create");
            // Spinner dialog that cannot be cancelled by the user; IncrementRequestCounter shows
            // it on request and it is dismissed when the counter returns to zero, in onStop and in
            // onDestroy.
            busyIndicatorScreen = new ProgressDialog(this);
            busyIndicatorScreen.setMessage(getResources().getString(R.string.dialog_pleasewait));
            busyIndicatorScreen.setIndeterminate(true);
            busyIndicatorScreen.setCancelable(false);
            busyIndicatorScreen.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            //action bar
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            TextView actionView = (TextView) findViewById(R.id.toolbar_action);
            // The toolbar caption comes from the subclass through getActionTitle.
            actionView.setText(getActionTitle());

            //create connection to google play
            new AsyncTask<Void, Void, Void>() {
                // Binding is started off the main thread; the result arrives later through
                // onServiceConnected or onServiceDisconnected, since this activity is the
                // ServiceConnection.
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Log("Binding Billing Service...");
                        //try to bind in-app billing service (will be used for direct payments)
                        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                        // Restricting the intent to the store package makes it explicit, which
                        // bindService requires on newer Android releases instead of accepting an
                        // implicit action.
                        serviceIntent.setPackage("com.android.vending");
                        bindService(serviceIntent, BaseActivity.this, BIND_AUTO_CREATE);
                        Log("Binding of Billing service done.");

                    } catch (Exception e) {
                        Log("Billing Service could not be bind: " + e.getMessage());
                        // The "-1" suffix separates this failure from the other billing error
                        // messages, which use "-2", "-3" and "-4".
                        ShowMessage(getResources().getString(R.string.msg_purchase_in_app_billing_error) + "-1: " + e.getMessage());
                    }

                    return null;
                }
            }.execute();

            // Runs last because its callbacks write to the toolbar views and call display(), which
            // need the layout and toolbar set up above.
            checkLogin();
            Connect.TryToSendClientErrors();

        } catch (Exception e) {
            Error("Error while initializing", e, true);
        }
    }

    /**
     * Either verifies the stored ID or requests a new one; the permit taken here is handed to the
     * asynchronous callbacks, which release it when they finish, so it is not released on the
     * normal path inside this method.
     */
    private void checkLogin() throws JSONException {

        try {
            //only one login check at a time
            if(loginSemaphore.tryAcquire()) {

                //first check ID
                Log("loading ID...");
                // The persisted client ID decides the branch: a value accepted by IsValidID is
                // verified with the server, anything else, including no stored value, leads
                // straight to requesting a free-trial ID.
                final String clientID = Connect.GetSetting("id");

                if (Util.IsValidID(clientID)) {
                    Log("ID found, checking...");
                    //CHECK ID
                    Connect.DoRequest(new ServerRequest("MOB_CHECK_CLIENT_ID", null, clientID, null, null, null, false, false) {
                        @Override
                        public void success(ServerResponse res) throws Exception {
                            try {
                                Log("ID valid");
                                // When the server names a host ID, that ID replaces the stored one
                                // and recreate() makes the new instance verify it from onCreate.
                                if (Util.IsValidID(res.Response.optString("hostid", null))) {
                                    //login user stored as host
                                    Log("redirecting to host id...");
                                    Connect.SetSetting("id", res.Response.getString("hostid"));
                                    loginSemaphore.release();
                                    recreate();
                                } else {
                                    String email = res.Response.optString("email", null);
                                    // Type 0 counts as a regular account; any other type shows the
                                    // free-trial title in the toolbar.
                                    boolean isRegular = res.Response.getInt("type") == 0;
                                    int credits = res.Response.getInt("credits");
                                    // The identifier and toolbar are filled before display(), so
                                    // the subclass already sees customerIdentifier set.
                                    setIDInView(clientID, email, isRegular, credits);
                                    Log("entering specific activity...");
                                    display();
                                    loginSemaphore.release();
                                }
                            } catch (Exception ce) {
                                // On any failure the permit is freed before the exception is
                                // rethrown, so a broken response cannot block later checks.
                                loginSemaphore.release();
                                throw ce;
                            }
                        }

                        @Override
                        public void error(ServerResponse res) throws Exception {

                            try {
                                // Only a NOK response means the stored ID is rejected and needs
                                // replacing. Any other error keeps the ID and just frees the
                                // permit, so the next onResume retries the check.
                                if (res.State() == ResponseState.NOK) {
                                    Log("ID invalid, requesting new one...");
                                    // The permit is not released here; retrieveNewClientID's
                                    // callbacks release it.
                                    retrieveNewClientID();
                                } else
                                    loginSemaphore.release();
                            } catch (Exception ce) {
                                loginSemaphore.release();
                                throw ce;
                            }
                        }
                    });

                } else {
                    Log("no ID stored, requesting new one...");
                    retrieveNewClientID();
                }
            }
        } catch (Exception e) {
            // Exceptions from reading the setting or dispatching the request free the permit and
            // propagate to onCreate or onResume, which report them through Error.
            loginSemaphore.release();
            throw e;
        }
    }

    /**
     * Shows the customer ID (or e-mail / free trial title) and the credits in the toolbar
     */
    private void setIDInView(final String nativeID, final String email, boolean isRegular, final int credits) throws Exception {

        //update customer identifier and header action bar title
        Log("updating customer ID...");
        TextView idView = (TextView) findViewById(R.id.toolbar_title);
        // Example: a regular account with email "a@b" and 5 credits shows "a@b [5]"; without email
        // it shows the ID; a non-regular account shows the free-trial title; 0 credits adds no
        // bracket.
        String title = isRegular ?
                (email != null && !email.isEmpty() ? email : nativeID) :
                getResources().getString(R.string.title_freetrial);
        if (credits > 0)
            title += " [" + credits + "]";
        idView.setText(title);

        // Priority for the identifier is email, then the full ID for regular accounts, else the
        // first six characters of the ID, which needs the ID to have at least six characters.
        if (email != null && !email.isEmpty()) {
            customerIdentifier = email;
        }
        else if (isRegular) {
            customerIdentifier = nativeID;
        } else {
            customerIdentifier = nativeID.substring(0, 6);
        }
    }

    /**
     * Opens a mail composer for the receiver with optional subject and body; if no app accepts the
     * intent the exception becomes a toast rather than an error report.
     */
    protected void OpenEMail(String receiver, String subject, String text) {
        try {
            Log("Starting E-Mail intent...");
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // The mailto URI restricts the ACTION_SENDTO intent to mail apps.
            intent.setData(Uri.parse("mailto:" + receiver)); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, receiver);
            if (subject != null)
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (text != null)
                intent.putExtra(Intent.EXTRA_TEXT, text);

            this.startActivity(intent);
            Log("E-Mail intent started.");
        } catch (Exception e) {
            ShowMessage(getResources().getString(R.string.msg_public_email_not_available));
        }
    }

    /**
     * If no app can view the URL, startActivity throws and the user gets a toast instead.
     */
    protected void OpenBrowser(String url) {

        try {
            this.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
        } catch (Exception e) {
            ShowMessage(getResources().getString(R.string.msg_public_browser_not_available));
        }
    }

    //show message with toast
    protected void ShowMessage(String message) {

        try {
            // A failure here is reported with showMessage false, so Error does not call
            // ShowMessage again and cannot loop.
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Error(null, e, false);
        }
    }

    /**
     * Requests a new free trial client id from the server and saves it in the preferences
     */
    private void retrieveNewClientID() throws JSONException {

        Log("retrieving new id...");
        JSONObject o = new JSONObject();
        // The request tells the server the platform and the current language code from
        // getLanguage.
        o.put("source", "ANDROID");
        o.put("ln", getLanguage());

        Connect.DoRequest(new ServerRequest("MOB_GET_FREE_TRIAL", null, null, o, null, null, false, false) {
            @Override
            public void success(ServerResponse res) throws Exception {
                try {
                    //save new ID and re-create
                    Log("new ID retrieved");
                    Connect.SetSetting("id", res.Response.getString("cid"));
                    loginSemaphore.release();
                    recreate();
                } catch (Exception ce) {
                    loginSemaphore.release();
                    throw ce;
                }
            }

            @Override
            public void error(ServerResponse res) throws Exception {
                loginSemaphore.release();
                Log("new ID could not be retrieved");
            }
        });
    }

    /**
     * Shows a dialog in which the user enters an existing client ID; it is stored only after the
     * server verifies it.
     */
    private void loginCalled() {

        Log("menue login called");

        //instantiate dialog
        Log("instantiating dialog view...");
        LayoutInflater layoutInflater = LayoutInflater.from(BaseActivity.this);
        View promptView = layoutInflater.inflate(R.layout.prompt, null);
        final EditText input = (EditText) promptView.findViewById(R.id.textLogin);

        // Set an EditText view to get user input
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BaseActivity.this);
        alertDialogBuilder.setView(promptView);
        // Back and outside taps do not close it; only the Cancel button or a verified ID does.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(getResources().getString(R.string.dialog_login_title));
        // The empty listener only makes the OK button exist; the real handler is attached after
        // show() below, because the default handler dismisses the dialog on every click, even for
        // an invalid ID.
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    Log("dialog submitted with cancel, cancelling..");
                    dialog.cancel();
                } catch (Exception e) {
                    Error(null, e, false);
                }
            }
        });

        Log("showing dialog view...");
        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
        // getButton returns the button only once the dialog has been shown, so this must follow
        // dialog.show().
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    Log("dialog submitted with ok");
                    final String clientID = input.getText().toString();
                    // Only input of exactly 14 characters is sent; for example 13 characters gives
                    // the invalid-ID toast and the dialog stays open for another try.
                    if (!clientID.isEmpty() && clientID.length() == 14) {

                        Log("checking entered ID...");
                        Connect.DoRequest(new ServerRequest("MOB_CHECK_CLIENT_ID", null, clientID, null, null, getResources().getString(R.string.msg_login_id_could_not_be_verified), true, false) {
                            @Override
                            public void success(final ServerResponse c) throws Exception {
                                Log("entered ID could be verified");
                                // The verified ID replaces the stored one; allowLogin decides
                                // whether this screen finishes or is recreated to log in with the
                                // new ID from onCreate.
                                Connect.SetSetting("id", clientID);
                                dialog.dismiss();
                                if (!allowLogin()) {
                                    BaseActivity.this.finish();
                                } else
                                    recreate();
                            }

                            @Override
                            public void error(final ServerResponse c) throws Exception {
                                // The dialog stays open after a failed verification so the user
                                // can correct the ID.
                                Log("entered ID could not be verified");
                            }
                        });
                    } else {
                        Log("entered ID is invalid");
                        ShowMessage(getResources().getString(R.string.msg_login_id_is_invalid));
                    }
                } catch (Exception e) {
                    Error(null, e, false);
                }
            }
        });
    }

    /**
     * check if the activity may be recreated after a login, otherwise it is finished
     */
    protected abstract boolean allowLogin();

    /**
     * save current id
     */
    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Stores the two values that onCreate reads back when the state bundle is non-null.
        try {
            super.onSaveInstanceState(out);
            out.putString("httpsession", Connect.httpSession);
            out.putString("identifier", customerIdentifier);
        } catch (Exception e) {
            Error(null, e, false);
        }
    }

    /**
     * Clean memory
     */
    @Override
    protected void onDestroy() {

        try {
            super.onDestroy();

            // Dismissing the dialog here keeps it from outliving the activity window.
            Inactive = true;
            if(busyIndicatorScreen != null)
                busyIndicatorScreen.dismiss();
            //unbind in-app billing service
            try {
                Log("Unbinding billing service...");
                unbindService(this);
                Log("Billing service unbinding done.");
            } catch (Exception e) {
                Log("Error while trying to unbind billing service: " + e.getMessage());
            }

            Log("---ACTIVITY DESTROYED---");
        } catch (Exception e) {
            Error(null, e, false);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            //dismiss busy indicator
            if(busyIndicatorScreen != null)
                busyIndicatorScreen.dismiss();
            Log("---ACTIVITY STOPPED---");
        }
        catch(Exception e) {
            Error(null, e, false);
        }
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
            Paused = true;
        } catch (Exception e) {
            Error(null, e, false);
        }
    }

    @Override
    protected void onResume() {

        try {
            super.onResume();

            // The login check runs on every resume, so a check that failed earlier is retried; it
            // is skipped while an earlier check still holds the permit.
            Paused = false;
            Log("---ACTIVITY RESUMED---");
            checkLogin();
            //trigger start of upload service
            try {
                // The upload service is started on every resume; a failure is reported through the
                // connector only, without a toast.
                startService(new Intent(this, UploadService.class));
            } catch (Exception e) {
                Connect.Error("Error while re-triggering background task", e);
            }

        } catch (Exception e) {
            Error(null, e, false);
        }
    }

    protected void Log(String message) {
        Connect.Log(message);
    }

    /**
     * With showMessage set, the user sees the generic error text plus msg on a new line, e.g. msg
     * "X" gives the generic text, a line break and "X"; the report always goes to Connect.Error,
     * even when e is null.
     */
    protected void Error(final String msg, Exception e, boolean showMessage) {

        if (showMessage)
            ShowMessage(getResources().getString(R.string.msg_public_unknown_error_occured) + (msg != null ? "\n" + msg : ""));

        Connect.Error(msg, e);
    }

    /**
     * initiate current view/menue
     */
    protected abstract void display();

    /**
     * action page title
     */
    protected abstract String getActionTitle();

    /**
     * layout resource id of the activity
     */
    protected abstract int getLayoutId();

    // Menu implementation
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu, menu);
            return true;
        } catch (Exception e) {
            Error(null, e, false);
            return false;
        }
    }

    /**
     * Open PriceList
     */
    private void openPriceList() {
        //open browser
        String cid = Connect.GetSetting("id");
        OpenBrowser("https://www.vendor-site.example/?ln=" + getLanguage() + "&st=order" + (cid != null ? "&cl=" + cid : ""));
    }

    private void openWebsite() {
        //open browser
        String cid = Connect.GetSetting("id");
        // Same as openPriceList but with st=product instead of st=order.
        OpenBrowser("https://www.vendor-site.example/?ln=" + getLanguage() + "&st=product" + (cid != null ? "&cl=" + cid : ""));
    }

    /**
     * Purchase Item
     */
    public void ShowDefaultPurchaseItem() {

        // Asks the server which item to sell and passes the returned "playstore" value to
        // CallPlayStorePurchase; a server error is only logged.
        try {
            Log("Requesting default purchase item from server...");
            Connect.DoRequest(new ServerRequest("MOB_GETCHECKOUTDEFAULT", null, null, null, null, null, false, false) {
                @Override
                public void success(ServerResponse res) throws Exception {

                    Log("Default Purchase item successfully received, decoding...");
                    String item = res.Response.getString("playstore");
                    CallPlayStorePurchase(item);
                }

                @Override
                public void error(ServerResponse res) throws Exception {
                    Log("Default Purchase item could not be requested: " + res.Message);
                }
            });


        } catch (Exception e) {

            Connect.Error(null, e);
        }
    }

    /**
     * Starts a store purchase for the given item when billing is available, otherwise offers the
     * price list in the browser.
     */
    public void CallPlayStorePurchase(final String item) {

        try {

            Log("Credit Purchase needed, proceeding...");

            // Billing API version 3 with type "inapp"; a result of 0 means supported. A service
            // not yet bound counts as unsupported and takes the fallback dialog.
            if (billingService != null && billingService.isBillingSupported(3, this.getPackageName(), "inapp") == 0) {

                Log("In app billing is supported, proceeding...");

                new AsyncTask<Void, Void, Bundle>() {
                    @Override
                    protected Bundle doInBackground(Void... params) {
                        Bundle buyIntentBundle = null;
                        try {
                            Log("Requesting buy intent " + item + " from server...");
                            // The developer payload packs language and client ID, e.g. "l-de-i-"
                            // followed by the stored ID for a German locale.
                            buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
                                    item, "inapp", "l-" + getLanguage() + "-i-" + Connect.GetSetting("id"));
                            Log("Buy intent successfully received.");
                        } catch (Exception e) {
                            // On failure null is returned, which onPostExecute reports with error
                            // code "-".
                            Error("Error while requesting buy intent", e, false);
                        }

                        return buyIntentBundle;
                    }

                    @Override
                    protected void onPostExecute(Bundle buyIntentBundle) {
                        try {
                            super.onPostExecute(buyIntentBundle);

                            // A RESPONSE_CODE of 0 means a buy intent was issued; any other code,
                            // or a null bundle, becomes a "-2" error toast showing the code.
                            if (buyIntentBundle != null && buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                                Log("Getting pending intent for checkout...");
                                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                Connect.Debug("Starting Google Playstore dialog...");
                                // The purchase UI runs as a separate activity and its result comes
                                // back to onActivityResult under REQUEST_CODE_BUY.
                                startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE_BUY, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                            } else {
                                Error(getResources().getString(R.string.msg_purchase_in_app_billing_error) + "-2. Error code: " + (buyIntentBundle == null ? "-" : buyIntentBundle.getInt("RESPONSE_CODE")), null, true);
                            }
                        } catch (Exception e) {
                            Error(getResources().getString(R.string.msg_purchase_in_app_billing_error) + "-3: " + e.getMessage(), e, true);
                        }
                    }
                }.execute();
            } else {
                //in app billing not supported
                Connect.Debug("In app billing is not supported.");
                // Fallback when billing is missing or unsupported: OK opens the price list in the
                // browser, Cancel just closes the dialog.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setMessage(getResources().getString(R.string.msg_purchase_in_app_billing_not_supported));
                alertDialogBuilder.setTitle(getResources().getString(R.string.dialog_confirmation));
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            //open price list in browser
                            openPriceList();
                        } catch (Exception e) {
                            Error(null, e, false);
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            Error(null, e, false);
                        }
                    }
                });
                alertDialogBuilder.create().show();
            }
        } catch (Exception e) {
            Error(getResources().getString(R.string.msg_purchase_in_app_billing_error) + "-4: " + e.getMessage(), e, true);
        }
    }

    /**
     * Returns the current locale's language code, or "en" if it cannot be read.
     */
    protected String getLanguage() {
        try {
            return getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
            Error(null, e, false);
            return "en";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        try {

            Log("Received Activity Result...");

            if (requestCode == REQUEST_CODE_BUY) {

                Log("Request was BUY");

                // Recreating rebinds the billing service in onCreate, and onServiceConnected then
                // finds the new purchase and sends it to the server for booking and consumption.
                if (resultCode == RESULT_OK) {
                    Connect.Debug("Successfull in-app purchase received. Recreating for comsuming...");
                    recreate();
                } else {
                    Connect.Debug("In-app purchase received as NOT successfull: " + resultCode);
                }
            }

        } catch (Exception e) {

            Error(null, e, false);

        }
    }

    //IN-APP BILLING: disconnected from billing service
    @Override
    public void onServiceDisconnected(ComponentName name) {

        // Later purchase attempts see null and take the unsupported path until the service
        // connects again.
        billingService = null;
    }

    //IN-APP BILLING: connected/received billing service
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        try {
            Log("Billing service connection received, trying to dereference...");
            // Wraps the binder in the billing interface; everything after it queries owned, not
            // yet consumed purchases.
            billingService = IInAppBillingService.Stub.asInterface(service);
            Log("Dereferencing  of service connection done.");

            Log("Checking for former purchases...");
            // The null continuation token requests the first page of owned items.
            Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            Log("Result of purchase request: " + response);
            if (response == 0) {

                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> purchaseSignatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                // Data and signature lists must pair up index by index; a missing list or a size
                // mismatch is reported and no purchase is sent.
                if (purchaseDataList == null && purchaseSignatureList == null) {
                    Log("No purchase data information available");
                } else if (purchaseDataList == null) {
                    Connect.Error("purchaseDataList is null, but purchaseSignatureList has size of " + purchaseSignatureList.size(), null);
                } else if (purchaseSignatureList == null) {
                    Connect.Error("purchaseSignatureList is null, but purchaseDataList has size of " + purchaseDataList.size(), null);
                } else if (purchaseDataList.size() != purchaseSignatureList.size()) {
                    Connect.Error("purchaseDataList size " + purchaseDataList.size() + " !=  purchaseSignatureList size " + purchaseSignatureList.size(), null);
                } else {

                    Connect.Debug("Amount of purchase data information: " + purchaseDataList.size());

                    for (int l = 0; l < purchaseDataList.size(); l++) {

                        Connect.Debug("Reading purchase token and signature " + l + "...");
                        String purchaseData = purchaseDataList.get(l);
                        String signature = purchaseSignatureList.get(l);

                        Connect.Debug("Informing server about purchase...");
                        JSONObject rData = new JSONObject();
                        // Both strings are Base64-encoded from UTF-8 bytes, with NO_WRAP so the
                        // values contain no line breaks inside the JSON.
                        rData.put("data", Base64.encodeToString(purchaseData.getBytes("UTF-8"), Base64.NO_WRAP));
                        rData.put("signature", Base64.encodeToString(signature.getBytes("UTF-8"), Base64.NO_WRAP));
                        Connect.DoRequest(new ServerRequest("IPN_PLAYSTORE", null, null, rData, null, null, false, false) {
                            @Override
                            public void work(ServerResponse res) throws Exception {

                                Connect.Debug("VGRS Server confirmed payment, consuming purchase token..");

                                //notify Google Play to consume purchase now it has been paid into account
                                String purchaseToken = res.Response.getString("purchaseToken");
                                int consumeResult = billingService.consumePurchase(3, getPackageName(),
                                        purchaseToken);

                                if (consumeResult == 0)
                                    Connect.Debug("INFO: Purchase was consumed successfully.");
                                else
                                    Connect.Error("VGRS confirmed payment, but purchase could not be consumed successfully: " + consumeResult, null);
                            }

                            // Recreating reruns the login check, which reloads the credit count
                            // shown in the toolbar.
                            @Override
                            public void success(ServerResponse res) throws Exception {
                                //restart app
                                Connect.Debug("Restarting for re-login...");
                                ShowMessage(getResources().getString(R.string.msg_purchase_done));
                                recreate();
                            }

                            @Override
                            public void error(ServerResponse res) throws Exception {
                                // VGRS Server not accepted purchase
                                Connect.Error("VGRS Server did not confirm payment!", null);
                                ShowMessage(getResources().getString(R.string.msg_purchase_error));
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            Error(null, e, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        try {

            Log("menue called");

            // After any handled item the call still falls through to the superclass, whose return
            // value is returned.
            switch (item.getItemId()) {
                case R.id.dialog_help_item: {
                    Log("menue help called");
                    //instantiate dialog
                    Log("instantiating dialog view...");
                    LayoutInflater layoutInflater = LayoutInflater.from(BaseActivity.this);
                    // About dialog with contact and privacy-policy links and the account label.
                    View promptView = layoutInflater.inflate(R.layout.about, null);

                    //set contact link
                    promptView.findViewById(R.id.textAboutHelp).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // The mail subject carries the customer identifier in parentheses
                                // when one is known; the body is a single ".".
                                OpenEMail("support@vendor-site.example",
                                        getResources().getString(R.string.label_about_contact_us_subject_notranslate) + (customerIdentifier != null ? " (" + customerIdentifier + ")" : ""), ".");
                            } catch (Exception e) {
                                Error(null, e, false);
                            }
                        }
                    });

                    //set pp link
                    promptView.findViewById(R.id.textAboutPP).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                OpenBrowser("https://www.vendor-site.example/privacypolicy.html");
                            } catch (Exception e) {
                                Error(null, e, false);
                            }
                        }
                    });

                    //set account no.
                    ((TextView) promptView.findViewById(R.id.textAboutAccount)).setText(customerIdentifier != null ? customerIdentifier : "---");

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BaseActivity.this);

                    alertDialogBuilder.setView(promptView);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setTitle(getResources().getString(R.string.dialog_help_title));

                    Log("showing dialog view...");
                    alertDialogBuilder.create().show();
                    break;
                }
                case R.id.dialog_login_item:

                    Log("menue login called");
                    loginCalled();

                    break;
                case R.id.dialog_purchase_item:

                    //call in-app buy service with default item
                    ShowDefaultPurchaseItem();

                    break;
                case R.id.dialog_pricelist_item: {
                    //open browser link
                    openPriceList();

                    break;
                }
                case R.id.dialog_website_item: {
                    //open browser link
                    openWebsite();

                    break;
                }
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
            Error(null, e, false);
            return false;
        }
    }

    /**
     * The first request (counter 0 to 1) swaps in the animated drawable and starts it; later ones
     * only count. The blocking dialog is shown whenever the caller asks, but is dismissed only
     * when the counter returns to zero.
     */
    public void IncrementRequestCounter(boolean showBusyIndicatorScreen) {

        try {
            busyIndicatorCount++;

            if (busyIndicatorCount == 1) {
                busyIndicator.setBackgroundResource(R.drawable.toolbar_spin);
                ((AnimationDrawable) busyIndicator.getBackground()).start();
            }
            if (showBusyIndicatorScreen) {
                Log.d("VGRS", "Busyscreen show");
                busyIndicatorScreen.show();
            }
        } catch (Exception e) {

            Error(null, e, false);
        }
    }

    /**
     * Each call balances one IncrementRequestCounter. When the counter reaches zero the spinner is
     * replaced by a state icon, the busy dialog is closed and a toolbar tap action is chosen from
     * the outcome of this last response.
     */
    public void DecrementRequestCounter(ServerResponse res) {

        try {
            busyIndicatorCount--;

            if (busyIndicatorCount == 0) {
                //stop animation of processing indicator
                busyIndicator.setBackgroundResource(res.State() == ResponseState.OK || res.State() == ResponseState.NOK ? R.drawable.state_upload : R.drawable.state_error);

                Log.d("VGRS", "Busyscreen dismiss");
                busyIndicatorScreen.dismiss();
                //on network errors the toolbar recreates the activity, otherwise it opens the login dialog
                if (res.State() == ResponseState.NETWORK) {
                    toolbar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (busyIndicatorCount == 0) {
                                    BaseActivity.this.recreate();
                                }
                            } catch (Exception e) {
                                Error(null, e, false);
                            }
                        }
                    });
                } else {
                    toolbar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (busyIndicatorCount == 0) {
                                    loginCalled();
                                }
                            } catch (Exception e) {
                                Error(null, e, false);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {

            Error(null, e, false);
        }
    }

    /**
     * Returns "null" for a null intent, otherwise the intent's own text followed by its extras.
     */
    protected String intentToString(Intent data) {
        if (data == null) {
            return "null";
        }

        return data.toString() + " " + bundleToString(data.getExtras());
    }

    /**
     * Example: a bundle with "a" mapped to int[]{1,2} and "b" to "x" gives "Bundle[a=[1, 2],
     * b=x]", in keySet order; a null bundle gives "Bundle[null]".
     */
    protected String bundleToString(Bundle bundle) {
        StringBuilder out = new StringBuilder("Bundle[");

        if (bundle == null) {
            out.append("null");
        } else {
            boolean first = true;
            for (String key : bundle.keySet()) {
                if (!first) {
                    out.append(", ");
                }

                out.append(key).append('=');

                Object value = bundle.get(key);

                // Arrays are expanded with Arrays.toString because appending an array directly
                // only prints its type and hash.
                if (value instanceof int[]) {
                    out.append(Arrays.toString((int[]) value));
                } else if (value instanceof byte[]) {
                    out.append(Arrays.toString((byte[]) value));
                } else if (value instanceof boolean[]) {
                    out.append(Arrays.toString((boolean[]) value));
                } else if (value instanceof short[]) {
                    out.append(Arrays.toString((short[]) value));
                } else if (value instanceof long[]) {
                    out.append(Arrays.toString((long[]) value));
                } else if (value instanceof float[]) {
                    out.append(Arrays.toString((float[]) value));
                } else if (value instanceof double[]) {
                    out.append(Arrays.toString((double[]) value));
                } else if (value instanceof String[]) {
                    out.append(Arrays.toString((String[]) value));
                } else if (value instanceof CharSequence[]) {
                    out.append(Arrays.toString((CharSequence[]) value));
                } else if (value instanceof Parcelable[]) {
                    out.append(Arrays.toString((Parcelable[]) value));
                } else if (value instanceof Bundle) {
                    // Nested bundles are rendered recursively in the same "Bundle[...]" form.
                    out.append(bundleToString((Bundle) value));
                } else {
                    // Any other value, including null, goes through StringBuilder.append(Object),
                    // which prints "null" for a null value.
                    out.append(value);
                }

                first = false;
            }
        }

        out.append("]");
        return out.toString();
    }
}
