/*
 * Stands in for ResponseError of the com.ibm.mqttv3.binding library, which can't be had: the JSON error body the
 * servlets send, {"error":"<message>"}. The servlets pass it to Writer.format as the format string, so each % is
 * doubled and comes out as one.
 */
package com.ibm.mqttv3.binding;

import net.sf.json.JSONObject;

public class ResponseError {

    public static String genResponseError(String message) {
        JSONObject error = new JSONObject();
        error.put("error", message);
        return error.toString().replace("%", "%%");
    }
}
