package fenveren.server.mqtt.impl;

import com.ibm.mqttv3.binding.MQTTWrapper;
import com.ibm.mqttv3.binding.MqttV3MessageReceiver;

import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.leshan.ResponseCode;
import org.eclipse.leshan.core.node.LwM2mResource;
import org.eclipse.leshan.core.request.DownlinkRequest;
import org.eclipse.leshan.core.request.WriteRequest;
import org.eclipse.leshan.core.response.ExceptionConsumer;
import org.eclipse.leshan.core.response.LwM2mResponse;
import org.eclipse.leshan.core.response.ResponseConsumer;
import org.eclipse.leshan.server.client.Client;
import org.eclipse.leshan.server.observation.ObservationRegistry;
import org.eclipse.leshan.server.request.LwM2mRequestSender;
import org.eclipse.leshan.server.request.RequestTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the WriteRequest of a job to a device: LWM/PUT/{endpointID}/{device}/{applicationID}/{token}/{path} for a
 * replacing write (POST otherwise), payload = the written value as text. The device's answer names a Leshan
 * ResponseCode; without an answer within TIMEOUT the synchronous form returns null and the asynchronous one hands
 * a RequestTimeoutException to its error consumer. No other request is carried, so observations never start.
 */
public class MQTTLwM2mRequestSender implements LwM2mRequestSender {

    private static final Logger LOG = LoggerFactory.getLogger(MQTTLwM2mRequestSender.class);
    /** How long a device's answer is waited for, in ms. */
    private static final long TIMEOUT = 10 * 1000;
    private static final Random RANDOM = new Random();

    private final String endpointID;
    private final String applicationID;
    private MQTTWrapper mqttClient;
    private MqttV3MessageReceiver callback;

    public MQTTLwM2mRequestSender(String endpointID, String applicationID, ObservationRegistry observationRegistry) {
        this.endpointID = endpointID;
        this.applicationID = applicationID;
    }

    public void setMqttClient(MQTTWrapper mqttClient) {
        this.mqttClient = mqttClient;
    }

    public void setMqttV3MessageReceiver(MqttV3MessageReceiver callback) {
        this.callback = callback;
    }

    @Override
    public <T extends LwM2mResponse> T send(Client destination, DownlinkRequest<T> request) {
        try {
            return toResponse(publish(destination, request).join());
        } catch (Exception e) {
            LOG.error("no answer to " + request + " from " + destination.getEndpoint() + ": " + e);
            return null;
        }
    }

    @Override
    public <T extends LwM2mResponse> void send(Client destination, final DownlinkRequest<T> request,
            final ResponseConsumer<T> responseCallback, final ExceptionConsumer errorCallback) {
        CompletableFuture<String> answer;
        try {
            answer = publish(destination, request);
        } catch (Exception e) {
            errorCallback.accept(e);
            return;
        }
        answer.whenComplete((payload, e) -> {
            try {
                if (e != null) {
                    throw e;
                }
                responseCallback.accept(this.<T>toResponse(payload));
            } catch (TimeoutException te) {
                errorCallback.accept(new RequestTimeoutException(request.getPath().toString(), TIMEOUT));
            } catch (Throwable t) {
                errorCallback.accept(t instanceof Exception ? (Exception) t : new CompletionException(t));
            }
        });
    }

    private CompletableFuture<String> publish(Client destination, DownlinkRequest<?> request) throws Exception {
        WriteRequest write = (WriteRequest) request;
        String token = Long.toHexString(RANDOM.nextLong());
        CompletableFuture<String> answer = callback.expectResponse(token, TIMEOUT);
        // getPath() gives "/40004/0/27308", so the topic ends in {token}/40004/0/27308
        String topic = "LWM/" + (write.isReplaceRequest() ? "PUT" : "POST") + "/" + endpointID + "/"
                + destination.getEndpoint() + "/" + applicationID + "/" + token + write.getPath();
        mqttClient.publish(topic, String.valueOf(((LwM2mResource) write.getNode()).getValue().value));
        return answer;
    }

    /** "CHANGED" or "CHANGED some message" gives a response with ResponseCode.CHANGED. */
    @SuppressWarnings("unchecked")
    private <T extends LwM2mResponse> T toResponse(String payload) {
        return (T) new LwM2mResponse(ResponseCode.valueOf(payload.split(" ", 2)[0]));
    }
}
