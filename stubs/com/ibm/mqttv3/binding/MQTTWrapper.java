/*
 * Stands in for MQTTWrapper of the com.ibm.mqttv3.binding library (LwM2M carried over MQTT), which can't be had:
 * only the members this code calls, written from its callers. The MQTT work is done by Eclipse Paho.
 * Wire format: LWM/{op}/{sender}/{receiver}/{app}/{token}[/{path}], see MqttV3MessageReceiver.
 */
package com.ibm.mqttv3.binding;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTTWrapper {

    private static final Logger LOG = LoggerFactory.getLogger(MQTTWrapper.class);
    /** QoS of everything this side publishes (requests and responses). */
    private static final int PUBLISH_QOS = 1;

    private final InetSocketAddress broker;
    private final String endpointID;
    private final Map<String, MQTTResource> resources = new ConcurrentHashMap<String, MQTTResource>();
    private MqttClient client;

    public MQTTWrapper(InetSocketAddress broker, String endpointID) {
        this.broker = broker;
        this.endpointID = endpointID;
    }

    public void add(MQTTResource resource) {
        resources.put(resource.getName(), resource);
    }

    MQTTResource getResource(String name) {
        return resources.get(name);
    }

    /**
     * Connects to the broker; the Paho client id is the endpoint id plus a random suffix, so that another
     * connection under the same endpoint id does not take this one over.
     */
    public boolean start() {
        try {
            client = new MqttClient("tcp://" + broker.getHostString() + ":" + broker.getPort(),
                    endpointID + "-" + UUID.randomUUID().toString().substring(0, 8), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            // the job pools send from up to 50 threads each; Paho's default allows 10 publishes in flight
            options.setMaxInflight(1000);
            client.connect(options);
            return true;
        } catch (MqttException e) {
            LOG.error("can't connect to " + broker + ": " + e);
            return false;
        }
    }

    public void setCallBack(MqttV3MessageReceiver callback) {
        client.setCallback(callback);
    }

    public void subscribe(String topic, int qos) {
        try {
            client.subscribe(topic, qos);
        } catch (MqttException e) {
            LOG.error("subscribe " + topic + " failed: " + e);
        }
    }

    public void publish(String topic, String payload) throws MqttException {
        client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), PUBLISH_QOS, false);
    }

    public void stop() {
        try {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
        } catch (MqttException e) {
            LOG.error("disconnect failed: " + e);
        }
    }

    public void destroy() {
        stop();
        try {
            if (client != null) {
                client.close();
            }
        } catch (MqttException e) {
            LOG.error("close failed: " + e);
        }
    }
}
