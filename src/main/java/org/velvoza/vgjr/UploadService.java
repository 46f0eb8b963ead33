package org.velvoza.vgjr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * Sends the files of this client's started sessions in the background: it asks the server which
 * registered file comes next, sends that file's bytes and goes on until none is left, then stops.
 */
public class UploadService extends Service {

    private Connector Connect;
    /**
     * Set on the main thread in onStartCommand and cleared on the upload thread in finish, so it
     * is volatile.
     */
    private volatile boolean running = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (Connect == null)
                Connect = new Connector(this, "S", null);
            // Activities start the service on every resume; a running upload goes on alone.
            if (running)
                return START_NOT_STICKY;

            final String clientID = Connect.GetSetting("id");
            // Without a valid stored id there is nothing to upload for, so the service stops at
            // once.
            if (!Util.IsValidID(clientID)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            // Set before the first request, so a start that arrives while that answer is pending
            // returns early.
            running = true;

            // The first request is asynchronous, so it passes the state and version check that the
            // synchronous requests of the upload thread need.
            Connect.DoRequest(new ServerRequest("MOB_GETNEXTFILE", null, clientID, null, null, null, false, false) {
                @Override
                public void success(final ServerResponse response) throws Exception {
                    // The loop blocks on each request in turn, so it runs off the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            uploadAll(clientID, response);
                        }
                    }).start();
                }

                @Override
                public void error(ServerResponse response) throws Exception {
                    finish();
                }
            });
        } catch (Exception o_O) {
            Connect.Error(null, o_O);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each answer of MOB_GETNEXTFILE names a file by its session "guid", its entry "fg" and its
     * path "cd" (Base64 of UTF-8, as UploadActivity registered it).
     */
    private void uploadAll(String clientID, ServerResponse next) {
        try {
            // Ends on a missing or unsuccessful answer, which includes the server having no file
            // left.
            while (next != null && next.Success()) {
                String path = new String(Base64.decode(next.Response.getString("cd"), Base64.NO_WRAP), "UTF-8");
                Connect.Log("uploading " + path);
                JSONObject parameters = new JSONObject();
                parameters.put("fg", next.Response.getString("fg"));
                ServerResponse sent = Connect.DoRequest(new ServerRequest("MOB_UPLOADFILE", next.Response.getString("guid"), clientID, parameters, readFile(new File(path)), null, false, true));
                // A failed send ends this run. The next start asks the server again, and the
                // server decides which file comes next.
                if (sent == null || !sent.Success())
                    break;
                next = Connect.DoRequest(new ServerRequest("MOB_GETNEXTFILE", null, clientID, null, null, null, false, true));
            }
        } catch (Exception o_O) {
            Connect.Error(null, o_O);
        }
        // Reached after any exception too, so running is cleared and a later start can begin a new
        // run.
        finish();
    }

    private static byte[] readFile(File file) throws Exception {
        // A file that no longer exists has length 0, and FileInputStream then throws. uploadAll
        // catches this and stops the run.
        byte[] content = new byte[(int) file.length()];
        DataInputStream input = new DataInputStream(new FileInputStream(file));
        try {
            input.readFully(content);
        } finally {
            input.close();
        }
        return content;
    }

    private void finish() {
        running = false;
        stopSelf();
    }
}
