package com.bratania.inc.gema.takbir2018;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache map: one CacheItem per uri. Only setStatus adds a uri; the other setters change
 * items already held. Every change of status goes to the listener. The map travels in intents as
 * a Parcelable and is saved in the same form (see write and read); the listener stays behind.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    public static AudioCacheMap DEFAULT_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private Listener listener;

    public AudioCacheMap() {
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The audio folder in the app's cache directory, which Android hands every app as
     * java.io.tmpdir when it starts it.
     */
    @Override
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public void setProgress(String uri, int progress) {
        if (hasItem(uri))
            items.get(uri).progress = progress;
    }

    @Override
    public void setItemState(String uri, int progress, CacheItem.Status status) {
        setStatus(uri, status);
        setProgress(uri, progress);
    }

    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setFilePath(String uri, String filePath) {
        if (hasItem(uri))
            items.get(uri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        if (hasItem(uri))
            items.get(uri).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /** Where FileDownloader writes the file before it is complete: the file path plus ".tmp". */
    @Override
    public String getTempPath(String uri) {
        return createFilePath(uri) + ".tmp";
    }

    /** The same path for the same uri: a name drawn from the uri, with the uri's extension. */
    @Override
    public String createFilePath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCacheDirectory(), extension.length() > 0 ? name + "." + extension : name).getPath();
    }

    /** Writes every item; AudioCacheSaver saves the index in this form. */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            map.items.put(in.readUTF(), item);
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.filePath = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e); // not thrown by a stream in memory
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
