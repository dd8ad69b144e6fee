/*
 * Reports connectivity by scanning java.net interfaces rather than Android's connectivity
 * services, answering true as soon as one up, non-loopback interface is found.
 */
package teltalor.jadidrai.musicmaroc.douzi;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether any network interface other than loopback is up.
 */
public final class NetworkChecker {
	private NetworkChecker() {
	}

	public static boolean isConnected() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// Also reached when listing the interfaces fails with SocketException.
		return false;
	}
}
