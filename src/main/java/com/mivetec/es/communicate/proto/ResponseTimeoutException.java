/*
 * Unchecked, so callers waiting for a reply need not declare it; the message is always "response
 * timeout".
 */
package com.mivetec.es.communicate.proto;

/** No reply came within the engine's wait-response timeout. */
public class ResponseTimeoutException extends RuntimeException {
	public ResponseTimeoutException() {
		super("response timeout");
	}
}
