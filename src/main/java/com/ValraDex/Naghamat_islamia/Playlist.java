package com.ValraDex.Naghamat_islamia;

import android.content.Context;
import android.content.res.Resources;
import android.util.JsonReader;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a cursor (the current index), the playback settings a screen
 * gives it, and the podcast channel's details when it came from a feed.
 */
public class Playlist {

    public enum SortOrder { MANUAL }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the cursor moves on: the user asked, or the current track finished. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public String id;
    public String name;
    /** Asset sub-folder of the bundled tracks, e.g. "Podcast28127/podcast_playlist_0". */
    public String mediaFolder;
    public String author;
    public String link;
    public String imageUrl;
    public String language;
    public String description;
    /** The detail screen that owns the list: its full class name and its simple name. */
    public String activityClassName;
    public String activityName;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** Nothing in Playlist needs static set-up; kept for the screens that call it first. */
    public static void ensureInitialized() {
    }

    /** @return true if a track_types entry is a podcast feed, so the list must be expanded in the background */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        int count = Math.min(types.length, res.getStringArray(filesArrayRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return the track at index, or null when the index is out of range */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the cursor back one track; from the first it wraps only when all tracks repeat. */
    public void previous() {
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves the cursor on one track. A finished track is played again when one track repeats;
     * past the last track the cursor wraps when all tracks repeat, and otherwise a finished list
     * ends at -1 while a manual step stays on the last track.
     */
    public void next(AdvanceReason reason) {
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.isEmpty() ? -1 : 0;
        } else if (reason != AdvanceReason.MANUAL) {
            currentIndex = -1;
        }
    }

    /** @return true if other is the same list (same id), whatever its tracks are now */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    static AudioItem createItem(String type, String file, String title, String description) {
        AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(type), file);
        item.title = title;
        item.description = description;
        return item;
    }

    /** The episode screen that shows this list's tracks: its class name, and its simple name. */
    private void setDetailActivity(String className) {
        activityClassName = className;
        activityName = className != null ? className.substring(className.lastIndexOf('.') + 1) : null;
    }

    /** Builds a playlist from the four track resource arrays, or an empty template to expand. */
    public static class Builder {
        public String mediaFolder;
        public SortOrder sortOrder = SortOrder.MANUAL;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Full class name of the detail screen, e.g. "com.ValraDex.Naghamat_islamia.Podcast28127_Episode". */
        public String detailActivityClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(createItem(types[i], files[i], titles[i], descriptions[i]));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = mediaFolder;
            playlist.name = mediaFolder;
            playlist.mediaFolder = mediaFolder;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.setDetailActivity(detailActivityClassName);
            return playlist;
        }
    }

    /**
     * Expands the track arrays into a playlist: a podcast feed entry is fetched over HTTP and its
     * RSS items become the tracks. Runs on a worker thread; cancel() may come from another.
     */
    public static class PlaylistExpander extends Task {
        public String detailActivityClassName;
        public String author;
        public String link;
        public String imageUrl;
        public String language;
        public String description;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistLoader.LoadState.RUNNING);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PODCAST_FEED) {
                        readFeed(files[i]);
                    } else {
                        items.add(createItem(types[i], files[i], titles[i], descriptions[i]));
                    }
                }
                setState(PlaylistLoader.LoadState.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                setState(PlaylistLoader.LoadState.FAILED);
            }
            return this;
        }

        /** @return the expanded playlist, or null if a feed could not be read */
        public Playlist build() {
            if (hasFailed()) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.mediaFolder = id;
            playlist.author = author;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.language = language;
            playlist.description = description;
            playlist.setDetailActivity(detailActivityClassName);
            return playlist;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem item = null;
                boolean inImage = false;
                StringBuilder text = new StringBuilder();
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    // The parser gives local names: itunes:duration is "duration".
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        text.setLength(0);
                        if ("item".equals(tag)) {
                            item = new AudioItem(AudioItem.TrackType.REMOTE_FILE, null);
                        } else if ("image".equals(tag) && item == null) {
                            // RSS <image><url>, or the iTunes form with an href attribute
                            String href = parser.getAttributeValue(null, "href");
                            imageUrl = href != null ? href : imageUrl;
                            inImage = href == null;
                        } else if ("enclosure".equals(tag) && item != null) {
                            item.uri = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text.append(parser.getText());
                    } else if (event == XmlPullParser.END_TAG) {
                        String value = text.toString().trim();
                        if (item != null) {
                            readItemTag(item, tag, value);
                            if ("item".equals(tag)) {
                                if (item.uri != null) {
                                    items.add(item);
                                }
                                item = null;
                            }
                        } else if ("image".equals(tag)) {
                            inImage = false;
                        } else if (inImage) {
                            if ("url".equals(tag)) {
                                imageUrl = value;
                            }
                        } else if ("author".equals(tag)) {
                            author = value;
                        } else if ("link".equals(tag) && parser.getNamespace().isEmpty()) {
                            link = value;
                        } else if ("language".equals(tag)) {
                            language = value;
                        }
                        text.setLength(0);
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static void readItemTag(AudioItem item, String tag, String value) {
            if ("title".equals(tag)) {
                item.title = value;
            } else if ("description".equals(tag)) {
                item.description = value;
            } else if ("pubDate".equals(tag)) {
                item.date = value;
            } else if ("duration".equals(tag)) {
                item.duration = parseDuration(value);
            } else if ("author".equals(tag)) {
                item.artist = value;
            }
        }

        /** "H:MM:SS", "MM:SS" or plain seconds, as feeds give it; 0 when unreadable. */
        static int parseDuration(String value) {
            int seconds = 0;
            try {
                for (String part : value.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }
    }

    /** The state of a loader's or an expander's run; once cancelled, a run stays cancelled. */
    public abstract static class Task {
        public volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        synchronized void setState(PlaylistLoader.LoadState newState) {
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistLoader.LoadState.FAILED;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files dir and loads it back. The file starts
     * with its save time, so readHeader() can tell a stale file before load() reads it whole.
     */
    public static class PlaylistLoader extends Task {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Save time of the file that readHeader() read, in ms since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private String filename;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlistToSave) {
            playlist = playlistToSave;
        }

        /** @throws java.io.FileNotFoundException if the file does not exist */
        public void readHeader(Context context, String filename) throws IOException {
            this.filename = filename;
            state = LoadState.RUNNING;
            try (JsonReader reader = new JsonReader(new InputStreamReader(context.openFileInput(filename),
                    StandardCharsets.UTF_8))) {
                reader.beginObject();
                if (!"timestamp".equals(reader.nextName())) {
                    throw new IOException("No timestamp at the start of " + filename);
                }
                timestamp = reader.nextLong();
            } catch (IOException | RuntimeException e) {
                setState(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Reads the whole file whose header readHeader() read. */
        public Playlist load(Context context) throws IOException {
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")).getJSONObject("playlist"));
                setState(LoadState.DONE);
                return loaded;
            } catch (JSONException | RuntimeException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":" + toJson(playlist) + "}";
                out.write(json.getBytes(StandardCharsets.UTF_8));
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                        .put("title", item.title).put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("date", item.date).put("duration", item.duration));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("mediaFolder", playlist.mediaFolder).put("author", playlist.author).put("link", playlist.link)
                    .put("imageUrl", playlist.imageUrl).put("language", playlist.language)
                    .put("activityClassName", playlist.activityClassName).put("activityName", playlist.activityName)
                    .put("playbackOrder", playlist.playbackOrder.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(track.getString("type")),
                        track.getString("uri"));
                item.title = track.optString("title", null);
                item.description = track.optString("description", null);
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.date = track.optString("date", null);
                item.duration = track.optInt("duration");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.mediaFolder = json.optString("mediaFolder", null);
            playlist.author = json.optString("author", null);
            playlist.link = json.optString("link", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.language = json.optString("language", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.activityName = json.optString("activityName", null);
            playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
