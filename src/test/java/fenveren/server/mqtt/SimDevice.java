/*
 * Plays an LwM2M device over MQTT for tests, with its own Paho connection to the local broker and
 * a subscription to every topic addressed to its endpoint under the test app. request() publishes
 * under a fresh token and blocks on a future in pending until messageArrived sees the RESP
 * carrying that token. Any other message is a server request: it is queued for next() and answered
 * with the current answer code unless that is null. register() keeps the registration id so that
 * close() can deregister before disconnecting.
 */
package fenveren.server.mqtt;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.leshan.standalone.TestServer;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A device speaking the wire format with plain Paho MQTT against 127.0.0.1:1883, under TestServer.APP, to
 * TestServer.endpoint() (started on construction). It answers each server request with the code set by answer()
 * ("CHANGED" at first; null = silent) and queues the request for next().
 */
public class SimDevice implements MqttCallback {

	/**
	 * One server request as seen by the device: the op segment of the topic, the path after the
	 * token (empty when the topic has none) and the UTF-8 payload.
	 */
	public static class Received {
		public final String op, path, payload;

		Received(String op, String path, String payload) {
			this.op = op;
			this.path = path;
			this.payload = payload;
		}
	}

	private final String endpoint;
	private final MqttClient mqtt;
	/**
	 * Filled on Paho's callback thread and drained by next() on the test thread.
	 */
	private final BlockingQueue<Received> received = new LinkedBlockingQueue<Received>();
	private final Map<String, CompletableFuture<String>> pending = new ConcurrentHashMap<String, CompletableFuture<String>>();
	/**
	 * Volatile because answer() writes it on the test thread while messageArrived reads it on
	 * Paho's callback thread.
	 */
	private volatile String answer = "CHANGED";
	/**
	 * Set only by register(), so a registration made by calling request() directly is not deleted
	 * by close().
	 */
	private String regId;

	public SimDevice(String endpoint) throws MqttException {
		TestServer.lwm2m();
		this.endpoint = endpoint;
		// The random suffix gives each instance a distinct client id, since the broker drops an
		// older connection when another connects under the same id.
		mqtt = new MqttClient("tcp://127.0.0.1:1883", endpoint + "-" + UUID.randomUUID().toString().substring(0, 8), new MemoryPersistence());
		mqtt.setCallback(this);
		mqtt.connect();
		// The two + wildcards match any op and any sender, so both server requests and RESP
		// messages for this endpoint arrive here.
		mqtt.subscribe("LWM/+/+/" + endpoint + "/" + TestServer.APP + "/#", 1);
	}

	/** POST rd with ep (and devname = ep); returns the response payload, "CREATED {regId}" on success. */
	public String register() throws MqttException {
		String resp = request("POST", "rd", "ep=" + endpoint + "&devname=" + endpoint);
		if (resp != null && resp.startsWith("CREATED ")) {
			// "CREATED " is eight characters long, so "CREATED r1" gives regId "r1".
			regId = resp.substring(8);
		}
		return resp;
	}

	/** Returns the server's RESP payload, or null after 5 seconds. */
	public String request(String op, String path, String payload) throws MqttException {
		String token = UUID.randomUUID().toString().replace("-", "");
		CompletableFuture<String> resp = new CompletableFuture<String>();
		// Registered before publishing, so a fast response cannot arrive before its future exists.
		pending.put(token, resp);
		try {
			publish(op + "/" + endpoint + "/" + TestServer.endpoint() + "/" + TestServer.APP + "/" + token + "/" + path, payload);
			return resp.get(5, TimeUnit.SECONDS);
		} catch (MqttException e) {
			throw e;
		} catch (Exception e) {
			return null;
		} finally {
			// Removed whatever the outcome, so a response that arrives after the timeout finds no
			// future and is dropped.
			pending.remove(token);
		}
	}

	public void answer(String code) {
		answer = code;
	}

	public Received next(long ms) throws InterruptedException {
		return received.poll(ms, TimeUnit.MILLISECONDS);
	}

	public void close() throws MqttException {
		if (regId != null) {
			request("DELETE", "rd/" + regId, "");
		}
		mqtt.disconnect();
		mqtt.close();
	}

	private void publish(String topicAfterLwm, String payload) throws MqttException {
		mqtt.publish("LWM/" + topicAfterLwm, payload.getBytes(StandardCharsets.UTF_8), 1, false);
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// The limit 7 keeps the whole path in t[6]: LWM/PUT/srv/dev/app/tok/40004/0/27308 gives
		// t[6] = "40004/0/27308".
		String[] t = topic.split("/", 7);
		String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
		if (t[1].equals("RESP")) {
			CompletableFuture<String> resp = pending.get(t[5]);
			if (resp != null) {
				resp.complete(payload);
			}
			return;
		}
		// Queued before answering, so next() sees the request even when the device stays silent.
		received.add(new Received(t[1], t.length > 6 ? t[6] : "", payload));
		String code = answer;
		if (code != null) {
			// The reply swaps the roles: this device is the responder and the request's sender
			// (t[2]) is the requester, with the same app and token.
			publish("RESP/" + endpoint + "/" + t[2] + "/" + t[4] + "/" + t[5], code);
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}
