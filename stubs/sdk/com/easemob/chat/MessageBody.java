/*
 * Stand-in for the chat SDK (com.easemob), which no registry serves: only the members the app calls,
 * written from the app's calls. See README.md, "Stand-ins".
 */
package com.easemob.chat;

/** A message's body; its one text value is what a parcel carries. */
public abstract class MessageBody {
	abstract String value();
}
