/*
 * Serializable song record whose public fields default to zero or empty values, with static
 * helpers that turn songs into AlbumInfo entries for playback.
 */
package com.galsaza.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TTSong implements Serializable {
  public long ID = 0L;
  public List<TTSongDetail> URL_List = new ArrayList<TTSongDetail>();
  public String Singer_Name = "";
  public String Album_Name = "";
  public long Singer_ID = 0L;
  public Integer Pick_Count = 0;
  public String URL = "";
  public long duration = 0L;
  public long song_id = 0L;
  public String song_name = "";
  public long Album_ID = 0L;

  public static List<AlbumInfo> convert2AlbumInfoList(List<TTSong> paramList) {
    ArrayList localArrayList = new ArrayList();
    if (paramList != null)
      for (int i = 0; ; i++) {
        if (i >= paramList.size())
          return localArrayList;
        AlbumInfo localAlbumInfo = covert2AlbumInfo(paramList.get(i));
        // Songs without any URL entries convert to null and are skipped, so the result can be
        // shorter than the input.
        if (localAlbumInfo != null)
          localArrayList.add(localAlbumInfo);
      }
    return localArrayList;
  }

  public static AlbumInfo covert2AlbumInfo(TTSong paramTTSong) {
    AlbumInfo localAlbumInfo;
    if ((paramTTSong.URL_List == null) || (paramTTSong.URL_List.size() <= 0)) {
      localAlbumInfo = null;
    }
    else
    {
      localAlbumInfo = new AlbumInfo();
      localAlbumInfo.song_id = paramTTSong.song_id;
      localAlbumInfo.title = paramTTSong.song_name;
      localAlbumInfo.creator = paramTTSong.Singer_Name;
      localAlbumInfo.artist = paramTTSong.Singer_Name;
      localAlbumInfo.Singer_ID = paramTTSong.Singer_ID;
      localAlbumInfo.album = paramTTSong.Album_Name;
      localAlbumInfo.album_id = paramTTSong.Album_ID;
      localAlbumInfo.sourceType = org.teleal.cling.support.playqueue.callback.model.SourceTypeNames.TTSONG;
      localAlbumInfo.pick_count = paramTTSong.Pick_Count;
      // Bitrate, duration and play URI all come from the last entry of URL_List. For example, with
      // three entries they come from index 2.
      localAlbumInfo.bitrate = paramTTSong.URL_List.get(-1 + paramTTSong.URL_List.size()).Bitrate;
      localAlbumInfo.duration = paramTTSong.URL_List.get(-1 + paramTTSong.URL_List.size()).duration;
      localAlbumInfo.playUri = paramTTSong.URL_List.get(-1 + paramTTSong.URL_List.size()).URL;
    }
    return localAlbumInfo;
  }
}
