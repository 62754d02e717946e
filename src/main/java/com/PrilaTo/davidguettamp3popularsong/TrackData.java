package com.PrilaTo.davidguettamp3popularsong;

/**
 * The status of a live stream's Shoutcast server, as its /7.html page reports it.
 */
public class TrackData {
    private static final TrackData EMPTY = new TrackData();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * The one shared "no data" instance; callers compare it with ==.
     */
    public static TrackData empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
