/*
 * Message the client sends: BaseMsg's fields plus the sending app's code and server host, the
 * sender's group IDs, a media file name and a sequence value. Its serialVersionUID is declared
 * apart from BaseMsg's, so this class's serialized form is versioned on its own.
 */
package com.rennelin.im.mina.message;

/**
 * 客户端发送的消息实体
 */
public class IMRequest extends BaseMsg {

	private static final long serialVersionUID = 1L;

	/**
	 * 来源应用编码
	 */
	private String fromApp;

	/**
	 * 来源应用的服务器地址
	 */
	private String fromAppHost;

	/**
	 * 发送人所在的群组
	 */
	private Long[] groupId;

	/**
	 * 媒体文件名
	 */
	private String fileName;

	private String seq;

	public String getFromApp() {
		return fromApp;
	}

	public void setFromApp(String fromApp) {
		this.fromApp = fromApp;
	}

	public String getFromAppHost() {
		return fromAppHost;
	}

	public void setFromAppHost(String fromAppHost) {
		this.fromAppHost = fromAppHost;
	}

	public Long[] getGroupId() {
		return groupId;
	}

	public void setGroupId(Long[] groupId) {
		this.groupId = groupId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSeq() {
		return seq;
	}

	public void setSeq(String seq) {
		this.seq = seq;
	}
}
