/*
 * Stand-in (not the school's real server): what the stand-in chat server asks of the stand-in school's data.
 */
package schoolserver;

import java.util.List;

public interface SchoolData {
	/** MD5 (as the client sends it in its logon) of the user's password, or null for an unknown chat user id. */
	String passwordMd5(String userID);

	/** Answer body to a custom query of this information type from this user, or null when the type is no query. */
	byte[] query(String userID, int informationType, byte[] body);

	/** Chat user ids of a group's (or class's) members, for group messages. */
	List<String> groupMembers(String groupID);
}
