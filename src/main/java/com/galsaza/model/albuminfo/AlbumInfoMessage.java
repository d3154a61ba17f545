/*
 * Pairs a message type with an arbitrary payload object sent through the album info notifier.
 */
package com.galsaza.model.albuminfo;

public class AlbumInfoMessage {
	
	public AlbumInfoMessage(MessageAlbumType type, Object obj) {
		super();
		this.type = type;
		this.data = obj;
	}
	
	private MessageAlbumType type;
	
	public MessageAlbumType getType() {
		return type;
	}
	
	private Object data;
	

}
