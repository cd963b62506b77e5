/*
 * Holds a playlist and two ways to produce one: PlaylistLoader reads or writes it as one JSON
 * object in an app-private file, and PlaylistExpander assembles it from parallel resource arrays.
 * Both helpers keep a volatile state that another thread may set to CANCELLED; their loops check
 * it between tracks, and finishing never overwrites a cancel. Callers check that state or the
 * return value to tell a cancelled result from a finished one.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A named list of tracks with its metadata. PlaylistLoader keeps one in a file of the app's
 * private files; PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    /**
     * id, name and the track list are fixed at construction; the metadata strings default to empty
     * and are set afterwards.
     */
    public final String id;
    public final String name;
    public String description = "";
    public String genre = "";
    public String author = "";
    public String artwork = "";
    /**
     * The constructor keeps the list it is given, so the caller's list and the playlist's are the
     * same object.
     */
    public final List<AudioItem> tracks;

    public Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
    }

    /**
     * Reads a playlist from a file, or, built with one, writes it. Setting state to CANCELLED
     * from another thread cancels a read that has not finished.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED written by another thread is seen by the track loop in read.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file read was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void read(Context context, String filename) throws IOException {
            // read and write both set RUNNING at their start, whatever the state was before.
            state = LoadState.RUNNING;
            try (Scanner in = new Scanner(context.openFileInput(filename), "UTF-8")) {
                timestamp = context.getFileStreamPath(filename).lastModified();
                // The \A delimiter makes the whole file one token; an empty file yields "", which
                // JSONObject rejects, so read fails with an IOException wrapping that
                // JSONException.
                JSONObject json = new JSONObject(in.useDelimiter("\\A").hasNext() ? in.next() : "");
                // Scanner keeps read errors to itself, so they are checked for and rethrown here.
                if (in.ioException() != null) {
                    throw in.ioException();
                }
                List<AudioItem> tracks = new ArrayList<>();
                JSONArray array = json.getJSONArray("tracks");
                // A cancel stops adding tracks, but the partial list is still built and stored;
                // finish then leaves the state CANCELLED.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    // Every track needs title, path, description and type; one missing key throws
                    // JSONException and fails the whole read.
                    tracks.add(new AudioItem(track.getString("title"), track.getString("path"),
                            track.getString("description"), track.getString("type")));
                }
                Playlist read = new Playlist(json.getString("id"), json.getString("name"), tracks);
                read.description = json.getString("description");
                read.genre = json.getString("genre");
                read.author = json.getString("author");
                read.artwork = json.getString("artwork");
                // The playlist field changes only after every key has parsed, so a failed read
                // keeps the previous playlist.
                playlist = read;
                finish();
            } catch (JSONException | IOException e) {
                // Any failure, FileNotFoundException included, sets FAILED before it is rethrown.
                throw failed(e);
            }
        }

        /**
         * Returns null after the no-argument constructor until a read gets past parsing.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist from the constructor or an earlier read; the file's old contents are
         * replaced, not appended to.
         */
        public void write(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("type", item.type));
                }
                // Writes exactly the keys read expects, so a written file reads back.
                out.write(new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("genre", playlist.genre)
                        .put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("tracks", tracks).toString().getBytes("UTF-8"));
                finish();
            } catch (JSONException | IOException e) {
                throw failed(e);
            }
        }

        private IOException failed(Exception e) {
            state = LoadState.FAILED;
            // JSONException is wrapped so that read and write only ever throw IOException.
            return (e instanceof IOException) ? (IOException) e : new IOException(e);
        }

        private void finish() {
            // Only RUNNING moves to DONE, so a cancel set meanwhile is kept.
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist from the string arrays of its track files, titles, descriptions and
     * types, taken in step; a shorter array leaves the later tracks' field empty.
     */
    public static class PlaylistExpander {
        public String description = "";
        public String genre = "";
        public String author = "";
        public String artwork = "";
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Can be called more than once to append tracks; a later call does not undo a cancel.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // files sets the count: with 3 files and 2 titles the third track's title is "", and
            // any extra titles are ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return (index < values.length) ? values[index] : "";
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The track list is copied, so later addTracks calls do not change a playlist already
            // built.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(tracks));
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.artwork = artwork;
            // Marked DONE, though a later addTracks sets RUNNING again.
            state = PlaylistLoader.LoadState.DONE;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
