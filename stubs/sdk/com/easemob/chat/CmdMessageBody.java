/*
 * Stand-in for the chat SDK (com.easemob), which no registry serves: only the members the app calls,
 * written from the app's calls. See README.md, "Stand-ins".
 */
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {
	public String action;

	public CmdMessageBody(String action) {
		this.action = action;
	}

	String value() {
		return action;
	}
}
