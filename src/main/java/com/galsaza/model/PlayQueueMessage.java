/*
 * Carries one play queue change for a device uuid: which property changed, named by the nested
 * enum, and its new value as text.
 */
package com.galsaza.model;

public class PlayQueueMessage {
	
	PlayQueueMessageType type;
	String message;
	String uuid;
	
	public PlayQueueMessage(String uuid,PlayQueueMessageType type, String message) {
		super();
		this.uuid = uuid;
		this.type = type;
		this.message = message;
	}

	public enum PlayQueueMessageType{
		CurretPlayListName,
		LoopMode,
		CurrentIndex
	}

	@Override
	public String toString() {
		return "PlayQueueMessage [type=" + type + ", message=" + message
				+ ", uuid=" + uuid + "]";
	}
}
