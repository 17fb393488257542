/*
 * Runs as a background loop that deregisters endpoints whose last heartbeat is too old. Other code
 * records each endpoint's last heartbeat in the shared map as epoch milliseconds written as
 * decimal text. run checks the map every 30 seconds, or every minute while it is empty, and
 * deregisters from the client registry any endpoint silent for more than two minutes. Interrupting
 * the thread during a sleep ends the loop.
 */
package org.eclipse.leshan.standalone.heartBeat;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.leshan.server.client.ClientRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Maintain implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(Maintain.class);

    private ConcurrentHashMap<String, String> maintainMap;
 
    final private int HEARTBEAT_TIMEOUT = 2 * 60 * 1000; // 2mins
    
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance; calls
     * after the first return it and ignore their registry argument.
     */
    private static volatile Maintain instance = null;
    
    public static Maintain getInstance(ClientRegistry clientRegistry) {
        if (instance == null) {
            synchronized (Maintain.class) {
                if (instance == null) {
                    instance = new Maintain(clientRegistry);
                }
            }
        }
        return instance;
    }
    
    private final ClientRegistry clientRegistry;
    
    private Maintain(ClientRegistry clientRegistry) {
        this.clientRegistry = clientRegistry;
        maintainMap = new ConcurrentHashMap<String, String>();
    }

    public ConcurrentHashMap<String, String> getMaintainMap() {
        return maintainMap;
    }

    public void setMaintainMap(ConcurrentHashMap<String, String> maintainMap) {
        this.maintainMap = maintainMap;
    }
    
    @Override
    public void run() {
        while (true) {
            if (this.maintainMap.keySet().size() == 0) {
                try {
                    Thread.sleep(1 * 60 * 1000); // 1mins
                } catch (InterruptedException e) {
                    return; // stopped
                }
                continue;
            }
            // This iteration is weakly consistent: endpoints added or removed during the pass may
            // or may not be seen, and the null check below covers keys removed since.
            for (String endpoint : this.maintainMap.keySet() ) {
            	Date dt = new Date();
                Long timeStamp = dt.getTime(); // get current time stamp
                String saveTimeStamp = this.maintainMap.get(endpoint); // get last beat time stamp
                if (saveTimeStamp == null) { // check null time stamp
                    continue;
                }
                // Example: a saved value of 1000000 and a current time of 1125000 give 125000 ms,
                // which is over the 120000 limit. Text that is not a decimal number makes
                // Long.valueOf throw NumberFormatException, which ends run.
                Long timeout = timeStamp - Long.valueOf(saveTimeStamp).longValue(); // calculate timeout
                // check timeout
                // removed only if no newer heartbeat replaced the value read above
                if (timeout > this.HEARTBEAT_TIMEOUT && this.maintainMap.remove(endpoint, saveTimeStamp)) {
                	LOG.info("[maintain heartbeat]set offline, endpointId = " + endpoint);
                	clientRegistry.deregisterClientByEp(endpoint);
                }
            }
            try {
                Thread.sleep(30 * 1000); // 30s
            } catch (InterruptedException e) {
                return; // stopped
            }
        }
    }
}
