/*
 * Holds one server call's command, ids, JSON parameters, optional byte content and display flags.
 * Callers subclass it anonymously and override success, error or work, whose base versions do
 * nothing.
 */
package org.velvoza.vgjr;

import org.json.JSONObject;

public class ServerRequest {
    byte[] Content;
    JSONObject Parameters;
    String GUID;
    String CID;
    String Command;
    String DefaultErrorMessage;
    boolean ShowBusyIndicator;
    boolean Syncron;

    public ServerRequest(String command, String guid, String cid, JSONObject parameters, byte[] content, String defaultErrorMessage, boolean showBusyIndicator, boolean syncron) {
        Command = command;
        Content = content;
        GUID = guid;
        CID = cid;
        Parameters = parameters;
        DefaultErrorMessage = defaultErrorMessage;
        ShowBusyIndicator = showBusyIndicator;
        Syncron = syncron;
    }

    public void success(ServerResponse response) throws Exception {
    }
    
    public void error(ServerResponse response) throws Exception {
    }

    public void work(ServerResponse response) throws Exception {
    }
}
