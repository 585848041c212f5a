/*
 * Builds configured KeepAliveFilter instances: a passive one for the server that only answers
 * heartbeats, and a client one that sends them on a set interval with a reply timeout. A null
 * status falls back to READER_IDLE for the passive filter and BOTH_IDLE for the client filter, and
 * both forward idle events to later filters.
 */
package com.rennelin.im.mina.message.heartbeat;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;

/** 
 * @ClassName: HeartBeatUtil
 * @Description:心跳工具类
 */
public class HeartBeatUtil {

	/** 
	 * 返回服务端自动检查客户端心跳包信息的类实例
	 */
	public static KeepAliveFilter getPassiveKeepAliveFilter(IdleStatus status) {
		KeepAliveFilter heartBeat;
		if (status == null) {
			heartBeat = new KeepAliveFilter(new PassiveMsgFactory(),IdleStatus.READER_IDLE);
		} else {
			heartBeat = new KeepAliveFilter(new PassiveMsgFactory(), status);
		}
		heartBeat.setRequestTimeoutHandler(KeepAliveRequestTimeoutHandler.LOG);  //心跳响应超时后只写日志
		heartBeat.setForwardEvent(true);   //将session的事件向后传播
		return heartBeat;
	}
	
	/** 
	 * 返回客户端向服务端发送心跳包信息的类实例
	 */
	public static KeepAliveFilter getClientKeepAliveFilter(IdleStatus status, int requestInterval, int requestTimeout) {
		KeepAliveFilter heartBeat;
		if (status == null) {
			heartBeat = new KeepAliveFilter(new ClientMsgFactory(),IdleStatus.BOTH_IDLE);
		} else {
			heartBeat = new KeepAliveFilter(new ClientMsgFactory(), status);
		}
		// No timeout handler is set here, so the caller installs its own, as DialogTool does to
		// close the session.
		heartBeat.setRequestInterval(requestInterval); //每隔requestInterval秒发送一次心跳请求
		heartBeat.setRequestTimeout(requestTimeout);  //超过requestTimeout秒未收到心跳反馈，执行requestTimeoutHandler
		heartBeat.setForwardEvent(true);   //将session的事件向后传播
		return heartBeat;
	}

}
