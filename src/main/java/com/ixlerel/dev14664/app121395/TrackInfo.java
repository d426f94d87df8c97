package com.ixlerel.dev14664.app121395;

/**
 * Artist, album and year tags of a track.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
