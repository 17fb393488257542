package org.eclipse.leshan.standalone.utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Network interface name and MAC address of this machine, for the licence's hardware info.
 */
public class SystemUtil {

	private static final Logger LOG = LoggerFactory.getLogger(SystemUtil.class);

	// Name of the first non-loopback interface that has a hardware address, or null
	public static String selectNetName() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isLoopback() && ni.getHardwareAddress() != null) {
					return ni.getName();
				}
			}
		} catch (SocketException e) {
			LOG.error("Cannot list network interfaces", e);
		}
		return null;
	}

	// MAC address of the named interface as aa:bb:cc:dd:ee:ff, or null
	public static String getMACAddressFromSys(String name) {
		try {
			NetworkInterface ni = NetworkInterface.getByName(name);
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			if (mac == null) {
				return null;
			}
			List<String> parts = new ArrayList<>();
			for (byte b : mac) {
				parts.add(String.format("%02x", b));
			}
			return String.join(":", parts);
		} catch (SocketException e) {
			LOG.error("Cannot read the address of " + name, e);
			return null;
		}
	}
}
