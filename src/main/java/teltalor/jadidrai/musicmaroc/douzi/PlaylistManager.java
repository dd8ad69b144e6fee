/*
 * Runs playlist LOAD, SAVE and EXPAND requests one at a time on the IntentService worker thread,
 * and takes CANCEL at once in onStartCommand. Each request sets a status that is kept both in a
 * field and in SharedPreferences, so the static helpers can check progress from other components.
 * Results go out as DEFAULT-category broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_SAVED, PLAYLIST_EXPANDED or ERROR. The playlist itself lives in a static field that
 * LOAD and EXPAND replace and SAVE reads, with PlaylistStore reading and writing files and
 * PlaylistExpander merging resource tracks.
 */
package teltalor.jadidrai.musicmaroc.douzi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */

public class PlaylistManager extends IntentService {
    public PlaylistManager() {
        super("PlaylistManager");
    }
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing here resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so one playlist is shared by every instance of this service and by the static
     * accessors in this process.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread when EXPAND starts and read on the main thread by
     * onStartCommand and onDestroy, hence volatile; it keeps the last expander after EXPAND
     * returns, which is why the LOAD branch also checks it.
     */
    private volatile PlaylistExpander expander;
    /**
     * Replaced on the worker thread by every loadPlaylist and by every savePlaylist that passes
     * its checks; onStartCommand and onDestroy change its state directly.
     */
    private volatile PlaylistStore store;
    /**
     * In-memory copy of the last status set in this instance; broadcastError and the NOT_LOADED
     * broadcast read it, while other components read the stored copy through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the status persisted by setStatus, so callers can query progress without a reference
     * to the running service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Must name the same preferences file and key as setStatus; the stored value outlives
        // service instances, so it reports the last status written by any of them.
        SharedPreferences settings = context.getSharedPreferences(
                "teltalor.jadidrai.musicmaroc.douzi.Audio68817.PlaylistManager", MODE_PRIVATE);
        if (settings == null) {
            return playlistStatus;
        } else {
            if (settings.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name. UNKNOWN is returned only when the key is absent.
                playlistStatus = PlaylistStatus.valueOf(
                        settings.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }


    /**
     * Handle action
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and sends no broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if ("teltalor.jadidrai.musicmaroc.douzi.Audio68817.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // passes through LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String loadFileName = intent.getStringExtra(
                        "teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.FILENAME");
                // A missing extra gives one day; zero or a negative value turns the age check off
                // in loadPlaylist.
                final long maxAge = intent.getLongExtra(
                        "teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing filename gives ERROR with no FILENAME extra, since broadcastError
                // leaves out null values.
                if (loadFileName == null || "".equals(loadFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFileName, null);
                } else {
                    // loadPlaylist sets the status and replaces store, which the cancel check
                    // below then reads.
                    Playlist loadedPlaylist = loadPlaylist(loadFileName, maxAge);
                    // Cancellation can come from the service flag, from the store, or from an
                    // expander left over from an earlier EXPAND in this instance.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Any playlist loadPlaylist returned is dropped here, so currentPlaylist
                        // stays as it was.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFileName, null);
                    } else if (loadedPlaylist != null) {
                        // PLAYLIST_LOADED carries only FILENAME; the status stays FRESH as
                        // loadPlaylist left it.
                        final Intent broadcastPlaylistLoaded = new Intent();
                        broadcastPlaylistLoaded.setAction(
                                "teltalor.jadidrai.musicmaroc.douzi.Audio68817.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastPlaylistLoaded.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the loaded one.
                        currentPlaylist = loadedPlaylist;
                        broadcastPlaylistLoaded.putExtra(
                                "teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.FILENAME",
                                loadFileName);
                        sendBroadcast(broadcastPlaylistLoaded);
                    } else {
                        final Intent broadcastPlaylistNotLoaded =
                                new Intent();
                        broadcastPlaylistNotLoaded.setAction(
                                "teltalor.jadidrai.musicmaroc.douzi.Audio68817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        );
                        broadcastPlaylistNotLoaded.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastPlaylistNotLoaded
                                .putExtra("teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.STATUS",
                                        status.name());
                        broadcastPlaylistNotLoaded
                                .putExtra("teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.FILENAME",
                                        loadFileName);
                        sendBroadcast(broadcastPlaylistNotLoaded);
                    }
                }
            } else if ("teltalor.jadidrai.musicmaroc.douzi.Audio68817.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set again in savePlaylist when its checks pass, or overwritten by
                // ERROR_SAVING when they fail.
                setStatus(PlaylistStatus.SAVING);
                final String saveFileName = intent.getStringExtra(
                        "teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.FILENAME");
                // Saves the shared static playlist. If none has been loaded or set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, saveFileName);
            } else if ("teltalor.jadidrai.musicmaroc.douzi.Audio68817.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static field, so a setCurrentPlaylist call during this run
                // does not change the playlist being expanded.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                // Left unassigned here; it gets a value only when playlist is non-null, which is
                // the only branch that reads it.
                String playlistID;
                int filesResID, titlesResID, descriptionsResID, isAudioResID;
                if (playlist != null) {
                    playlistID = playlist.getId();
                    filesResID = intent.getIntExtra("teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResID= intent.getIntExtra("teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResID = intent.getIntExtra("teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    isAudioResID = intent.getIntExtra("teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.FILENAME");
                    // A missing filename (null) passes this check. savePlaylist then rejects it
                    // with ERROR_SAVING after the expansion has succeeded.
                    boolean saveAfterExpanding = !"".equals(saveFileName) &&
                            intent.getBooleanExtra("teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Because cancelled is never reset, every EXPAND handled after a CANCEL in
                    // this instance stops here without reading resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    } else {
                        final Resources resources = getResources();
                        // If getResources returns null, expandedPlaylist stays null and the run
                        // ends in ERROR_EXPANDING below.
                        if (resources != null) {
                            // The new expander is published to the volatile field before the
                            // resources are read, so a CANCEL from here on reaches it and stops
                            // the merge loop.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getName());
                            // All four IDs must name string-array resources. An ID of 0,
                            // the default when an extra is missing, makes getStringArray
                            // throw Resources.NotFoundException.
                            final String[] files = resources.getStringArray(filesResID);
                            final String[] titles = resources.getStringArray(titlesResID);
                            final String[] descriptions = resources.getStringArray(descriptionsResID);
                            final String[] isAudio = resources.getStringArray(isAudioResID);
                            // The builder copies every field of the current playlist, merges the
                            // resource arrays in, and build returns a new Playlist; the current
                            // one is not modified.
                            expandedPlaylist = expander
                                    .setTracks(playlist.getTracks())
                                    .setPosition(playlist.getPosition())
                                    .setDescription(playlist.getDescription())
                                    .setRepeatMode(playlist.getRepeatMode())
                                    .expand(files, titles, descriptions, isAudio)
                                    .build();
                        }
                    }
                    // This checks the expander after the run, so a CANCEL that arrived during
                    // expand is reported as cancelled rather than as a result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is stored before the broadcast, so readStatus called by a
                        // receiver no longer reports EXPANDING.
                        setStatus(PlaylistStatus.EXPANDED);
                        final Intent broadcastPlaylistExpanded = new Intent();
                        broadcastPlaylistExpanded.setAction("teltalor.jadidrai.musicmaroc.douzi.Audio68817.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before PLAYLIST_EXPANDED is sent, so receivers read the
                        // expanded playlist through getCurrentPlaylist.
                        currentPlaylist = expandedPlaylist;
                        broadcastPlaylistExpanded.putExtra("teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                        sendBroadcast(broadcastPlaylistExpanded);
                        // Saving runs after PLAYLIST_EXPANDED has gone out, so the status moves on
                        // to SAVING and the save sends its own PLAYLIST_SAVED or ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else if (!cancelled) {
                        // Reached only while cancelled is false; once it is set, a missing result
                        // is not reported as ERROR_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist there is nothing to expand; the ERROR broadcast
                    // carries only STATUS.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("teltalor.jadidrai.musicmaroc.douzi.Audio68817.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here, on the main thread, because onHandleIntent runs queued
            // intents one at a time. A CANCEL queued behind a running LOAD or EXPAND would only be
            // seen after that work had finished. Setting the volatile flags here lets the worker
            // thread see them mid-task. The intent is still passed to super and reaches the empty
            // CANCEL branch below.
            if ("teltalor.jadidrai.musicmaroc.douzi.Audio68817.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    // The store is marked CANCELLED whatever its state, even when its load has
                    // already finished, so the cancel check after loadPlaylist still catches it.
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, where IntentService quits its worker looper, so
                // intents still queued are not handled; a task already running goes on until it
                // sees the flags.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // A store created by savePlaylist is left alone while SAVING, so a write in progress is
        // not marked CANCELLED. Only PENDING or RUNNING store tasks are cancelled.
        if (status != PlaylistStatus.SAVING && store != null &&
                ((store.state == TaskState.PENDING) || (store.state == TaskState.RUNNING))) {
            store.state = TaskState.CANCELLED;
        }
        // A pending or running expander is cancelled so its loop stops before the next file; a
        // finished one is left as it is.
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // IntentService.onDestroy quits the worker looper; the flags set above are what stop a
        // task already in progress.
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private Playlist loadPlaylist(String loadFileName, long maxAge) {
        Playlist playlist = null;
        // The new store is published before load starts, so a CANCEL during the read marks this
        // store and the checks below see it.
        store = new PlaylistStore();
        try {
            // The time is taken before load, so the time spent reading does not add to the
            // age.
            long currentTime = System.currentTimeMillis();
            store.load(this, loadFileName);
            // No status is set on this path, so it stays LOADING; the caller then reports
            // CANCELLED_LOADING if a cancel is seen, or sends PLAYLIST_NOT_LOADED otherwise.
            if (store.isCancelled() || store.state == TaskState.ERROR) {
                playlist = null;
            } else {
                long age = currentTime - store.timestamp;
                // A maxAge of zero or less turns the age check off. A negative age, meaning
                // the stored timestamp is later than now, counts as stale. With the default of
                // 86400000 ms (24 h), a file stamped 90000000 ms ago is STALE and one stamped
                // 3600000 ms ago is FRESH.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Built only for a fresh file; a stale one was read without error but yields
                    // null with status STALE.
                    playlist = new Playlist(store, this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException fne) {
            // FileNotFoundException is caught before IOException because it is a subclass, so a
            // missing file gives NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String saveFileName) {
        // A null or empty name and a null playlist are all rejected here; the ERROR broadcast
        // carries FILENAME only when the name is non-null.
        if (playlist == null || saveFileName == null || "".equals(saveFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the field while the status is SAVING, which is what makes onDestroy
            // leave this store alone.
            store = new PlaylistStore(playlist);
            try {
                store.state = TaskState.RUNNING;
                DataOutputStream out = null;
                try {
                    // openFileOutput with MODE_PRIVATE replaces any existing file of that name
                    // in the app's private files directory.
                    out = new DataOutputStream(new BufferedOutputStream(
                            openFileOutput(saveFileName, MODE_PRIVATE)));
                    // Writes whatever PlaylistStore.write puts out for the playlist given to its
                    // constructor; bytes may sit in the buffer until the flush below.
                    store.write(out);
                    store.state = TaskState.DONE;
                } catch (IOException e) {
                    // The state is marked ERROR before the exception goes on, through the finally
                    // block, to the outer catch.
                    store.state = TaskState.ERROR;
                    throw e;
                } finally {
                    if (out != null) {
                        // An exception from flush or close goes to the outer catch, so the
                        // result is ERROR_SAVING even after the write succeeded and
                        // store.state is DONE. If the write had already thrown, this
                        // exception replaces that one.
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                // Reached only after the stream has been closed without an exception.
                setStatus(PlaylistStatus.SAVED);
                // PLAYLIST_SAVED carries only FILENAME; the saved playlist is not attached.
                Intent broadcastPlaylistSaved = new Intent();
                broadcastPlaylistSaved.setAction("teltalor.jadidrai.musicmaroc.douzi.Audio68817.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastPlaylistSaved.putExtra("teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.FILENAME", saveFileName);
                sendBroadcast(broadcastPlaylistSaved);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFileName, null);
            }
        }
    }

    /**
     * Called only from the worker thread in this class, so the field and the stored value change
     * in the same order as the tasks run.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcastError and the NOT_LOADED broadcast read the status
        // just set.
        this.status = status;
        // Same file name and key as readStatus; changing one without the other makes readStatus
        // always answer UNKNOWN.
        SharedPreferences settings = getSharedPreferences(
                "teltalor.jadidrai.musicmaroc.douzi.Audio68817.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus called from another component right
                // after this returns sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Callers choose which of FILENAME and PLAYLIST_ID to pass; receivers tell the failed task
     * apart by the STATUS name.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent playlistError = new Intent();
        playlistError.setAction("teltalor.jadidrai.musicmaroc.douzi.Audio68817.PlaylistManager.broadcast.ERROR");
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always included. FILENAME and PLAYLIST_ID are added only when they are
        // non-null.
        playlistError.putExtra("teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            playlistError.putExtra("teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            playlistError.putExtra("teltalor.jadidrai.musicmaroc.douzi.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(playlistError);
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any context of
     * the app without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // A stored LOADING or EXPANDING gives true; FRESH, STALE or any error status gives false.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // SAVING is also stored while a SAVE request's checks are still pending, so true here does
        // not mean bytes are already being written.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null until a LOAD, an EXPAND or setCurrentPlaylist has supplied a playlist in this
     * process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The playlist set here is what the next SAVE writes and what the next EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;

    }

}
