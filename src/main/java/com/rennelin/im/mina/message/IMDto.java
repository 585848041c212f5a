/*
 * Plain holder for one outgoing message: target type and ID, message type, sequence, file name and
 * content. Unlike IMRequest it is not Serializable and carries no sender or time; all fields start
 * null.
 */
package com.rennelin.im.mina.message;

/**
 * 待发送消息的内容
 */
public class IMDto {

	private String targetType;
	private Long targetId;
	private String msgType;
	private String seq;
	private String fileName;
	private String content;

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

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
