/*
 * Mutable IP and port pair, used for the server address and for the client's own address; the port
 * is 0 until set.
 */
package com.mivetec.es.communicate.framework.model;

/** An IP address and port. */
public class AgileIPE {
	private String ip;
	private int port;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
