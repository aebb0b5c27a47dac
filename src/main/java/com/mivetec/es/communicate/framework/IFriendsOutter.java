/*
 * Called with a friend's user ID when that friend is reported online or offline.
 */
package com.mivetec.es.communicate.framework;

/** Friend presence as the server reports it. */
public interface IFriendsOutter {
	void friendConnected(String friendID);

	void friendOffline(String friendID);
}
