/*
 * Supplies the heartbeat messages for the answering side of a KeepAliveFilter. Any IMRequest whose
 * type is "HeartBeat", in any letter case, counts as a request and gets an IMResponse of the same
 * type back. It never starts heartbeats and treats nothing as a response.
 */
package com.rennelin.im.mina.message.heartbeat;

import com.rennelin.im.mina.message.IMRequest;
import com.rennelin.im.mina.message.IMResponse;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: PassiveMsgFactory
 * @Description: 被动心跳包消息类 
 */
public class PassiveMsgFactory implements KeepAliveMessageFactory {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PassiveMsgFactory.class);
	
	// 用于心跳的消息内容
	private static final String HEARTBEAT_MESSAGE = "HeartBeat";

	/**
	 * 被动方不主动发送心跳请求消息
	 */
	public Object getRequest(IoSession session) {
		// Returning null means the filter sends no heartbeat on idle; this side only replies.
		return null;
	}
	
	/**
	 * 服务端作出响应，返回给客户端处理信息
	 */
	public Object getResponse(IoSession session, Object request) {
		IMResponse response = new IMResponse();
		response.setMsgType(HEARTBEAT_MESSAGE);
		LOGGER.warn("[respond sessionId:]"+session.getId()+HEARTBEAT_MESSAGE);
		System.out.println("[respond sessionId:]"+session.getId()+HEARTBEAT_MESSAGE);
		return response;
	}
	
	/**
	 * 判断是否为心跳请求消息
	 */
	public boolean isRequest(IoSession session, Object message) {
		// Logs on every received message, heartbeat or not, because the filter asks this method
		// about each one.
		LOGGER.warn("[enter isRequest(),sessionId:]"+session.getId()+HEARTBEAT_MESSAGE);
		System.out.println("[accept request sessionId:]"+session.getId()+HEARTBEAT_MESSAGE);
		if (message instanceof IMRequest) {
			IMRequest request = (IMRequest) message;
			String data = request.getMsgType();
			LOGGER.warn("[accept request sessionId:]"+session.getId()+HEARTBEAT_MESSAGE);
			System.out.println("[accept request sessionId:]"+session.getId()+HEARTBEAT_MESSAGE);
			return HEARTBEAT_MESSAGE.equalsIgnoreCase(data);
		} 
		return false;
	}
	
	/**
	 * 被动方不接收心跳反馈消息
	 */
	public boolean isResponse(IoSession session, Object message) {
		// This side sends no requests, so there is never a reply to match.
		return false;
	}
}
