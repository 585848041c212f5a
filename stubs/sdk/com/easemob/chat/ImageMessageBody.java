/*
 * Stand-in for the chat SDK (com.easemob), which no registry serves: only the members the app calls,
 * written from the app's calls. See README.md, "Stand-ins".
 */
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends MessageBody {
	private final String localUrl;

	public ImageMessageBody(File file) {
		this.localUrl = file.getPath();
	}

	public String getLocalUrl() {
		return localUrl;
	}

	String value() {
		return localUrl;
	}
}
