/*
 * Singleton built on java.util.Observable that broadcasts player and album changes. Each public
 * method wraps a type and an optional payload in an AlbumInfoMessage. It then pushes that message
 * to every registered observer, synchronously on the calling thread.
 */
package com.galsaza.model.albuminfo;

import java.util.Observable;

public class AlbumInfoNotifier extends Observable {
	
	/**
	 * The holder class defers creating the instance until getInstance first runs, and JVM class
	 * initialization makes that creation happen once.
	 */
	private static final class SingletonHolder {
		public static final AlbumInfoNotifier INSTANCE = new AlbumInfoNotifier();
	}

	private AlbumInfoNotifier() {}

	public static AlbumInfoNotifier getInstance(){
		
		return SingletonHolder.INSTANCE;
	}
	
	private void notifyAlbumChange(MessageAlbumType messageType,Object obj){
		// setChanged is required first, because without it Observable.notifyObservers does
		// nothing.
		setChanged();
		notifyObservers(new AlbumInfoMessage(messageType, obj));
	}
	
	public void notifyUpdatePlayStatus(Object obj){
		notifyAlbumChange(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS, obj);
	}
	public void notifyUpdateVolume(Object obj){
		notifyAlbumChange(MessageAlbumType.TYPE_UPDATE_VOLUME, obj);
	}
	
	
	public void notifyUpdateSeekTime(Object obj){
		notifyAlbumChange(MessageAlbumType.TYPE_UPDATE_SEEKTIME, obj);
	}
	public void notifyUpdatePlayMode(Object obj){
		notifyAlbumChange(MessageAlbumType.TYPE_UPDATE_PLAYMODE, obj);
	}
	
	
	public void notifyUpdateCover(Object obj){
		notifyAlbumChange(MessageAlbumType.TYPE_UPDATE_COVER, obj);
	}
	public void notifyUpdateCoverBlurBg(Object obj){
		notifyAlbumChange(MessageAlbumType.TYPE_UPDATE_COVER_COMMON_BLURBG, obj);
	}
	
	public void notifyUpdateChannel(Object obj){
		notifyAlbumChange(MessageAlbumType.TYPE_UPDATE_CHANNEL, obj);
	}
	
	public void notifyUpdateAlias(){
		// Alias updates carry no payload, so observers receive a null data object.
		setChanged();
		notifyObservers(new AlbumInfoMessage(MessageAlbumType.TYPE_UPDATE_ALIAS, null));
	}
	public void notifyUpdateAll(Object obj){
		notifyAlbumChange(MessageAlbumType.TYPE_UPDATE_ALL, obj);
	}
	public void notifyUpdateAlbumInfo(Object obj){
		notifyAlbumChange(MessageAlbumType.TYPE_UPDATE_ALBUMINFO, obj);
	}
	
	public void notifySlideToDeviceList(){
		notifyAlbumChange(MessageAlbumType.TYPE_SLIDE_TO_DEVICELIST, null);
	}
}
