/*
 * Wraps a reply's message and JSON body. State reads st as a ResponseState ordinal, treating a
 * missing st as ERROR, and Success checks for OK.
 */
package org.velvoza.vgjr;

import org.json.JSONObject;

public class ServerResponse {
    String Message = null;
    JSONObject Response;
    Object WorkingObject = null;

    public ServerResponse(String message, JSONObject response) {
        Message = message;
        Response = response;
    }

    public ResponseState State() {
        int value = Response.optInt("st", ResponseState.ERROR.ordinal());
        return ResponseState.values()[value];
    }

    public boolean Success() {
        return State() == ResponseState.OK;
    }
}
