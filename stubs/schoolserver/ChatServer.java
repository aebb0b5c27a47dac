/*
 * Stand-in (not the school's real chat server): plays the school's chat server on this machine for runs and tests.
 * It speaks the app's own com.mivetec.es protocol (Netty 3, little-endian frames) with the project's proto classes
 * and frame decoder: logon, relay between logged-on users, presence, kick-out, offline messages, and custom queries
 * answered from SchoolData.
 */
package schoolserver;

import com.mivetec.es.communicate.common.Consts;
import com.mivetec.es.communicate.common.Consts.MessageType;
import com.mivetec.es.communicate.core.MessageFrameDecoder;
import com.mivetec.es.communicate.proto.BaseMessage;
import com.mivetec.es.communicate.proto.CustomMessage;
import com.mivetec.es.communicate.proto.Header;
import com.mivetec.es.communicate.proto.NotifyFriendOnOrOffline;
import com.mivetec.es.communicate.proto.ReqIfUserOnline;
import com.mivetec.es.communicate.proto.ReqKickOut;
import com.mivetec.es.communicate.proto.ReqPingAck;
import com.mivetec.es.communicate.proto.RespIfUserOnline;
import com.mivetec.es.communicate.proto.RespLogon;
import com.mivetec.es.communicate.proto.RespMyIP;
import com.mivetec.es.communicate.proto.RespOnlineUsers;
import com.mivetec.es.communicate.utils.SerializeUtils;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatServer {
	// information types of the app (MyInformationTypes)
	private static final int CHAT = 20, OFFLINE_CHAT = 15, GROUP_CHAT = 38, GET_OFFLINE_CHAT = 327,
			GET_OFFLINE_GROUP_CHAT = 328, SEND_GROUP_CHAT = 388, ONLINE_STATUS = 333;

	private final Logger logger = Logger.getLogger(ChatServer.class);
	private final int port;
	private final SchoolData data;
	/** Frames the server pushes or relays are numbered from here, away from the clients' own message IDs. */
	private final AtomicInteger pushID = new AtomicInteger(0x40000000);
	private final Map<String, Channel> sessions = new ConcurrentHashMap<String, Channel>();
	/** Relayed ping or query ID -> the asker's own message ID, for the answer on its way back. */
	private final Map<Integer, Integer> relayedIDs = new ConcurrentHashMap<Integer, Integer>();
	/** Chat messages (for 327) and group chat messages (for 328) kept for users who were offline. */
	private final Map<String, List<byte[]>> offlineChat = new ConcurrentHashMap<String, List<byte[]>>();
	private final Map<String, List<byte[]>> offlineGroupChat = new ConcurrentHashMap<String, List<byte[]>>();
	private final ChannelGroup channels = new DefaultChannelGroup("chat");
	private ServerBootstrap bootstrap;

	public ChatServer(int port, SchoolData data) {
		this.port = port;
		this.data = data;
	}

	public void start() {
		bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool()));
		bootstrap.setOption("reuseAddress", true);
		bootstrap.setOption("child.bufferFactory", HeapChannelBufferFactory.getInstance(ByteOrder.LITTLE_ENDIAN));
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			@Override
			public ChannelPipeline getPipeline() {
				return Channels.pipeline(new MessageFrameDecoder(), new Handler());
			}
		});
		channels.add(bootstrap.bind(new InetSocketAddress("127.0.0.1", port)));
	}

	/** Closes the port and every connection. */
	public void stop() {
		channels.close().awaitUninterruptibly();
		bootstrap.releaseExternalResources();
		sessions.clear();
	}

	private class Handler extends SimpleChannelUpstreamHandler {
		@Override
		public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
			channels.add(e.getChannel());
		}

		@Override
		public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
			String user = (String) e.getChannel().getAttachment();
			if (user != null && sessions.remove(user, e.getChannel())) {
				presence(user, false);
			}
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
			try {
				receive(e.getChannel(), (ChannelBuffer) e.getMessage());
			} catch (Exception ex) {
				logger.warn("chat server: " + ex);
			}
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
			logger.warn("chat server: " + e.getCause());
			e.getChannel().close();
		}
	}

	private void receive(Channel ch, ChannelBuffer frame) throws Exception {
		Header h = new Header();
		h.deserialize(frame);
		MessageType type = MessageType.getMessageTypeByCode(h.getMessageType());
		if (type == MessageType.REQ_OR_RESP_LOGON) {
			logon(ch, h, frame);
			return;
		}
		String me = (String) ch.getAttachment();
		if (type == null || me == null || sessions.get(me) != ch) {
			return; // not logged on, or pushed out by a newer logon
		}
		int id = h.getMessageID();
		boolean toServer = Consts.SYSTEM_ID.equals(h.getDestUserID());
		switch (type) {
		case REQ_HEART_BEAT:
			break;
		case REQ_PING:
			if (toServer) {
				ch.write(new ReqPingAck(id, Consts.SYSTEM_ID, me).serialize());
			} else {
				relayAsked(h, frame);
			}
			break;
		case REQ_PING_ACK:
		case SYN_RESP:
			Integer askerID = relayedIDs.remove(id);
			relay(h, frame, askerID != null ? askerID : pushID.getAndIncrement());
			break;
		case REQ_OR_RESP_MY_IP:
			InetSocketAddress address = (InetSocketAddress) ch.getRemoteAddress();
			ch.write(new RespMyIP(id, me, address.getAddress().getHostAddress(), address.getPort()).serialize());
			break;
		case REQ_OR_RESP_ONLINE_USERS:
			ch.write(new RespOnlineUsers(id, me, new ArrayList<String>(sessions.keySet())).serialize());
			break;
		case REQ_OR_RESP_IF_USER_ONLINE:
			ReqIfUserOnline ask = new ReqIfUserOnline();
			ask.deserialize(frame);
			byte online = (byte) (sessions.containsKey(ask.getTargetUserID()) ? 1 : 0);
			ch.write(new RespIfUserOnline(id, me, online).serialize());
			break;
		case REQ_KICK_OUT:
			ReqKickOut kick = new ReqKickOut();
			kick.deserialize(frame);
			Channel kicked = sessions.remove(kick.getTargetUserID());
			if (kicked != null) {
				notice(kicked, MessageType.BE_KICKED_OUT_NOTIFY, kick.getTargetUserID());
				presence(kick.getTargetUserID(), false);
			}
			break;
		case ASYN_NORMAL_MESSAGE:
		case SYN_NORMAL_MESSAGE:
		case SYN_REQ:
			CustomMessage m = new CustomMessage();
			m.deserialize(frame);
			if (type == MessageType.SYN_REQ) {
				if (toServer) {
					answer(ch, me, id, m);
				} else {
					relayAsked(h, frame);
				}
			} else if (toServer) {
				command(me, m);
			} else if (!relay(h, frame, pushID.getAndIncrement()) && m.getInformationType() == CHAT) {
				keep(offlineChat, h.getDestUserID(), m.getContent());
			}
			break;
		default: // blobs and file transfer
			relay(h, frame, pushID.getAndIncrement());
		}
	}

	/** 112: the header's user ID and the MD5 password; cause "0", "-1" unknown user or "-2" wrong password. */
	private void logon(Channel ch, Header h, ChannelBuffer frame) throws Exception {
		frame.readInt();
		SerializeUtils.readStrIntLen(frame); // account
		String password = SerializeUtils.readStrIntLen(frame);
		String user = h.getUserID();
		String md5 = data.passwordMd5(user);
		String cause = md5 == null ? "-1" : md5.equalsIgnoreCase(password) ? "0" : "-2";
		Channel old = null;
		if ("0".equals(cause)) {
			ch.setAttachment(user);
			old = sessions.put(user, ch);
		}
		ch.write(new RespLogon(h.getMessageID(), user, Integer.parseInt(cause), cause).serialize());
		if (!"0".equals(cause)) {
			return;
		}
		if (old == null) {
			presence(user, true);
		} else if (old != ch) {
			notice(old, MessageType.BE_FORCED_OUT_NOTIFY, user); // logged in elsewhere
		}
	}

	/** 203 to the server: 333 from the live sessions, any other type from the school data. */
	private void answer(Channel ch, String me, int id, CustomMessage query) throws Exception {
		int type = query.getInformationType();
		byte[] body = type == ONLINE_STATUS ? onlineStatus(me, query.getContent())
				: data.query(me, type, query.getContent());
		CustomMessage resp = new CustomMessage(MessageType.SYN_RESP, id, Consts.SYSTEM_ID, me);
		resp.setInformationType(type);
		resp.setContent(body == null ? new byte[0] : body);
		ch.write(resp.serialize());
	}

	/** 333: the school data names the user's chat IDs ({"Rows":[{"SendId":..}]}); those logged on are answered. */
	private byte[] onlineStatus(String me, byte[] request) throws Exception {
		byte[] all = data.query(me, ONLINE_STATUS, request);
		JSONArray rows = all == null ? new JSONArray() : new JSONObject(new String(all, "UTF-8")).getJSONArray("Rows");
		JSONArray online = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			if (sessions.containsKey(rows.getJSONObject(i).getString("SendId"))) {
				online.put(rows.get(i));
			}
		}
		return new JSONObject().put("Rows", online).toString().getBytes("UTF-8");
	}

	/** 201 to the server: offline messages, group chat, or anything else handed to the school data. */
	private void command(String me, CustomMessage m) throws Exception {
		List<byte[]> kept;
		switch (m.getInformationType()) {
		case GET_OFFLINE_CHAT:
			kept = offlineChat.remove(me);
			if (kept != null) {
				JSONArray rows = new JSONArray();
				for (byte[] msg : kept) {
					rows.put(new JSONObject().put("MsgContent", new String(msg, "UTF-8")));
				}
				byte[] batch = new JSONObject().put("Result", 1).put("Rows", rows).toString().getBytes("UTF-8");
				push(me, Consts.SYSTEM_ID, OFFLINE_CHAT, batch);
			}
			break;
		case GET_OFFLINE_GROUP_CHAT:
			kept = offlineGroupChat.remove(me);
			if (kept != null) {
				for (byte[] msg : kept) {
					push(me, Consts.SYSTEM_ID, GROUP_CHAT, msg);
				}
			}
			break;
		case SEND_GROUP_CHAT:
			String group = new JSONObject(new String(m.getContent(), "UTF-8")).getString("RecvUserID");
			List<String> members = data.groupMembers(group);
			if (members != null) {
				for (String member : members) {
					if (!member.equals(me) && !push(member, me, GROUP_CHAT, m.getContent())) {
						keep(offlineGroupChat, member, m.getContent());
					}
				}
			}
			break;
		default:
			data.query(me, m.getInformationType(), m.getContent());
		}
	}

	/** Sends a client's frame on to its destination user under another message ID; false when that user is offline. */
	private boolean relay(Header h, ChannelBuffer frame, int messageID) throws Exception {
		Channel to = sessions.get(h.getDestUserID());
		if (to == null) {
			return false;
		}
		h.setMessageID(messageID);
		ChannelBuffer out = h.serialize();
		out.writeBytes(frame, Header.getMessageHeaderLength(), h.getMessageBodyLen());
		to.write(out);
		return true;
	}

	/** Relays a ping or query to a user and remembers the asker's message ID for the answer. */
	private void relayAsked(Header h, ChannelBuffer frame) throws Exception {
		int askerID = h.getMessageID();
		int relayedID = pushID.getAndIncrement();
		relayedIDs.put(relayedID, askerID);
		if (!relay(h, frame, relayedID)) {
			relayedIDs.remove(relayedID);
		}
	}

	public boolean push(String to, String from, int informationType, byte[] content) throws Exception {
		Channel ch = sessions.get(to);
		if (ch == null) {
			return false;
		}
		CustomMessage m = new CustomMessage(MessageType.ASYN_NORMAL_MESSAGE, pushID.getAndIncrement(), from, to);
		m.setInformationType(informationType);
		m.setContent(content);
		ch.write(m.serialize());
		return true;
	}

	/** 105 or 109, empty body. */
	private void notice(Channel ch, MessageType type, String user) throws Exception {
		ch.write(new BaseMessage(type, pushID.getAndIncrement(), Consts.SYSTEM_ID, user) {
		}.serialize());
	}

	/** 501 to every other logged-on user. */
	private void presence(String user, boolean online) throws Exception {
		for (Map.Entry<String, Channel> other : sessions.entrySet()) {
			if (!other.getKey().equals(user)) {
				other.getValue().write(new NotifyFriendOnOrOffline(pushID.getAndIncrement(), other.getKey(), user,
						(byte) (online ? 1 : 0)).serialize());
			}
		}
	}

	private static void keep(Map<String, List<byte[]>> store, String user, byte[] msg) {
		store.computeIfAbsent(user, k -> new CopyOnWriteArrayList<byte[]>()).add(msg);
	}
}
