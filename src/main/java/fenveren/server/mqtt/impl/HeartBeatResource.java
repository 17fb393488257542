/*
 * Handles heartbeat POSTs: the endpoint is read from the ep= parameter of the payload and checked
 * against the client registry, and for a registered one its entry in Maintain's map is set to the
 * current time in ms before CHANGED is sent back.
 */
package fenveren.server.mqtt.impl;

import com.ibm.mqttv3.binding.MQTTExchange;
import com.ibm.mqttv3.binding.MQTTResource;
import com.ibm.mqttv3.binding.Request;
import com.ibm.mqttv3.binding.ResponseCode;

import java.util.Date;

import org.eclipse.leshan.server.client.ClientRegistry;
import org.eclipse.leshan.standalone.heartBeat.Maintain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource "heartbeat": POST ep={endpoint} refreshes the endpoint's time in Maintain's map and answers CHANGED;
 * an endpoint that holds no registration gets NOT_FOUND and has to register again.
 */
public class HeartBeatResource extends MQTTResource {

    private static final Logger LOG = LoggerFactory.getLogger(HeartBeatResource.class);
    public static final String RESOURCE_NAME = "heartbeat";

    private static final String QUERY_PARAM_ENDPOINT = "ep=";

    private final ClientRegistry clientRegistry;

    public HeartBeatResource(ClientRegistry clientRegistry) {
        super(RESOURCE_NAME);
        this.clientRegistry = clientRegistry;
    }

    @Override
    public void handlePOST(MQTTExchange exchange) {
        Request request = exchange.getRequest();
        LOG.debug("HeartBeatResource POST received : {}", request);
        String endpoint = null;
        // If ep= appears more than once the last one wins; without it endpoint stays null and the
        // request is answered NOT_FOUND.
        for (String param : Request.getParameters(request.getPayloadText())) {
            if (param.startsWith(QUERY_PARAM_ENDPOINT)) {
                endpoint = param.substring(QUERY_PARAM_ENDPOINT.length());
            }
        }
        // The registry check comes first so an endpoint with no registration is never put into
        // Maintain's map.
        if (endpoint == null || clientRegistry.get(endpoint) == null) {
            exchange.respond(ResponseCode.NOT_FOUND, "Client is not registered");
            return;
        }
        // Same value form that ClientRegistryAdvImpl.recordOnline writes: the decimal string of
        // the epoch time in ms.
        Maintain.getInstance(clientRegistry).getMaintainMap().put(endpoint, String.valueOf(new Date().getTime()));
        exchange.respond(ResponseCode.CHANGED);
    }
}
