/*
 * Pairs a request with the object its reply is read into; a null response marks a one-way send,
 * which is what CustomizeOutter.send uses.
 */
package com.mivetec.es.communicate.proto;

/** A request and, when a reply is awaited, the response it is filled into (matched by message ID). */
public class Packet {
	private final ReqRecord request;
	private final RespRecord response;
	/**
	 * volatile, so a finish flag set on one thread is seen by another thread checking it.
	 */
	private volatile boolean finished = false;

	public Packet(ReqRecord request, RespRecord response) {
		this.request = request;
		this.response = response;
	}

	public ReqRecord getRequest() {
		return request;
	}

	public RespRecord getResponse() {
		return response;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
