/*
 * Stands in for Request of the com.ibm.mqttv3.binding library (LwM2M carried over MQTT), which can't be had: only
 * the members this code calls, written from its callers. A request's parameters are its payload's k=v pairs
 * joined with '&'.
 */
package com.ibm.mqttv3.binding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Request {

    private final String op;
    private final String sender;
    private final String app;
    private final String token;
    private final String path;
    private final String payload;

    Request(String op, String sender, String app, String token, String path, String payload) {
        this.op = op;
        this.sender = sender;
        this.app = app;
        this.token = token;
        this.path = path;
        this.payload = payload;
    }

    public static List<String> getParameters(String content) {
        List<String> params = new ArrayList<String>();
        if (content != null && !content.isEmpty()) {
            params.addAll(Arrays.asList(content.split("&")));
        }
        return params;
    }

    public String getPayloadText() {
        return payload;
    }

    /** The topic's path after the token, e.g. "rd/{regId}". */
    public String getPath() {
        return path;
    }

    String getSender() {
        return sender;
    }

    String getApp() {
        return app;
    }

    String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return op + " " + path + " from " + sender + ": " + payload;
    }
}
