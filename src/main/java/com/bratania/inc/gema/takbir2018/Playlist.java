package com.bratania.inc.gema.takbir2018;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The tracks of one screen with a cursor. A screen builds it from its four parallel track arrays
 * (PlaylistBuilder); when the arrays name a podcast feed, the screen's playlist manager expands it
 * (PlaylistExpander) and keeps it in a JSON file under the app's files (PlaylistLoader). The
 * audio service plays the same instance.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    /** Folder of the asset tracks; also the playlist's key (its id). */
    public String audioFolder;
    public String id;
    public String title;
    public String description, annotation, creator, info;

    private final List<AudioItem> items;
    /** The shuffled play order: track indexes. The tracks themselves keep their positions. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /** True when an entry of the arrays is a podcast feed, which only the manager can expand. */
    public static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
        String[] types = c.getResources().getStringArray(typesArrayRes);
        String[] files = c.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen hands a new playlist to the service; there is nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** The same playlist with the same tracks, in any order. */
    public boolean isSameAs(Playlist other) {
        if (other == null || !Objects.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (AudioItem item : items) {
            if (other.indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    public boolean isEqualTo(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!get(order.get(i)).isSameAs(other.get(other.order.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order for SHUFFLE; the tracks and the cursor stay where they are. */
    public void shuffle() {
        Collections.shuffle(order);
    }

    /** Track index at position p of the play order: the shuffled one, or the tracks' own. */
    private int playIndex(int p) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(p) : p;
    }

    /** Position of the current track in the play order; -1 for none. */
    private int playPosition() {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    /** The current track is the last of the play order, so a round ends with it. */
    boolean isLastOfRound() {
        return playPosition() == items.size() - 1;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public AudioItem get(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isCurrentIndex(int i) {
        return i >= 0 && i == currentIndex;
    }

    public String getUrl(int i) {
        AudioItem item = get(i);
        return item != null ? item.uri : null;
    }

    public void previous() {
        if (!items.isEmpty()) {
            int p = playPosition();
            currentIndex = playIndex((p <= 0 ? items.size() : p) - 1);
        }
    }

    public void next(AdvanceReason why) {
        if (!items.isEmpty()) {
            currentIndex = playIndex((playPosition() + 1) % items.size());
        }
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Track i of the four parallel arrays, as the arrays give it. */
    static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        return new AudioItem(AudioItem.Type.of(types[i]), files[i], titles[i], descriptions[i]);
    }

    /** A screen's playlist from its track arrays; id and title are its folder and owner. */
    public static class PlaylistBuilder {
        public String audioFolder;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerName;

        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context c) {
        }

        public PlaylistBuilder addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = c.getResources().getStringArray(filesRes);
            String[] titles = c.getResources().getStringArray(titlesRes);
            String[] descriptions = c.getResources().getStringArray(descriptionsRes);
            String[] types = c.getResources().getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist(new ArrayList<>(items));
            p.id = audioFolder;
            p.audioFolder = audioFolder;
            p.title = ownerName;
            if (shuffleMode != null) {
                p.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                p.repeatMode = repeatMode;
            }
            return p;
        }
    }

    /**
     * The manager's EXPAND: the full playlist from the track arrays, each podcast feed fetched and
     * turned into one URL track per enclosure. Runs on the manager's worker thread; cancel() may
     * come from the main thread and stops it between feeds and tracks.
     */
    public static class PlaylistExpander {
        public String description, annotation, creator, info;

        private final String id, title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started, finished, cancelled, failed;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem entry = track(files, titles, descriptions, types, i);
                    if (entry.type == AudioItem.Type.PODCAST) {
                        addEnclosures(entry);
                    } else {
                        items.add(entry);
                    }
                }
            } catch (IOException | SAXException | ParserConfigurationException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                finished = true;
            }
            return this;
        }

        private void addEnclosures(AudioItem feed) throws IOException, SAXException, ParserConfigurationException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feed.uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            NodeList rssItems;
            try (InputStream in = connection.getInputStream()) {
                rssItems = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getElementsByTagName("item");
            } finally {
                connection.disconnect();
            }
            for (int i = 0; i < rssItems.getLength() && !cancelled; i++) {
                Element rssItem = (Element) rssItems.item(i);
                NodeList enclosures = rssItem.getElementsByTagName("enclosure");
                if (enclosures.getLength() == 0) {
                    continue;
                }
                NodeList titles = rssItem.getElementsByTagName("title");
                AudioItem track = new AudioItem(AudioItem.Type.URL, ((Element) enclosures.item(0)).getAttribute("url"),
                        titles.getLength() > 0 ? titles.item(0).getTextContent().trim() : feed.title, feed.description);
                track.album = feed.title;
                items.add(track);
            }
        }

        /** The expanded playlist, or null when a feed could not be read. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist p = new Playlist(new ArrayList<>(items));
            p.id = id;
            p.audioFolder = id;
            p.title = title;
            p.description = description;
            p.annotation = annotation;
            p.creator = creator;
            p.info = info;
            return p;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * LOAD and SAVE of a playlist as a JSON file under the app's files, with the time of the save.
     * Setting state to CANCELLED from another thread aborts a running load or save.
     */
    public static class PlaylistLoader {
        public enum State { CANCELLED }

        public volatile State state;
        /** Epoch milliseconds of the save. */
        public long timestamp;

        private Playlist playlist;
        private volatile boolean loading, saving, error;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
        }

        /** Reads the file; a missing one throws FileNotFoundException, a malformed one sets hasError(). */
        public void load(Context c, String fileName) throws IOException {
            loading = true;
            try (InputStream in = c.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (!isCancelled()) {
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    JSONArray tracks = json.getJSONArray("items");
                    List<AudioItem> items = new ArrayList<>();
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject o = tracks.getJSONObject(i);
                        AudioItem item = new AudioItem(AudioItem.Type.valueOf(o.getString("type")),
                                o.optString("uri", null), o.optString("title", null), o.optString("description", null));
                        item.album = o.optString("album", null);
                        item.artist = o.optString("artist", null);
                        item.year = o.optString("year", null);
                        items.add(item);
                    }
                    playlist = new Playlist(items);
                    playlist.id = json.optString("id", null);
                    playlist.audioFolder = json.optString("audioFolder", null);
                    playlist.title = json.optString("title", null);
                    playlist.description = json.optString("description", null);
                    playlist.annotation = json.optString("annotation", null);
                    playlist.creator = json.optString("creator", null);
                    playlist.info = json.optString("info", null);
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                error = true;
            } finally {
                loading = false;
            }
        }

        /** The playlist the last load read. */
        public Playlist toPlaylist(Context c) {
            return playlist;
        }

        public void save(Context c, String fileName) throws IOException {
            saving = true;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year));
                }
                long now = System.currentTimeMillis();
                JSONObject o = new JSONObject().put("timestamp", now).put("id", playlist.id)
                        .put("audioFolder", playlist.audioFolder).put("title", playlist.title)
                        .put("description", playlist.description).put("annotation", playlist.annotation)
                        .put("creator", playlist.creator).put("info", playlist.info).put("items", tracks);
                if (isCancelled()) {
                    throw new InterruptedIOException("save cancelled");
                }
                try (OutputStream out = c.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                timestamp = now;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return error;
        }
    }
}
