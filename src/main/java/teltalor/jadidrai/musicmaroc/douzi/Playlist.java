/*
 * Holds a playlist's fields for reading only; there are no setters, but the track list is kept as
 * the reference passed in, so changes made through it are seen by every holder.
 */
package teltalor.jadidrai.musicmaroc.douzi;

import android.content.Context;

import java.util.List;

/**
 * A named list of tracks with the position and repeat mode of its player.
 */
public class Playlist {
    private final String id;
    private final String name;
    private final String description;
    private final int position;
    private final int repeatMode;
    private final List<Track> tracks;

    public Playlist(String id, String name, String description, int position, int repeatMode, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.position = position;
        this.repeatMode = repeatMode;
        this.tracks = tracks;
    }

    /**
     * Builds the playlist that a store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // Every value is read from store.playlist, so PlaylistManager calls this only after
        // store.load has finished and passed the age check.
        this(store.playlist.id, store.playlist.name, store.playlist.description, store.playlist.position,
                store.playlist.repeatMode, store.playlist.tracks);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getPosition() {
        return position;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
