/*
 * Stands in for ResponseCode of the com.ibm.mqttv3.binding library (LwM2M carried over MQTT), which can't be had:
 * the codes this code answers with. A response carries the code's name; the names match Leshan's ResponseCode.
 */
package com.ibm.mqttv3.binding;

public enum ResponseCode {
    CREATED, DELETED, CHANGED, BAD_REQUEST, FORBIDDEN, NOT_FOUND, METHOD_NOT_ALLOWED, SERVER_ERROR
}
