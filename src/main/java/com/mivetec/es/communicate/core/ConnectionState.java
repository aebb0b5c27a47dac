/*
 * Three connection states; PipelineFactory sets DISCONNECTED when the current channel closes.
 */
package com.mivetec.es.communicate.core;

/** State of the connection: DISCONNECTED, CONNECTION (connecting) or CONNCETED. */
public enum ConnectionState {
	DISCONNECTED, CONNECTION, CONNCETED
}
