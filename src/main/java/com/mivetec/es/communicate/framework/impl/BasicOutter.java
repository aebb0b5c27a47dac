/*
 * Sends basic client requests to the server over the engine's connection: logon, online-user list,
 * own public address, presence check, kick-out, ping and heartbeat. Each request takes a fresh
 * message ID from RapidPassiveEngine, is wrapped in a Packet with an empty response object of the
 * expected type, and is handed to the connection's submitRequest. Kick-out and heartbeat pass no
 * response object and ignore the result. Being kicked or pushed out marks the engine logged out,
 * closes it, and then notifies the listeners registered for that event.
 */
package com.mivetec.es.communicate.framework.impl;

import com.mivetec.es.communicate.framework.EventListener;
import com.mivetec.es.communicate.framework.IBasicOutter;
import com.mivetec.es.communicate.framework.model.AgileIPE;
import com.mivetec.es.communicate.proto.Packet;
import com.mivetec.es.communicate.proto.ReqHeartBeat;
import com.mivetec.es.communicate.proto.ReqIfUserOnline;
import com.mivetec.es.communicate.proto.ReqKickOut;
import com.mivetec.es.communicate.proto.ReqLogon;
import com.mivetec.es.communicate.proto.ReqMyIP;
import com.mivetec.es.communicate.proto.ReqOnlineUsers;
import com.mivetec.es.communicate.proto.ReqPing;
import com.mivetec.es.communicate.proto.RespIfUserOnline;
import com.mivetec.es.communicate.proto.RespLogon;
import com.mivetec.es.communicate.proto.RespMyIP;
import com.mivetec.es.communicate.proto.RespOnlineUsers;
import com.mivetec.es.communicate.proto.RespPing;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BasicOutter implements IBasicOutter {
    /**
     * Maps an event code (1 for pushed out, 2 for kicked out) to an insertion-ordered set of
     * listeners.
     */
    private Map listenersByEvent = new HashMap();
    RapidPassiveEngine engine;
    /**
     * Copied once in the constructor, so the engine must already hold the user ID when this object
     * is built.
     */
    private String currentUserId;

    public BasicOutter(RapidPassiveEngine engine) {
        this.engine = engine;
        this.currentUserId = engine.getCurrentUserID();
    }

    /**
     * Creates the set for an event on first use; LinkedHashSet keeps registration order and
     * ignores a second registration of an equal listener.
     */
    private void addListener(int event, EventListener listener) {
        Set listeners = (Set) listenersByEvent.get(event);
        if (listeners == null) {
            listeners = new LinkedHashSet();
            listenersByEvent.put(event, listeners);
        }
        listeners.add(listener);
    }

    public void addKickedOutListener(EventListener listener) {
        addListener(2, listener);
    }

    public void addPushedOutListener(EventListener listener) {
        addListener(1, listener);
    }

    @Override
    public void beingKickedOut() {
        // The flag is cleared and the engine closed before any listener runs, so listeners see a
        // closed engine; each listener gets a null event argument.
        RapidPassiveEngine.setLogin(false);
        engine.Close();

        Set eventListeners = (Set) listenersByEvent.get(2);
        if (eventListeners != null) {
            for (Iterator it = eventListeners.iterator(); it.hasNext(); ) {
                ((EventListener) it.next()).onEvent(null);
            }
        }
    }

    @Override
    public void beingPushedOut() {
        RapidPassiveEngine.setLogin(false);
        engine.Close();

        Set eventListeners = (Set) listenersByEvent.get(1);
        if (eventListeners != null) {
            for (Iterator it = eventListeners.iterator(); it.hasNext(); ) {
                ((EventListener) it.next()).onEvent(null);
            }
        }
    }

    @Override
    public List getAllOnlineUsers() {
        int requestID = RapidPassiveEngine.getMessageID();
        ReqOnlineUsers req = new ReqOnlineUsers(requestID, currentUserId);

        Packet p = new Packet(req, new RespOnlineUsers());
        RespOnlineUsers l = (RespOnlineUsers) engine.getCnxn().submitRequest(p, true);
        // Returns null if submitRequest returns null, as getMyIPE does.
        return l == null ? null : l.getUserList();
    }

    @Override
    public AgileIPE getMyIPE() {
        int requestID = RapidPassiveEngine.getMessageID();
        ReqMyIP req = new ReqMyIP(requestID, currentUserId);

        Packet p = new Packet(req, new RespMyIP());
        RespMyIP resp = (RespMyIP) engine.getCnxn().submitRequest(p, true);
        // Stays null when no response came back; otherwise the response's ip and port are copied
        // into a new AgileIPE.
        AgileIPE result = null;
        if (resp != null) {
            result = new AgileIPE();
            result.setIp(resp.getIp());
            result.setPort(resp.getPort());
        }
        return result;
    }

    @Override
    public boolean isInitialized() {
        // Reports initialized for as long as the connection is not stopped.
        return !engine.getCnxn().isStoped();
    }

    @Override
    public boolean isUserOnline(String userID) {
        boolean isOnline;

        int requestID = RapidPassiveEngine.getMessageID();
        ReqIfUserOnline req = new ReqIfUserOnline(requestID, currentUserId, userID);

        Packet p = new Packet(req, new RespIfUserOnline());
        RespIfUserOnline resp = (RespIfUserOnline) engine.getCnxn().submitRequest(p, true);

        // Online only when a response arrived and its flag equals 1; no response counts as
        // offline.
        isOnline = resp != null && resp.getOnline() == 1 ? true : false;
        return isOnline;
    }

    @Override
    public void kickOut(String userID) {
        int requestID = RapidPassiveEngine.getMessageID();
        ReqKickOut req = new ReqKickOut(requestID, currentUserId, userID);
        Packet p = new Packet(req, null);
        engine.getCnxn().submitRequest(p, true);
    }

    @Override
    public RespLogon logon(String account, String password) {
        int requestID = RapidPassiveEngine.getMessageID();
        // The request carries a fixed literal in its third field alongside account and password;
        // RapidPassiveEngine passes its system token as the account.
        ReqLogon req = new ReqLogon(requestID, currentUserId, "sampleuser", account, password);
        Packet p = new Packet(req, new RespLogon());

        RespLogon resp = (RespLogon) engine.getCnxn().submitRequest(p, true);
        return resp;
    }

    @Override
    public int ping() {
        // Times the blocking submit with the wall clock; the response content is not examined.
        long t1 = System.currentTimeMillis();
        int requestID = RapidPassiveEngine.getMessageID();
        ReqPing req = new ReqPing(requestID, currentUserId);
        Packet p = new Packet(req, new RespPing());

        engine.getCnxn().submitRequest(p, true);

        int span = (int) (System.currentTimeMillis() - t1);

        // Example: a submit that returns after 120 ms gives 120, while one that takes 2000 ms or
        // more gives -1.
        if (span >= 2000) {
            span = -1;
        }
        return span;
    }

    @Override
    public int ping(String userID) {
        long t1 = System.currentTimeMillis();

        int requestID = RapidPassiveEngine.getMessageID();
        ReqPing req = new ReqPing(requestID, currentUserId, userID);
        Packet p = new Packet(req, new RespPing());
        engine.getCnxn().submitRequest(p, true);
        int span = (int) (System.currentTimeMillis() - t1);

        if (span >= 2000) {
            span = -1;
        }
        return span;
    }

    @Override
    public void sendHeartBeatMessage() {
        int requestID = RapidPassiveEngine.getMessageID();
        ReqHeartBeat req = new ReqHeartBeat(requestID, currentUserId);

        Packet p = new Packet(req, null);
        // Unlike every other request here, the heartbeat is submitted with false, and its result
        // is ignored.
        engine.getCnxn().submitRequest(p, false);
    }

}
