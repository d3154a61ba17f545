/*
 * Serializable record of one playable song variant: URL, bitrate, size, duration and type fields.
 */
package com.galsaza.model;

import java.io.Serializable;

public class TTSongDetail implements Serializable {
  public long duration = 0L;
  public String suffix = "";
  public int Bitrate = 0;
  public String URL = "";
  public long Size = 0L;
  public String Type_Description = "";
  public int type = 0;
}
