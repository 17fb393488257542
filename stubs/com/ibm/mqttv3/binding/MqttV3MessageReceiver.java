/*
 * Stands in for MqttV3MessageReceiver of the com.ibm.mqttv3.binding library (LwM2M carried over MQTT), which can't
 * be had: only the members this code calls, written from its callers; Paho delivers the messages.
 * Topic: LWM/{op}/{sender}/{receiver}/{app}/{token}[/{path}]. op POST, PUT, GET or DELETE is a request, routed to
 * the resource named by the first segment of path; op RESP is a response, routed by its token to the request
 * waiting for it (payload: the response code's name, optionally a space and a message).
 */
package com.ibm.mqttv3.binding;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttV3MessageReceiver implements MqttCallback {

    private static final Logger LOG = LoggerFactory.getLogger(MqttV3MessageReceiver.class);

    private final MQTTWrapper wrapper;
    private final Map<String, CompletableFuture<String>> pending = new ConcurrentHashMap<String, CompletableFuture<String>>();

    public MqttV3MessageReceiver(MQTTWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * Returns the future that the response carrying this token completes with its payload; it fails with a
     * TimeoutException when no response came within timeoutMs.
     */
    public CompletableFuture<String> expectResponse(final String token, long timeoutMs) {
        CompletableFuture<String> answer = new CompletableFuture<String>();
        pending.put(token, answer);
        answer.orTimeout(timeoutMs, TimeUnit.MILLISECONDS).whenComplete((payload, e) -> pending.remove(token));
        return answer;
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        String[] t = topic.split("/", 7);
        if (t.length < 6) {
            LOG.warn("ignored message on " + topic);
            return;
        }
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
        if ("RESP".equals(t[1])) {
            CompletableFuture<String> answer = pending.get(t[5]);
            if (answer != null) {
                answer.complete(payload);
            }
            return;
        }
        Request request = new Request(t[1], t[2], t[4], t[5], t.length > 6 ? t[6] : "", payload);
        MQTTExchange exchange = new MQTTExchange(request, t[3], wrapper);
        MQTTResource resource = wrapper.getResource(request.getPath().split("/")[0]);
        // a handler's exception must not reach Paho, which would drop the connection
        try {
            if (resource == null) {
                exchange.respond(ResponseCode.NOT_FOUND);
            } else if ("POST".equals(t[1])) {
                resource.handlePOST(exchange);
            } else if ("PUT".equals(t[1])) {
                resource.handlePUT(exchange);
            } else if ("DELETE".equals(t[1])) {
                resource.handleDELETE(exchange);
            } else {
                exchange.respond(ResponseCode.METHOD_NOT_ALLOWED);
            }
        } catch (RuntimeException e) {
            LOG.error("handling " + request + " failed", e);
            exchange.respond(ResponseCode.SERVER_ERROR, e.toString());
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        LOG.error("connection to the broker lost: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
