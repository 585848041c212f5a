/*
 * Stand-in for the chat SDK (com.easemob), which no registry serves: only the members the app calls,
 * written from the app's calls. See README.md, "Stand-ins".
 */
package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class EMMessage implements Parcelable {
	public enum Type { TXT, IMAGE, CMD }

	public enum ChatType { Chat, GroupChat }

	private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

	private Type type;
	private ChatType chatType = ChatType.Chat;
	private String msgId;
	private String from;
	private String to;
	private long msgTime;
	private MessageBody body;
	public boolean isAcked = false;

	private EMMessage(Type type) {
		this.type = type;
		this.msgId = String.valueOf(ids.incrementAndGet());
		this.msgTime = System.currentTimeMillis();
	}

	public static EMMessage createSendMessage(Type type) {
		return new EMMessage(type);
	}

	/**
	 * In this stub this does exactly what createSendMessage does, so a received message differs
	 * from a sent one only in the fields the caller sets. In the chat SDK, messages carry a send
	 * or receive direction.
	 */
	public static EMMessage createReceiveMessage(Type type) {
		return new EMMessage(type);
	}

	public Type getType() {
		return type;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public MessageBody getBody() {
		return body;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(long msgTime) {
		this.msgTime = msgTime;
	}

	@Override
	public String toString() {
		return "msg{from:" + from + ", to:" + to + ", type:" + type + ", body:" + (body == null ? null : body.value()) + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type.name());
		out.writeString(chatType.name());
		out.writeString(msgId);
		out.writeString(from);
		out.writeString(to);
		out.writeLong(msgTime);
		out.writeInt(isAcked ? 1 : 0);
		out.writeString(body == null ? null : body.value());
	}

	public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {
		public EMMessage createFromParcel(Parcel in) {
			EMMessage m = new EMMessage(Type.valueOf(in.readString()));
			m.chatType = ChatType.valueOf(in.readString());
			m.msgId = in.readString();
			m.from = in.readString();
			m.to = in.readString();
			m.msgTime = in.readLong();
			m.isAcked = in.readInt() == 1;
			String value = in.readString();
			if (value != null) {
				m.body = m.type == Type.TXT ? new TextMessageBody(value)
						: m.type == Type.CMD ? new CmdMessageBody(value) : new ImageMessageBody(new File(value));
			}
			return m;
		}

		public EMMessage[] newArray(int size) {
			return new EMMessage[size];
		}
	};
}
