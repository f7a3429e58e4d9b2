/*
 * Immutable value object that holds one track's id, display name, media location and lyrics. The
 * constructor sets the four fields once and the getters only read them. Implementing Serializable
 * lets a whole list of these travel inside an Intent extra.
 */
package com.brisania.mystyle.exo.superjunior.twice;

import java.io.Serializable;

/**
 * One track of the list that PlayerService plays; sent in the "SONGS" extra, so it is Serializable.
 */
public class ItemListTrack implements Serializable {

    private final String trackId;
    private final String trackName;
    private final String trackUrl;
    private final String trackLyrics;

    public ItemListTrack(String trackId, String trackName, String trackUrl, String trackLyrics) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.trackUrl = trackUrl;
        this.trackLyrics = trackLyrics;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getTrackUrl() {
        return trackUrl;
    }

    public String getTrackLyrics() {
        return trackLyrics;
    }
}
