/*
 * Outgoing custom messages; send without a target goes to the server, and query returns the
 * content of the reply.
 */
package com.mivetec.es.communicate.framework;

/** Sends custom messages to the server or a user, and queries the server. */
public interface ICustomizeOutter {
	void send(int informationType, byte[] info);

	void send(String targetUserID, int informationType, byte[] info);

	byte[] query(int informationType, byte[] info);
}
