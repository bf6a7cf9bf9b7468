/*
 * Answers true at the first interface that is both up and not loopback, scanning every interface
 * the JVM reports; a null enumeration or a SocketException while reading gives false.
 */
package net.priretro.Animalringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class FileNetworkCheck
{
	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isNetworkAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
			}
		} catch (SocketException e) {
			// no interface can be read: no network
		}
		return false;
	}
}
