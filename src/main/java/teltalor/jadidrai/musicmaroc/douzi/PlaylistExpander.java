/*
 * Merges resource tracks into a copy of a playlist's track list and builds a new Playlist from the
 * result, while a volatile state lets another thread stop the merge. Callers set the copied fields
 * through the chained setters, call expand once and then build; cancel may come at any time.
 */
package teltalor.jadidrai.musicmaroc.douzi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a playlist from the given one and the tracks of string-array resources, leaving out files
 * the playlist already holds.
 */
public class PlaylistExpander {
    private final String id;
    private final String name;
    private String description;
    private int position;
    private int repeatMode;
    private List<Track> tracks = new ArrayList<Track>();
    private volatile TaskState state = TaskState.PENDING;

    public PlaylistExpander(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public PlaylistExpander setTracks(List<Track> tracks) {
        this.tracks = tracks;
        return this;
    }

    public PlaylistExpander setPosition(int position) {
        this.position = position;
        return this;
    }

    public PlaylistExpander setDescription(String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    /**
     * Appends one track for each entry of files, taking the same index of the other arrays, to a
     * copy of the tracks; stops once cancelled.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] isAudio) {
        state = TaskState.RUNNING;
        // The list given to setTracks is copied, so the caller's playlist keeps its tracks
        // unchanged.
        final List<Track> expanded = new ArrayList<Track>(tracks);
        // Set.add answers false for a file already seen, which also drops repeats within files:
        // existing [a] plus files [a, b, b] adds b once.
        final Set<String> known = new HashSet<String>();
        for (Track track : expanded) {
            known.add(track.file);
        }
        // titles, descriptions and isAudio are indexed by the position in files, so those arrays
        // must be at least as long as files.
        for (int i = 0; i < files.length && !isCancelled(); i++) {
            if (known.add(files[i])) {
                expanded.add(new Track(files[i], titles[i], descriptions[i], Boolean.parseBoolean(isAudio[i])));
            }
        }
        // Kept even after a cancel, so build would then return the tracks merged so far.
        tracks = expanded;
        if (!isCancelled()) {
            state = TaskState.DONE;
        }
        return this;
    }

    public Playlist build() {
        return new Playlist(id, name, description, position, repeatMode, tracks);
    }

    public void cancel() {
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
