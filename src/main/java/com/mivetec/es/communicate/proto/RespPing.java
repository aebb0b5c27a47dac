package com.mivetec.es.communicate.proto;

/** The ping's answer (REQ_PING_ACK); only its arrival counts. */
public class RespPing extends BaseMessage {
}
