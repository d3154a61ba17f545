package com.galsaza.action;

import com.galsaza.model.AlbumInfo;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.wireme.mediaserver.AlbumLookup;

public class RecentPlaylistLoader {

    /**
     * The TreeSet merges ids from both sources and drops duplicates. Returns null, not an empty
     * collection, when neither source yields anything.
     */
    public static Collection<AlbumInfo> load() {
        Set<String> rStrings = new TreeSet<>();
        List<String> idList;
        idList = new AlbumItemIdLoader().loadAlbumItemIds();
        if (idList != null && idList.size() > 0) {
            rStrings.addAll(idList);
        }
        idList = new LastPlayedDao().getRecentUris();
        if (idList != null && idList.size() > 0) {
            rStrings.addAll(idList);
        }


        if (rStrings.size() == 0) {
            return null;
        }
        return AlbumLookup.findByIds(rStrings);
    }
}
