/*
 * Serializes a playlist as one binary record: a write timestamp, then the id, name, description,
 * position and repeat mode, a track count, and each track's file, title, description and audio
 * flag. load reads the record back from a private app file in exactly the order that write emits
 * it, so the two methods must change together. load reports its progress through the volatile
 * state field. Another thread can set that field to CANCELLED, which stops the read between
 * tracks.
 */
package teltalor.jadidrai.musicmaroc.douzi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a playlist from, and writes one to, a file of the app: the time it was written, then the
 * playlist and its tracks.
 */
public class PlaylistStore {
    /**
     * Volatile, so that a CANCELLED set from another thread is seen by the track loop in load.
     */
    volatile TaskState state = TaskState.PENDING;
    long timestamp;
    Playlist playlist;

    public PlaylistStore() {
    }

    public PlaylistStore(Playlist playlist) {
        this.playlist = playlist;
    }

    boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    /**
     * Reads fileName from the app's private files. Stops when state turns CANCELLED; on a failure
     * sets ERROR and throws, FileNotFoundException for a missing file.
     */
    void load(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            state = TaskState.RUNNING;
            timestamp = in.readLong();
            final String id = in.readUTF();
            final String name = in.readUTF();
            final String description = in.readUTF();
            final int position = in.readInt();
            final int repeatMode = in.readInt();
            final List<Track> tracks = new ArrayList<Track>();
            // A count of zero or less reads no tracks. When a cancel is seen here, the method
            // returns with state still CANCELLED and playlist unchanged, because playlist is only
            // assigned after the loop.
            for (int count = in.readInt(); count > 0; count--) {
                if (isCancelled()) {
                    return;
                }
                tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readBoolean()));
            }
            playlist = new Playlist(id, name, description, position, repeatMode, tracks);
            state = TaskState.DONE;
        } catch (IOException e) {
            // A truncated file also arrives here, as an EOFException from a read, so state becomes
            // ERROR before the exception is rethrown.
            state = TaskState.ERROR;
            throw e;
        }
    }

    void write(DataOutputStream out) throws IOException {
        // The timestamp is taken when the record is written, so the timestamp that load reads back
        // tells how old the saved file is.
        out.writeLong(System.currentTimeMillis());
        out.writeUTF(playlist.getId());
        out.writeUTF(playlist.getName());
        out.writeUTF(playlist.getDescription());
        out.writeInt(playlist.getPosition());
        out.writeInt(playlist.getRepeatMode());
        // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes, and
        // that leaves a partly written record.
        out.writeInt(playlist.getTracks().size());
        for (Track track : playlist.getTracks()) {
            out.writeUTF(track.file);
            out.writeUTF(track.title);
            out.writeUTF(track.description);
            out.writeBoolean(track.audio);
        }
    }
}
