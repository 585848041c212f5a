/*
 * Supplies the heartbeat messages for the client side of MINA's KeepAliveFilter. It creates
 * IMRequest objects with type "HeartBeat" as requests, treats IMResponse objects of that type in
 * any letter case as replies, and never answers requests itself.
 */
package com.rennelin.im.mina.message.heartbeat;

import com.rennelin.eminview.mobile.util.AppLog;
import com.rennelin.im.mina.message.IMRequest;
import com.rennelin.im.mina.message.IMResponse;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

/**
 * @ClassName: ClientMsgFactory
 * @Description:心跳包消息类
 */
public class ClientMsgFactory implements KeepAliveMessageFactory {
	
	// 用于心跳的消息内容
	private static final String HEARTBEAT_MESSAGE = "HeartBeat";

	/**
	 * 判断是否为心跳请求消息
	 */
	public boolean isRequest(IoSession session, Object message) {
		if (message instanceof IMRequest) {
			IMRequest request = (IMRequest) message;
			String data = request.getMsgType();
			AppLog.debug("DialogTool", "[enter isRequest(),sessionId:]" + session.getId());
			// Calling equalsIgnoreCase on the constant works on null, so a request without a type
			// counts as an ordinary message.
			return HEARTBEAT_MESSAGE.equalsIgnoreCase(data);
		}
		return false;
	}

	/**
	 * 判断是否为服务端的心跳反馈消息
	 */
	public boolean isResponse(IoSession session, Object message) {
		if (message instanceof IMResponse) {
			IMResponse response = (IMResponse) message;
			String data = response.getMsgType();
			AppLog.debug("DialogTool", "[get response,sessionId:]" + session.getId());
			return HEARTBEAT_MESSAGE.equalsIgnoreCase(data);
		}
		return false;
	}

	/**
	 * 客户端不反馈心跳请求
	 */
	public Object getResponse(IoSession session, Object request) {
		// A null result tells the keep-alive filter to write nothing back for an incoming
		// heartbeat request.
		return null;
	}

	/**
	 * 创建心跳请求消息
	 */
	public Object getRequest(IoSession session) {
		IMRequest request = new IMRequest();
		request.setMsgType(HEARTBEAT_MESSAGE);
		AppLog.debug("DialogTool", "[send request,sessionId:]" + session.getId());
		return request;
	}
}
