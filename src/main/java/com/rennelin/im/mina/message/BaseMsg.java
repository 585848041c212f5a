/*
 * Serializable fields shared by the IM message types: type, content, sender, target and server
 * time. It has plain getters and setters with no checks, and every field starts null.
 */
package com.rennelin.im.mina.message;

import java.io.Serializable;

/**
 * 消息实体基类
 */
public class BaseMsg implements Serializable {

	/**
	 * Fixed, so serialized messages stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 消息类型，如：login、HeartBeat、PUSH、OFM、TEXT、IMG
	 */
	private String msgType;

	private String content;

	/**
	 * 发送人ID
	 */
	private Long fromId;

	/**
	 * 接收方类型，如：person、group
	 */
	private String targetType;

	/**
	 * Read together with targetType. A login message carries fromId but no target or content;
	 * AppTestBase expects "login 1001 null:null null".
	 */
	private Long targetId;

	/**
	 * 服务器时间（毫秒）
	 */
	private Long time;

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Long getFromId() {
		return fromId;
	}

	public void setFromId(Long fromId) {
		this.fromId = fromId;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public Long getTargetId() {
		return targetId;
	}

	public void setTargetId(Long targetId) {
		this.targetId = targetId;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}
}
