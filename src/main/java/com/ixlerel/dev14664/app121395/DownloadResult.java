package com.ixlerel.dev14664.app121395;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Status of a live stream as read from its server's status page (SHOUTcast /7.html), whose body
 * holds "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult();
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The shared result that stands for "no status info".
     */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * Parses a status page; returns null if the page is not one.
     */
    static DownloadResult parse(String html) {
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find()) {
            return null;
        }
        String[] fields = matcher.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }

    /**
     * The current song title; never null.
     */
    public String getDescription() {
        return songTitle;
    }
}
