/*
 * Stands in for MQTTResource of the com.ibm.mqttv3.binding library (LwM2M carried over MQTT), which can't be had:
 * only the members this code calls, written from its callers. A resource is named by the first path segment of a
 * request topic; a method it does not override answers METHOD_NOT_ALLOWED.
 */
package com.ibm.mqttv3.binding;

public class MQTTResource {

    private final String name;

    public MQTTResource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void handlePOST(MQTTExchange exchange) {
        exchange.respond(ResponseCode.METHOD_NOT_ALLOWED);
    }

    public void handlePUT(MQTTExchange exchange) {
        exchange.respond(ResponseCode.METHOD_NOT_ALLOWED);
    }

    public void handleDELETE(MQTTExchange exchange) {
        exchange.respond(ResponseCode.METHOD_NOT_ALLOWED);
    }
}
