/*
 * Shadows org.eclipse.leshan.server.client.ClientRegistry of leshan-server-core 0.1.10: the same methods, plus
 * deregisterClientByEp, which the Leshan this code was written against has and Maintain calls when a heartbeat
 * times out. Compiled ahead of the jar, so this type is the one loaded.
 */
package org.eclipse.leshan.server.client;

import java.util.Collection;

public interface ClientRegistry {

    Client get(String endpoint);

    Collection<Client> allClients();

    void addListener(ClientRegistryListener listener);

    void removeListener(ClientRegistryListener listener);

    boolean registerClient(Client client);

    Client updateClient(ClientUpdate update);

    Client deregisterClient(String registrationId);

    /**
     * Like deregisterClient, but by endpoint name; returns the removed client, or null when none was registered.
     */
    Client deregisterClientByEp(String endpoint);
}
