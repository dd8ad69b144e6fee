/*
 * Holds one playlist entry as four immutable values, which PlaylistStore writes and reads in this
 * same order.
 */
package teltalor.jadidrai.musicmaroc.douzi;

/**
 * One entry of a playlist.
 */
public class Track {
    public final String file;
    public final String title;
    public final String description;
    public final boolean audio;

    public Track(String file, String title, String description, boolean audio) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.audio = audio;
    }
}
