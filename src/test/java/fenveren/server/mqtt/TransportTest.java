/*
 * Drives a SimDevice against the shared server and checks three stores after each step: the device
 * row in the database, the server's client registry and the Maintain heartbeat map. The tests
 * cover registration, heartbeat, lifetime update, deregistration and error answers; going offline
 * after a stale heartbeat; and server writes answered with chosen codes. Each test removes its
 * device row in finally, so a failed run leaves nothing behind under its endpoint.
 */
package fenveren.server.mqtt;

import static org.junit.Assert.*;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import fenveren.server.mqtt.impl.ClientRegistryAdvImpl;

import org.eclipse.leshan.ResponseCode;
import org.eclipse.leshan.core.node.LwM2mResource;
import org.eclipse.leshan.core.node.Value;
import org.eclipse.leshan.core.request.ContentFormat;
import org.eclipse.leshan.core.request.WriteRequest;
import org.eclipse.leshan.core.response.LwM2mResponse;
import org.eclipse.leshan.server.client.Client;
import org.eclipse.leshan.server.client.ClientRegistry;
import org.eclipse.leshan.standalone.TestServer;
import org.eclipse.leshan.standalone.heartBeat.Maintain;
import org.junit.Test;

public class TransportTest {

	/**
	 * JUnit builds a new instance for each test method, so every test gets its own random
	 * endpoint.
	 */
	private final String ep = "tt-" + UUID.randomUUID().toString().substring(0, 8);

	private static ClientRegistry registry() {
		return TestServer.lwm2m().getClientRegistry();
	}

	/**
	 * Maps an endpoint to its last heartbeat time in milliseconds, stored as a string.
	 */
	private static Map<String, String> beats() {
		return Maintain.getInstance(registry()).getMaintainMap();
	}

	/**
	 * Read from the database on every call, so each assertion sees the current status.
	 */
	private ClientDevice row() {
		return new ClientDeviceBean().getClientDeviceByEp(ep);
	}

	/**
	 * The device receives this as a PUT on path "40004/0/27308" with the string value as its
	 * payload.
	 */
	private static WriteRequest write(String value) {
		return new WriteRequest("/40004/0/27308", new LwM2mResource(27308, Value.newStringValue(value)), ContentFormat.TEXT, true);
	}

	@Test
	public void deviceRegistersBeatsAndDeregisters() throws Exception {
		SimDevice d = new SimDevice(ep);
		try {
			String created = d.request("POST", "rd", "ep=" + ep + "&lt=60&devname=n-" + ep);
			assertTrue(created, created.startsWith("CREATED "));
			String regId = created.substring(8);
			assertTrue(row().getStatus());
			assertEquals(regId, row().getRegId());
			assertEquals("n-" + ep, row().getDevName());
			assertEquals(60, registry().get(ep).getLifeTimeInSec());
			// Reset to "0" so that only the heartbeat below can make the stored value positive.
			beats().put(ep, "0");
			assertEquals("CHANGED", d.request("POST", "heartbeat", "ep=" + ep));
			assertTrue(Long.parseLong(beats().get(ep)) > 0);
			assertEquals("CHANGED", d.request("PUT", "rd/" + regId, "lt=120"));
			assertEquals(120, registry().get(ep).getLifeTimeInSec());
			assertEquals("DELETED", d.request("DELETE", "rd/" + regId, ""));
			assertFalse(row().getStatus());
			assertNull(registry().get(ep));
			assertFalse(beats().containsKey(ep));
			// After deregistration, heartbeat and update are both refused; startsWith allows a
			// message after the code.
			assertTrue(d.request("POST", "heartbeat", "ep=" + ep).startsWith("NOT_FOUND"));
			assertTrue(d.request("PUT", "rd/" + regId, "").startsWith("NOT_FOUND"));
			// A non-numeric lifetime is rejected before any registration happens.
			assertTrue(d.request("POST", "rd", "ep=" + ep + "&lt=x").startsWith("BAD_REQUEST"));
			int max = ClientRegistryAdvImpl.getMaxAgent();
			// Capping the agent count at the current number of clients forces the next
			// registration to be refused; the cap is static, so it is restored in finally.
			ClientRegistryAdvImpl.setMaxAgent(registry().allClients().size());
			try {
				assertTrue(d.register().startsWith("FORBIDDEN"));
			} finally {
				ClientRegistryAdvImpl.setMaxAgent(max);
			}
		} finally {
			d.close();
			new ClientDeviceBean().deleteClientDeviceByEp(ep);
		}
	}

	@Test
	public void maintainTakesSilentDeviceOffline() throws Exception {
		SimDevice d = new SimDevice(ep);
		try {
			assertTrue(d.register().startsWith("CREATED "));
			// Backdated by three minutes, so Maintain sees this device as silent.
			beats().put(ep, String.valueOf(System.currentTimeMillis() - 3 * 60 * 1000));
			// Maintain scans every 30 s, or after 60 s when its map was empty
			for (int i = 0; i < 100 && row().getStatus(); i++) {
				Thread.sleep(1000);
			}
			assertFalse(row().getStatus());
			assertNull(registry().get(ep));
		} finally {
			d.close();
			new ClientDeviceBean().deleteClientDeviceByEp(ep);
		}
	}

	@Test
	public void writeGivesDeviceAnswer() throws Exception {
		SimDevice d = new SimDevice(ep);
		try {
			d.register();
			Client client = registry().get(ep);
			// Each case pairs the code the device answers with the code name the server should
			// report: the message in "SERVER_ERROR disk full" is not part of the name, and null
			// keeps the device silent, so send returns null.
			String[][] cases = { { "CHANGED", "CHANGED" }, { "NOT_FOUND", "NOT_FOUND" }, { "SERVER_ERROR disk full", "SERVER_ERROR" }, { null, null } };
			for (String[] c : cases) {
				d.answer(c[0]);
				LwM2mResponse resp = TestServer.lwm2m().send(client, write("50% " + c[1]));
				SimDevice.Received got = d.next(1000);
				assertEquals("PUT", got.op);
				assertEquals("40004/0/27308", got.path);
				assertEquals("50% " + c[1], got.payload);
				assertEquals(c[1], resp == null ? null : resp.getCode().name());
			}
			d.answer("NOT_FOUND");
			CompletableFuture<ResponseCode> async = new CompletableFuture<ResponseCode>();
			// Same check through the callback form of send, completing the future from either
			// callback.
			TestServer.lwm2m().send(client, write("a"), r -> async.complete(r.getCode()), e -> async.completeExceptionally(e));
			assertEquals(ResponseCode.NOT_FOUND, async.get(5, TimeUnit.SECONDS));
		} finally {
			d.close();
			new ClientDeviceBean().deleteClientDeviceByEp(ep);
		}
	}
}
