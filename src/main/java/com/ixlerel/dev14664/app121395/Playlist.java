/*
 * Holds a list of tracks whose positions are fixed, a current item index and a play order that
 * maps order positions to item indexes, lazily shuffled in SHUFFLE mode. advance and
 * moveToPrevious walk that order through indexAt and positionOf. PlaylistBuilder turns a screen's
 * string arrays into a Playlist, expanding podcast feed entries into episodes read from assets or
 * over HTTP. PlaylistFile writes and reads a Playlist as JSON in app-private storage. Asset feeds
 * can only be opened once some builder has been made with a Context, because that constructor sets
 * the shared static appContext.
 */
package com.ixlerel.dev14664.app121395;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, repeat and shuffle modes.
 * Item positions are fixed; shuffling changes only the play order.
 */
public class Playlist {

    /**
     * OFF stops at either end of the order; ONE_TRACK replays only a track that completed, while a
     * manual advance still moves on; ALL_TRACKS wraps round at both ends.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * In SHUFFLE mode the play order comes from the order array; setting this needs no shuffle()
     * call, as indexAt makes the order on first use.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Where the tracks come from: the screen's resource arrays. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track ended. */
    public enum PlaylistAdvanceReason {
        MANUAL, COMPLETED
    }

    // Application context, taken from the activities' builders: it opens feeds bundled as assets
    // when a PlaylistManager expands a playlist with a PlaylistBuilder(id, title).
    private static volatile Context appContext;

    /**
     * Compared by isSameAs; the builder falls back to its ownerClassName when no id was given.
     */
    public String id;
    public String title;
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String created;
    public String modified;
    public String subtitle;
    public String artworkUrl;
    public String baseUrl;
    public String format;
    public String options;
    public String[] titleArray;
    public String[] typeLabels;
    public String typeFlags;

    /**
     * Filled only by the builder and by PlaylistFile.load; no method of this class adds or removes
     * items afterwards, so indexes stay valid.
     */
    private final List<AudioItem> items = new ArrayList<>();
    // Play order in SHUFFLE mode (item indexes); made by shuffle()
    private int[] order;
    /**
     * An item index, not a play order position; -1 means no current track.
     */
    private int currentIndex = -1;

    /**
     * Instances come only from PlaylistBuilder.build and PlaylistFile.load.
     */
    private Playlist() {
    }

    /** True if the arrays hold a podcast feed, which the PlaylistManager must expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        // Types past the length of the files array are ignored: types {"asset", "podcast"} with
        // one file give count 1 and return false.
        int count = Math.min(types.length, resources.getStringArray(filesArrayRes).length);
        for (int i = 0; i < count; i++) {
            if (parseType(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Nothing to prepare: comparisons need no shared state. */
    public static void ensureInitialized() {
    }

    private static AudioItem.TrackType parseType(String type) {
        // Trimmed and upper-cased with Locale.US so " podcast" maps to PODCAST whatever the device
        // locale; an unknown name throws IllegalArgumentException from Enum.valueOf.
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    /** Same playlist: same id and the same tracks in the same positions. */
    public boolean isSameAs(Playlist other) {
        // Only id, size and the items are compared; title, modes and current index are ignored.
        if (other == null || !TextUtils.equals(id, other.id) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same object, or the same playlist at the same current index. */
    public boolean isEqualTo(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // This is not an override of equals(Object), so collections and Object.equals still
        // compare by identity.
        return isSameAs(other) && currentIndex == other.currentIndex;
    }

    /** True if both playlists play the same tracks in the same order. */
    public boolean hasSameOrderAs(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int position = 0; position < items.size(); position++) {
            if (!items.get(indexAt(position)).matches(other.items.get(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current index; an invalid index means no current track (-1). */
    public void setCurrentIndex(int index) {
        // With three items, setCurrentIndex(5) or setCurrentIndex(-2) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item that AudioItem.isSame accepts, or -1.
            if (AudioItem.isSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals lets a null uri match an item whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Makes a new random play order, starting with the current track. */
    public void shuffle() {
        // Starts from the identity order 0..n-1; an empty list gives an empty order.
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = i;
        }
        Random random = new Random();
        // Fisher-Yates shuffle: each position i swaps with a random position 0..i, so every
        // permutation is equally likely.
        for (int i = newOrder.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        // Swaps the current index to position 0, so shuffling never jumps away from the playing
        // track: order {2,0,1} with current 1 becomes {1,0,2}. With no current track (-1) nothing
        // matches and the random order stays.
        for (int i = 0; i < newOrder.length; i++) {
            if (newOrder[i] == currentIndex) {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
            }
        }
        order = newOrder;
    }

    /**
     * Moves to the next track of the play order. Without a current track it moves to the first.
     * A completed track repeats in ONE_TRACK mode; the end wraps round only in ALL_TRACKS mode.
     * @return false if there is no next track (the index is unchanged)
     */
    public boolean advance(PlaylistAdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // In SHUFFLE mode the first track is order[0], which indexAt may create here.
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return true;
        }
        // Returns true without changing the index, so the caller plays the same track again.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == PlaylistAdvanceReason.COMPLETED) {
            return true;
        }
        // Example, three items in SEQUENTIAL mode with current 2: position 3 equals size, so OFF
        // or ONE_TRACK returns false and ALL_TRACKS moves to position 0, item 0.
        int position = positionOf(currentIndex) + 1;
        if (position == items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track of the play order; the start wraps round only in ALL_TRACKS mode. */
    public void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        // Like advance, with no current track it picks the first of the play order rather than the
        // last.
        if (currentIndex == -1) {
            currentIndex = indexAt(0);
            return;
        }
        // ONE_TRACK is not special here: going back always moves one position.
        int position = positionOf(currentIndex) - 1;
        // At the start outside ALL_TRACKS the index stays; unlike advance nothing is returned to
        // say so.
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
    }

    // Item index at a position of the play order
    private int indexAt(int position) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        // A missing order, or one made when the item count differed (such as before items were
        // added), is rebuilt; shuffle() keeps the current track at position 0.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order[position];
    }

    // Position of an item index in the play order
    private int positionOf(int index) {
        // A linear scan that calls indexAt for each position; returns -1 for an index in no
        // position, such as -1.
        for (int position = 0; position < items.size(); position++) {
            if (indexAt(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the four string arrays of a screen (files, titles, descriptions, types).
     * Podcast feed entries are expanded: the feed is read from the asset folder, or over HTTP if it
     * is a URL, and its episodes become the tracks. The managers cancel it from another thread.
     */
    public static class PlaylistBuilder {
        /**
         * Left null, build uses ownerClassName as the playlist id.
         */
        public String id;
        public String title;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String created;
        public String modified;
        public String subtitle;
        public String artworkUrl;
        public String baseUrl;
        public String format;
        public String options;
        public String[] titleArray;
        public String[] typeLabels;
        public String typeFlags;

        /**
         * The raw entries in array order; a PODCAST entry still holds its feed URI here and is
         * expanded only by build.
         */
        private final List<AudioItem> entries = new ArrayList<>();
        /**
         * These flags are volatile because another thread cancels the builder and polls its state
         * while build runs.
         */
        private volatile boolean preparing;
        private volatile boolean building;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            // Sets the static appContext shared by every builder; this constructor sets no id or
            // title.
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                         int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            preparing = true;
            // The loop runs over files.length; a titles, descriptions or types array shorter than
            // files throws ArrayIndexOutOfBoundsException, and an unknown type throws from
            // parseType.
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
            }
            return this;
        }

        /** Tracks were added and are not built yet. */
        public boolean isPreparing() {
            return preparing;
        }

        /** build() is running. */
        public boolean isBuilding() {
            return building;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /** @return the playlist, or null if a feed could not be read or the build was cancelled */
        public Playlist build() {
            // The finally block clears building and preparing on every way out: success, cancel, a
            // feed failure or an unchecked exception.
            building = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id != null ? id : ownerClassName;
                playlist.title = title;
                playlist.folder = folder;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                playlist.description = description;
                playlist.author = author;
                playlist.created = created;
                playlist.modified = modified;
                playlist.subtitle = subtitle;
                playlist.artworkUrl = artworkUrl;
                playlist.baseUrl = baseUrl;
                playlist.format = format;
                playlist.options = options;
                playlist.titleArray = titleArray;
                playlist.typeLabels = typeLabels;
                playlist.typeFlags = typeFlags;
                for (AudioItem entry : entries) {
                    // Checked before each entry; expandFeed also checks during a feed and returns
                    // quietly, which the check after the loop turns into null.
                    if (cancelled) {
                        return null;
                    }
                    if (entry.type == AudioItem.TrackType.PODCAST) {
                        // Episodes are added in place of the feed entry, so they keep its position
                        // among the other tracks.
                        expandFeed(entry.uri, playlist);
                    } else {
                        playlist.items.add(entry);
                    }
                }
                return cancelled ? null : playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                preparing = false;
                building = false;
            }
        }

        // Adds the episodes of the feed to the playlist, and the feed's details it lacks
        private void expandFeed(String feedUri, Playlist playlist) throws IOException, XmlPullParserException {
            final boolean remote = feedUri.startsWith("http://") || feedUri.startsWith("https://");
            HttpURLConnection connection = null;
            InputStream in;
            if (remote) {
                connection = (HttpURLConnection) new URL(feedUri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                // A non-200 answer disconnects and throws, which makes build return null.
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + feedUri);
                }
                in = connection.getInputStream();
            } else {
                // appContext is set by whichever builder was last made with a Context, not
                // necessarily this one.
                if (appContext == null) {
                    throw new IOException("No context to open the asset " + feedUri);
                }
                in = appContext.getAssets().open(
                        folder != null && !"".equals(folder) ? folder + "/" + feedUri : feedUri);
            }
            // Relative episode links: next to the feed (assets of the folder, or the feed's server)
            final String assetDirectory = feedUri.substring(0, feedUri.lastIndexOf('/') + 1);
            // The asset path used for episodes comes from the feed URI alone, without the folder:
            // feed "sub/feed.xml" with enclosure "ep1.mp3" gives "sub/ep1.mp3", while the feed
            // itself is opened as folder + "/sub/feed.xml".
            try {
                XmlPullParser parser = Xml.newPullParser();
                // prefixed names, such as itunes:image, are matched as written
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                // inItem tells channel-level tags from episode tags; inImage keeps the image
                // block's own title, description and url apart.
                boolean inItem = false;
                boolean inImage = false;
                String itemTitle = null;
                String itemDescription = null;
                String enclosure = null;
                // A cancel returns at once; episodes already added stay in the playlist, but build
                // then returns null.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (cancelled) {
                        return;
                    }
                    // getName is null for text events; the literal-first equals calls handle that.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            // Each item starts with empty fields, so an item lacking a title keeps
                            // null rather than the previous item's title.
                            itemTitle = null;
                            itemDescription = null;
                            enclosure = null;
                        } else if ("image".equals(name)) {
                            inImage = true;
                        } else if ("enclosure".equals(name)) {
                            // If an item holds several enclosure tags, the last one wins.
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(name) && !inItem && playlist.artworkUrl == null) {
                            playlist.artworkUrl = parser.getAttributeValue(null, "href");
                        } else if ("url".equals(name) && inImage && playlist.artworkUrl == null) {
                            // nextText moves the parser onto the matching END_TAG, so the loop's
                            // next() steps past it; it throws XmlPullParserException if the
                            // element has child tags.
                            playlist.artworkUrl = parser.nextText().trim();
                        } else if ("title".equals(name) && !inImage) {
                            String text = parser.nextText().trim();
                            if (inItem) {
                                itemTitle = text;
                            } else if (playlist.title == null) {
                                playlist.title = text;
                            }
                        } else if ("description".equals(name) && !inImage) {
                            String text = parser.nextText().trim();
                            if (inItem) {
                                itemDescription = text;
                            } else if (playlist.description == null) {
                                playlist.description = text;
                            }
                        } else if (!inItem && ("itunes:author".equals(name) || "author".equals(name))) {
                            if (playlist.author == null) {
                                playlist.author = parser.nextText().trim();
                            }
                        } else if (!inItem && "itunes:subtitle".equals(name) && playlist.subtitle == null) {
                            playlist.subtitle = parser.nextText().trim();
                        } else if (!inItem && "pubDate".equals(name) && playlist.created == null) {
                            playlist.created = parser.nextText().trim();
                        } else if (!inItem && "lastBuildDate".equals(name) && playlist.modified == null) {
                            playlist.modified = parser.nextText().trim();
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("image".equals(name)) {
                            inImage = false;
                        } else if ("item".equals(name)) {
                            inItem = false;
                            // An item without a non-empty enclosure URL adds no episode.
                            if (enclosure != null && !"".equals(enclosure)) {
                                AudioItem episode;
                                // Any enclosure containing "://" is taken as absolute and kept
                                // unchanged.
                                if (enclosure.contains("://")) {
                                    episode = new AudioItem(enclosure, itemTitle, itemDescription,
                                            AudioItem.TrackType.REMOTE);
                                } else if (remote) {
                                    episode = new AudioItem(new URL(new URL(feedUri), enclosure).toString(),
                                            itemTitle, itemDescription, AudioItem.TrackType.REMOTE);
                                } else {
                                    episode = new AudioItem(assetDirectory + enclosure, itemTitle,
                                            itemDescription, AudioItem.TrackType.ASSET);
                                }
                                playlist.items.add(episode);
                            }
                        }
                    }
                }
            } finally {
                // Runs on success, on error and on a cancel return alike.
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * A playlist saved as JSON in an app-private file, with the time it was saved.
     * The repeat and shuffle modes, the current index and the playback state are not saved.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState {
            IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED
        }

        /**
         * Cancelling means another thread sets this to CANCELLED; load checks it between chunks
         * and save checks it once before writing.
         */
        public volatile PlaylistFileState state = PlaylistFileState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for save, or replaced by a completed load.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == PlaylistFileState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistFileState.SAVING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        /**
         * Reads the file; returns early, leaving the state CANCELLED, if it is cancelled.
         * @throws java.io.FileNotFoundException if there is no such file
         */
        public void load(Context context, String name) throws IOException {
            state = PlaylistFileState.LOADING;
            StringBuilder text = new StringBuilder();
            // A missing file throws FileNotFoundException, an IOException, which the last catch
            // marks FAILED and rethrows.
            try (Reader reader = new InputStreamReader(context.openFileInput(name), "UTF-8")) {
                char[] buffer = new char[4096];
                for (int count = reader.read(buffer); count != -1; count = reader.read(buffer)) {
                    // Returns leaving the old playlist and timestamp untouched.
                    if (state == PlaylistFileState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                // A missing key gives null; save omits null values, so they round-trip as null.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.created = json.optString("created", null);
                loaded.modified = json.optString("modified", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.artworkUrl = json.optString("artworkUrl", null);
                loaded.baseUrl = json.optString("baseUrl", null);
                loaded.format = json.optString("format", null);
                loaded.options = json.optString("options", null);
                loaded.titleArray = readStrings(json.optJSONArray("titleArray"));
                loaded.typeLabels = readStrings(json.optJSONArray("typeLabels"));
                loaded.typeFlags = json.optString("typeFlags", null);
                // tracks and timestamp are required: a missing one throws JSONException, reported
                // as a bad file.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    loaded.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                // The playlist is replaced only after the whole file has parsed.
                playlist = loaded;
                // A cancel that lands after the read loop keeps CANCELLED, even though the
                // playlist was loaded.
                if (state == PlaylistFileState.LOADING) {
                    state = PlaylistFileState.LOADED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Bad playlist file " + name, e);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        /** The playlist that load() read. */
        public Playlist toPlaylist(Context context) {
            // Returns null before a successful load when the no-argument constructor was used.
            return playlist;
        }

        /** Writes the playlist given to the constructor; a cancelled save writes nothing and throws. */
        public void save(Context context, String name) throws IOException {
            state = PlaylistFileState.SAVING;
            // The same instant is written into the file and, only after a successful write, into
            // timestamp.
            long now = System.currentTimeMillis();
            byte[] data;
            try {
                JSONObject json = new JSONObject();
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file.
                json.put("timestamp", now);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("created", playlist.created);
                json.put("modified", playlist.modified);
                json.put("subtitle", playlist.subtitle);
                json.put("artworkUrl", playlist.artworkUrl);
                json.put("baseUrl", playlist.baseUrl);
                json.put("format", playlist.format);
                json.put("options", playlist.options);
                json.put("titleArray", writeStrings(playlist.titleArray));
                json.put("typeLabels", writeStrings(playlist.typeLabels));
                json.put("typeFlags", playlist.typeFlags);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                data = json.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Cannot write playlist " + name, e);
            }
            // A cancel is seen only here, after the JSON is built; one arriving during the write
            // goes unnoticed. The state stays CANCELLED and the old file is untouched.
            if (state == PlaylistFileState.CANCELLED) {
                throw new InterruptedIOException("Saving " + name + " was cancelled");
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                out.write(data);
            } catch (IOException e) {
                // On a failed write the timestamp keeps its old value.
                state = PlaylistFileState.FAILED;
                throw e;
            }
            timestamp = now;
            // A cancel that arrives after the write keeps CANCELLED, though the file was written.
            if (state == PlaylistFileState.SAVING) {
                state = PlaylistFileState.SAVED;
            }
        }

        private static String[] readStrings(JSONArray array) throws JSONException {
            // A missing array reads back as null, matching writeStrings.
            if (array == null) {
                return null;
            }
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }
            return strings;
        }

        private static JSONArray writeStrings(String[] strings) {
            // A null array gives null, which put leaves out of the file.
            if (strings == null) {
                return null;
            }
            JSONArray array = new JSONArray();
            for (String string : strings) {
                array.put(string);
            }
            return array;
        }
    }
}
