/*
 * Serializable reply entity whose message type comes from BaseMsg; on top of that it carries a
 * media file name, a sequence string and a numeric message id.
 */
package com.rennelin.im.mina.message;

/**
 * 返回的消息实体
 */
public class IMResponse extends BaseMsg {

	private static final long serialVersionUID = 1L;
	
	/**
	 * 媒体文件名
	 */
	private String mediaName;
	
	private String seq;
	
	/**
	 * 消息ID
	 * <br>type-long
	 */
	private Long msgId;
	
	public String getMediaName() {
		return mediaName;
	}

	public void setMediaName(String mediaName) {
		this.mediaName = mediaName;
	}
	
	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}
	
	public Long getMsgId() {
		return msgId;
	}

	public void setMsgId(Long msgId) {
		this.msgId = msgId;
	}

}
