/*
 * Finds the host's IPv4 address and the MAC of the interface that carries it, for use as the
 * machine's identity. getAddress picks the address, and getIpAdress and getMACAddress both call
 * it, so both describe the same interface. Each public method prints the stack trace of any
 * exception and returns an empty string instead.
 */
package com.quatedex.authorization.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 本机信息：IP地址及同一网卡的MAC地址
 */
public class ComputerUtil {

	/**
	 * 获取本机IP地址，主机名解析为回环地址时取网卡上的地址
	 * 
	 * @return
	 * @throws Exception
	 */
	private static InetAddress getAddress() throws Exception {
		InetAddress local = InetAddress.getLocalHost();
		// The host-name address is used only if it is IPv4 and not loopback; otherwise the
		// interfaces are scanned.
		if (local instanceof Inet4Address && !local.isLoopbackAddress()) {
			return local;
		}
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			// Skipping interfaces that are down, loopback, virtual or without a hardware address
			// means a chosen address has a MAC for getMACAddress to read.
			if (!ni.isUp() || ni.isLoopback() || ni.isVirtual() || ni.getHardwareAddress() == null) {
				continue;
			}
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				if (address instanceof Inet4Address) {
					return address;
				}
			}
		}
		// No suitable interface found: fall back to the host-name address, even when it is
		// loopback.
		return local;
	}

	public static String getIpAdress() {
		try {
			return getAddress().getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 获取MAC地址，格式如00:50:56:BD:7F:4C
	 * 
	 * @return
	 */
	public static String getMACAddress() {
		try {
			byte[] mac = NetworkInterface.getByInetAddress(getAddress()).getHardwareAddress();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < mac.length; i++) {
				if (i > 0) {
					sb.append(":");
				}
				// Each byte becomes two uppercase hex digits, colon-separated; a negative byte
				// such as -1 prints as FF.
				sb.append(String.format("%02X", mac[i]));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
