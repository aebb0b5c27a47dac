/*
 * Implemented by the app and passed to initialize as the handler for incoming custom messages and
 * queries.
 */
package com.mivetec.es.communicate.framework;

/** The app's handler of custom messages and of queries from other clients. */
public interface ICustomizeHandler {
	void handleInformation(String sourceUserID, int informationType, byte[] info);

	byte[] handleQuery(String sourceUserID, int informationType, byte[] info);
}
