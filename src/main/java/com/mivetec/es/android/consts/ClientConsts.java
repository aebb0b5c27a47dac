/*
 * Maps each application-level information kind to a fixed integer code and back; the reverse
 * lookup scans every constant and returns null for a code that none of them carries.
 */
package com.mivetec.es.android.consts;

public class ClientConsts {
	public enum InformationType {
		CHART(0), CLIENT_CALL_SERVER(100), CLIENT_CALL_CLIENT(110), SERVER_CALL_CLIENT(
				120), CLIENT_SEND_BLOB_TO_SERVER(130), CLIENT_SEND_BLOB_TO_CLIENT(
				131), BROADCAST(150), FILE_TRANS_REQ(302);

		public static InformationType getInformationTypeByCode(int type) {
			for (InformationType myType : InformationType.values()) {
				if (myType.getType() == type) {
					return myType;
				}
			}
			return null;
		}

		private int type;
	    private InformationType(int type){
	        this.type=type;
	    }
	    public int getType(){
	        return this.type;
	    }
	}
}
