/*
 * Stands in for MQTTExchange of the com.ibm.mqttv3.binding library (LwM2M carried over MQTT), which can't be had:
 * only the members this code calls, written from its callers. A response goes to
 * LWM/RESP/{responder}/{requester}/{app}/{token} with payload "{CODE}" or "{CODE} {message}".
 */
package com.ibm.mqttv3.binding;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTExchange {

    private static final Logger LOG = LoggerFactory.getLogger(MQTTExchange.class);

    private final Request request;
    private final String responder;
    private final MQTTWrapper wrapper;

    MQTTExchange(Request request, String responder, MQTTWrapper wrapper) {
        this.request = request;
        this.responder = responder;
        this.wrapper = wrapper;
    }

    public Request getRequest() {
        return request;
    }

    public void respond(ResponseCode code) {
        respond(code, null);
    }

    public void respond(ResponseCode code, String message) {
        String topic = "LWM/RESP/" + responder + "/" + request.getSender() + "/" + request.getApp() + "/" + request.getToken();
        try {
            wrapper.publish(topic, message == null ? code.name() : code.name() + " " + message);
        } catch (MqttException e) {
            LOG.error("response to " + request + " not sent: " + e);
        }
    }
}
