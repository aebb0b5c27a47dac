/*
 * Holds protocol constants shared by the communication layer: client platform codes sent as bytes,
 * wire message type codes stored as shorts, and the policy for sending while the channel is busy.
 * Each enum keeps its numeric code in a field set by its constructor. The lookups turn a received
 * code back into a constant by scanning values(), and they return null when no constant matches.
 */
package com.mivetec.es.communicate.common;

/**
 * 本地中常用常量类
 */
public class Consts {
    public static final String  SYSTEM_ID="_0";
    
    public static final int OVERTIME=2000;
    public static final int DYNAMIC_BUFFER_LEN = 128;
    
	public enum ClientType {
		DOT_NET((byte) 0), SILVER_LIGHT((byte) 1), WINDOWS_PHONE((byte) 2), FLASH(
				(byte) 3), IOS((byte) 4), ANDROID((byte) 5), OTHER(
				(byte) 6);
		
		private byte type;


		private ClientType(byte type) {
			this.type = type;
		}

		public byte getType() {
			return type;
		}
	}
    
    public enum MessageType {
        REQ_OR_RESP_LOGON(112), 
        REQ_KICK_OUT(108),       
        REQ_OR_RESP_MY_IP(101), 
        REQ_OR_RESP_ONLINE_USERS(110),  
        REQ_OR_RESP_IF_USER_ONLINE(111),  
        REQ_PING(102), 
        REQ_PING_ACK(103), 
        REQ_HEART_BEAT(104),     
        BE_KICKED_OUT_NOTIFY(109),       
        BE_FORCED_OUT_NOTIFY(105),   
        ASYN_NORMAL_MESSAGE(201),        
        SYN_NORMAL_MESSAGE(202),         
        SYN_REQ(203),                    
        SYN_RESP(204),                   
        BLOB(207), 
        ACK_REQ(205),                   
        ACK_RESP(206),                  
        FILE_TRANSFER(301),            
        FILE_REJECT_OR_ACCEPT_REQ(302),     
        FILE_PACKAGE(303),           
        CANCLA_SEND(304),            
        CANCLE_RECORD(305),          
        FRIEND_ONLINE_NOTIFY(501),        
        REQ_OR_RESP_FRIENDS(502),
        GROUP_MENBER_ONLINE_NOTIFY(602),   
        GROUP_MENBER_OFFLINE_NOTIFY(601), 
        REQ_OR_RESP_GROUP_MEMBERS(603),
        REQ_OR_NOTIFY_BROADCAST(604); 

        private short type;
        /**
         * The int argument is narrowed to short; every listed code lies between 101 and 604, well
         * inside the short range, so no value changes.
         */
        private MessageType(int type) {
            this.type = (short)type;
        }

        public short getType() {
            return type;
        }

        /**
         * This is a linear scan over all constants, and callers get null for any code that is not
         * listed, for example 106 or 0.
         */
        public static MessageType getMessageTypeByCode(short type) {
            for (MessageType mtype : MessageType.values()) {
                if (mtype.getType() == type) {
                    return mtype;
                }
            }
            return null;
        }
    }
    
	/**
	 * 本地发包时，当网络资源繁忙时的处理方式的枚举
	 */
	public static enum ActionTypeOnChannelIsBusy {
		CONTINUE(0), 
		DISCARD(1);

		private ActionTypeOnChannelIsBusy(int value) {
			Value = value;
		}

		/**
		 * Returns CONTINUE for 0, DISCARD for 1 and null for any other value.
		 */
		public static ActionTypeOnChannelIsBusy getActionTypeByCode(int value) {
			for (ActionTypeOnChannelIsBusy type : ActionTypeOnChannelIsBusy
					.values()) {
				if (type.getValue() == value) {
					return type;
				}
			}
			return null;
		}

		private int Value;

		public int getValue() {
			return Value;
		}
	}

}
