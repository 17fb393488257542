package fenveren.server.mqtt.impl;

import com.telvolia.mdm.dbmger.bean.ClientDeviceBean;
import com.telvolia.mdm.dbmger.entity.ClientDevice;
import com.telvolia.mdm.dbmger.intf.IClientDeviceBean;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.leshan.server.client.Client;
import org.eclipse.leshan.server.client.ClientRegistry;
import org.eclipse.leshan.server.client.ClientRegistryListener;
import org.eclipse.leshan.server.client.ClientUpdate;
import org.eclipse.leshan.standalone.heartBeat.Maintain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered clients by endpoint. Each registration, update and deregistration is recorded in the device's
 * database row (status, regId, ts) and in Maintain's heartbeat map; start() runs the expiry of registrations
 * whose lifetime passed without an update, every 2 seconds.
 */
public class ClientRegistryAdvImpl implements ClientRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(ClientRegistryAdvImpl.class);

    /**
     * Most devices registered at once; 10 unless a verified licence sets its own amount.
     */
    private static volatile int maxAgent = 10;

    private final Map<String, Client> clientsByEp = new ConcurrentHashMap<String, Client>();
    private final List<ClientRegistryListener> listeners = new CopyOnWriteArrayList<ClientRegistryListener>();
    private ScheduledExecutorService schedExecutor;

    public static int getMaxAgent() {
        return maxAgent;
    }

    public static void setMaxAgent(int amount) {
        maxAgent = amount;
    }

    @Override
    public Client get(String endpoint) {
        return clientsByEp.get(endpoint);
    }

    @Override
    public Collection<Client> allClients() {
        return Collections.unmodifiableCollection(clientsByEp.values());
    }

    @Override
    public void addListener(ClientRegistryListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ClientRegistryListener listener) {
        listeners.remove(listener);
    }

    /**
     * Refuses (false) a new endpoint once maxAgent devices are registered; a registered endpoint registering
     * again replaces its old registration.
     */
    @Override
    public synchronized boolean registerClient(Client client) {
        String ep = client.getEndpoint();
        if (!clientsByEp.containsKey(ep) && clientsByEp.size() >= maxAgent) {
            LOG.warn("registration refused, " + maxAgent + " devices registered already: " + ep);
            return false;
        }
        Client previous = clientsByEp.put(ep, client);
        recordOnline(client);
        if (previous != null) {
            for (ClientRegistryListener l : listeners) {
                l.unregistered(previous);
            }
        }
        for (ClientRegistryListener l : listeners) {
            l.registered(client);
        }
        return true;
    }

    @Override
    public synchronized Client updateClient(ClientUpdate update) {
        Client client = findByRegistrationId(update.getRegistrationId());
        if (client == null) {
            return null;
        }
        Client updated = update.updateClient(client);
        clientsByEp.put(updated.getEndpoint(), updated);
        recordOnline(updated);
        for (ClientRegistryListener l : listeners) {
            l.updated(updated);
        }
        return updated;
    }

    @Override
    public synchronized Client deregisterClient(String registrationId) {
        Client client = findByRegistrationId(registrationId);
        return client == null ? null : deregisterClientByEp(client.getEndpoint());
    }

    /**
     * Takes the endpoint offline in the database and out of Maintain's map even when it holds no registration
     * (a device left online by an earlier run), and tells the listeners when it did.
     */
    @Override
    public synchronized Client deregisterClientByEp(String endpoint) {
        Client client = clientsByEp.remove(endpoint);
        Maintain.getInstance(this).getMaintainMap().remove(endpoint);
        IClientDeviceBean bean = new ClientDeviceBean();
        ClientDevice device = bean.getClientDeviceByEp(endpoint);
        if (device != null) {
            device.setStatus(false);
            if (!bean.updateClientDevice(device)) {
                LOG.error("can't set offline, endpoint=" + endpoint);
            }
        }
        if (client != null) {
            for (ClientRegistryListener l : listeners) {
                l.unregistered(client);
            }
        }
        return client;
    }

    private Client findByRegistrationId(String registrationId) {
        for (Client client : clientsByEp.values()) {
            if (client.getRegistrationId().equals(registrationId)) {
                return client;
            }
        }
        return null;
    }

    /**
     * Inserts the device at its first registration; then marks it online with its registration id and time, and
     * puts it in Maintain's map as if it had just beaten.
     */
    private void recordOnline(Client client) {
        String ep = client.getEndpoint();
        long now = new Date().getTime();
        Maintain.getInstance(this).getMaintainMap().put(ep, String.valueOf(now));
        IClientDeviceBean bean = new ClientDeviceBean();
        ClientDevice device = bean.getClientDeviceByEp(ep);
        boolean isNew = device == null;
        if (isNew) {
            device = new ClientDevice(ep);
        }
        device.setRegId(client.getRegistrationId());
        device.setStatus(true);
        device.setTs(now);
        if (!(isNew ? bean.insertClientDevice(device) : bean.updateClientDevice(device))) {
            LOG.error("can't record online, endpoint=" + ep);
        }
    }

    public synchronized void start() {
        schedExecutor = Executors.newSingleThreadScheduledExecutor();
        schedExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Client client : clientsByEp.values()) {
                        if (!client.isAlive()) {
                            LOG.info("registration expired, endpoint=" + client.getEndpoint());
                            deregisterClient(client.getRegistrationId());
                        }
                    }
                } catch (RuntimeException e) {
                    LOG.error("expiry failed", e);
                }
            }
        }, 2, 2, TimeUnit.SECONDS);
    }

    public synchronized void stop() {
        if (schedExecutor != null) {
            schedExecutor.shutdownNow();
            schedExecutor = null;
        }
    }
}
