/*
 * Stand-in for the chat SDK (com.easemob), which no registry serves: only the members the app calls,
 * written from the app's calls. See README.md, "Stand-ins".
 */
package com.easemob;

public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
