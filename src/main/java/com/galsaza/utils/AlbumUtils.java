/*
 * Static helpers that save, remove and read last-played albums through LastPlayedDao, creating a
 * new DAO on each call, plus a rewrite of host and port in media URIs.
 */
package com.galsaza.utils;

import com.galsaza.action.LastPlayedDao;
import com.galsaza.model.AlbumInfo;

import org.wireme.mediaserver.MediaServerConfig;

public class AlbumUtils {

    /**
     * Synchronized on the AlbumUtils class, so concurrent saves run one at a time.
     */
    public synchronized static void saveAlbum(AlbumInfo albumInfo){

        LastPlayedDao lastPlayedDao = new LastPlayedDao();
        lastPlayedDao.saveLastPlayed(albumInfo);
    }

    public static void pushAlbum(AlbumInfo oldAlbum) {
        LastPlayedDao lastPlayedDao = new LastPlayedDao();
        lastPlayedDao.remove(oldAlbum);
    }

    /**
     * 用真实ip地址表现在URI里面
     * @param hostAddress
     * @param uri
     * @return
     */
    public static String rewriteHostPort(String hostAddress, String uri){
        String oneHexDecimal = "\\d{1,3}";
        String port = "\\d+";
        if(uri != null && uri.startsWith("http://")){
            return uri.replaceAll(oneHexDecimal+"\\."+oneHexDecimal+"\\."+oneHexDecimal+"\\."+oneHexDecimal+":"+port, hostAddress+":"+MediaServerConfig.port)
                                .replaceAll("##:"+port, hostAddress+":"+MediaServerConfig.port);
        }
        // Null and non-http URIs, including https ones, pass through unchanged.
        return uri;
    }

    public static int getAlbumIndex() {
        LastPlayedDao lastPlayedDao = new LastPlayedDao();
        return lastPlayedDao.getCount();
    }

    public static AlbumInfo getCurrentAlbum() {
        LastPlayedDao lastPlayedDao = new LastPlayedDao();
        return lastPlayedDao.getOldestPlayed();
    }
}
