/*
 * Handles device registration over MQTT against a ClientRegistry given at construction, which is
 * the only state the three handlers share. POST reads ep, lt and devname from the payload text,
 * creates a Client under a random ten-character id and asks the registry to accept it. If a stored
 * device row exists for the endpoint, POST also renames it. PUT and DELETE take the id from the
 * request path through getRegistrationId and pass it to the registry's update or deregister call,
 * so a client must keep the id from the CREATED reply.
 */
package fenveren.server.mqtt.impl;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.intf.IClientDeviceBean;
import com.ibm.mqttv3.binding.MQTTExchange;
import com.ibm.mqttv3.binding.MQTTResource;
import com.ibm.mqttv3.binding.Request;
import com.ibm.mqttv3.binding.ResponseCode;

import java.net.InetSocketAddress;

import org.eclipse.leshan.LinkObject;
import org.eclipse.leshan.server.client.Client;
import org.eclipse.leshan.server.client.ClientRegistry;
import org.eclipse.leshan.server.client.ClientUpdate;
import org.eclipse.leshan.util.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource "rd". POST registers (ep=, optional lt= lifetime in seconds, optional devname=) and answers CREATED with
 * the registration id; PUT rd/{regId} updates (optional lt=) and answers CHANGED; DELETE rd/{regId} deregisters
 * and answers DELETED. An unknown registration id gets NOT_FOUND.
 */
public class RegisterResource extends MQTTResource {

    private static final Logger LOG = LoggerFactory.getLogger(RegisterResource.class);
    /**
     * Passed to the superclass as the resource name, and used by getRegistrationId to cut the same
     * prefix off the path.
     */
    public static final String RESOURCE_NAME = "rd";

    /**
     * Parameters are matched by prefix, and each match overwrites the variable, so a key given
     * twice keeps its later value.
     */
    private static final String QUERY_PARAM_ENDPOINT = "ep=";
    private static final String QUERY_PARAM_LIFETIME = "lt=";
    private static final String QUERY_PARAM_DEVNAME  = "devname=";

    /**
     * A device over MQTT has no address or port of its own: its Client gets 0.0.0.0, port 0, and the same as
     * registration address.
     */
    private static final InetSocketAddress NO_ADDRESS = new InetSocketAddress(0);

    private final ClientRegistry clientRegistry;

    public RegisterResource(ClientRegistry clientRegistry) {
        super(RESOURCE_NAME);
        this.clientRegistry = clientRegistry;
    }

    @Override
    public void handlePOST(MQTTExchange exchange) {
        Request request = exchange.getRequest();
        LOG.info("RegisterResource POST received : {}", request);
        String endpoint = null;
        String devName = null;
        Long lifetime = null;
        try {
            // The parameters come from the payload text, not the topic; a parameter that starts
            // with none of the three prefixes is ignored.
            for (String param : Request.getParameters(request.getPayloadText())) {
                if (param.startsWith(QUERY_PARAM_ENDPOINT)) {
                    endpoint = param.substring(QUERY_PARAM_ENDPOINT.length());
                } else if (param.startsWith(QUERY_PARAM_LIFETIME)) {
                    // An absent lt leaves lifetime null, and it reaches Client that way; "lt=abc"
                    // or an empty "lt=" makes Long.valueOf throw, which the catch below turns into
                    // BAD_REQUEST.
                    lifetime = Long.valueOf(param.substring(QUERY_PARAM_LIFETIME.length()));
                } else if (param.startsWith(QUERY_PARAM_DEVNAME)) {
                    devName = param.substring(QUERY_PARAM_DEVNAME.length());
                }
            }
        } catch (NumberFormatException e) {
            exchange.respond(ResponseCode.BAD_REQUEST, "Lifetime parameter must be a valid number");
            return;
        }
        // "ep=" with nothing after it yields the empty string, which is refused here the same way
        // as a missing ep.
        if (endpoint == null || endpoint.isEmpty()) {
            exchange.respond(ResponseCode.BAD_REQUEST, "Client must specify an endpoint identifier");
            return;
        }
        String registrationId = RandomStringUtils.random(10, true, true);
        // Every address and port slot gets NO_ADDRESS, and the link list is an empty array.
        Client client = new Client(registrationId, endpoint, NO_ADDRESS.getAddress(), NO_ADDRESS.getPort(), null,
                lifetime, null, null, new LinkObject[0], NO_ADDRESS);
        // A false return ends the request before the device row is touched, so a refused
        // registration never renames a device.
        if (!clientRegistry.registerClient(client)) {
            exchange.respond(ResponseCode.FORBIDDEN, "Registration refused, the licensed number of devices is registered");
            return;
        }
        if (devName != null) {
            IClientDeviceBean clientDeviceBean = new ClientDeviceBean();
            // If no row exists for this endpoint, the name is dropped without an error and
            // registration still succeeds.
            ClientDevice device = clientDeviceBean.getClientDeviceByEp(endpoint);
            if (device != null) {
                device.setDevName(devName);
                clientDeviceBean.updateClientDevice(device);
            }
        }
        LOG.info("registered, endpoint=" + endpoint + ", regId=" + registrationId);
        exchange.respond(ResponseCode.CREATED, registrationId);
    }

    @Override
    public void handlePUT(MQTTExchange exchange) {
        Request request = exchange.getRequest();
        LOG.info("RegisterResource PUT received : {}", request);
        Long lifetime = null;
        try {
            for (String param : Request.getParameters(request.getPayloadText())) {
                // Only lt is read on update; an ep or devname in the payload has no effect here.
                if (param.startsWith(QUERY_PARAM_LIFETIME)) {
                    lifetime = Long.valueOf(param.substring(QUERY_PARAM_LIFETIME.length()));
                }
            }
        } catch (NumberFormatException e) {
            exchange.respond(ResponseCode.BAD_REQUEST, "Lifetime parameter must be a valid number");
            return;
        }
        // Only the registration id and lifetime are filled in, so a missing lt passes a null
        // lifetime; a null Client back means the id is unknown.
        Client client = clientRegistry.updateClient(new ClientUpdate(getRegistrationId(request), null, null, lifetime,
                null, null, null));
        exchange.respond(client == null ? ResponseCode.NOT_FOUND : ResponseCode.CHANGED);
    }

    @Override
    public void handleDELETE(MQTTExchange exchange) {
        Request request = exchange.getRequest();
        LOG.info("RegisterResource DELETE received : {}", request);
        // A null return means no registration has that id, so a second DELETE of the same id is
        // answered NOT_FOUND.
        Client client = clientRegistry.deregisterClient(getRegistrationId(request));
        exchange.respond(client == null ? ResponseCode.NOT_FOUND : ResponseCode.DELETED);
    }

    /** "rd/{regId}" gives regId; "rd" gives "". */
    private String getRegistrationId(Request request) {
        // The first two characters are cut whatever they are, and only one leading slash is
        // removed, so "rd/Ab3/x" gives "Ab3/x".
        return request.getPath().substring(RESOURCE_NAME.length()).replaceFirst("^/", "");
    }
}
