/*
 * Runs the same playlist scenarios against three playlist manager services, then checks that
 * AudioService plays a chosen track. Each Manager entry wraps one service class with its action
 * prefix, its extra-key prefix and static hooks for the current playlist and status, so every test
 * repeats identical steps in a loop. Tests send intents through Host and record the broadcasts
 * that come back. They then compare the broadcast actions, the STATUS extra and the stored status
 * with what each request should yield.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The three PlaylistManagers, each driven by intents and answered by its own broadcasts and status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the stale-file test backdates by twice this to land
     * past a one-day limit.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Holds one service's hooks. prefix starts action and broadcast names, while extras starts
     * extra keys. The two can differ, so every extra key must be built from extras and never from
     * prefix.
     */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final String extras;
        final BiFunction<Context, String, Intent> createLoadIntent;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, LoadStatus> status;

        Manager(Class<? extends IntentService> type, String prefix, String extras, BiFunction<Context, String, Intent> createLoadIntent,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, LoadStatus> status) {
            this.type = type;
            this.prefix = prefix;
            this.extras = extras;
            this.createLoadIntent = createLoadIntent;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
        }

        /**
         * Builds an explicit intent aimed at the service class; for example "EXPAND" becomes
         * prefix + "action.EXPAND".
         */
        Intent intent(String action) {
            return new Intent(prefix + "action." + action, null, Host.app(), type);
        }

        /**
         * The resource arrays come from one shared set for all three managers, so the expected
         * titles and files are the same in every loop pass.
         */
        Intent expand(String filename) {
            return intent("EXPAND")
                    .putExtra(extras + "extra.FILES_RES_ID", R.array.audioplayer_1609374336_files)
                    .putExtra(extras + "extra.TITLES_RES_ID", R.array.audioplayer_1609374336_titles)
                    .putExtra(extras + "extra.DESCRIPTIONS_RES_ID", R.array.audioplayer_1609374336_descriptions)
                    .putExtra(extras + "extra.TRACK_TYPES_RES_ID", R.array.audioplayer_1609374336_track_types)
                    .putExtra(extras + "extra.FILENAME", filename)
                    .putExtra(extras + "extra.SAVE_AFTER_EXPANDING", true);
        }

        /**
         * Listens for all five outcome broadcasts, so the tests can check the order of the
         * replies. The tests compare them by their short names, such as PLAYLIST_SAVED.
         */
        List<Intent> record() {
            return Host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                    prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        }

        LoadStatus status() {
            return status.apply(Host.app());
        }

        /**
         * Takes the STATUS extra from the most recent broadcast. It throws
         * IndexOutOfBoundsException if nothing was received.
         */
        String statusSent(List<Intent> received) {
            return received.get(received.size() - 1).getStringExtra(extras + "extra.STATUS");
        }
    }

    /**
     * MANAGERS[0] is used on its own by the AudioService test, so keep it first. The entries
     * differ in how the prefix and the status are fetched.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audioplayer_1603767982_e82c41ea47_PlaylistManager.class,
                Audioplayer_1603767982_e82c41ea47_PlaylistManager.getActionPrefix(),
                "com.quaritec.djanjingbanget.tiktokviral.PlaylistManager.",
                Audioplayer_1603767982_e82c41ea47_PlaylistManager::createLoadIntent,
                Audioplayer_1603767982_e82c41ea47_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1603767982_e82c41ea47_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1603767982_e82c41ea47_PlaylistManager::readStatus),
        new Manager(Audioplayer_1603771225_0399f3a508_PlaylistManager.class,
                Audioplayer_1603771225_0399f3a508_PlaylistManager.getKeyPrefix(),
                "com.exampledev.djanjingbanget.tiktokviral.PlaylistManager.",
                Audioplayer_1603771225_0399f3a508_PlaylistManager::createLoadIntent,
                Audioplayer_1603771225_0399f3a508_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1603771225_0399f3a508_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1603771225_0399f3a508_PlaylistManager::readStatus),
        new Manager(Audioplayer_1609374336_a087f84c50_PlaylistManager.class,
                Audioplayer_1609374336_a087f84c50_PlaylistManager.getPrefix(),
                "com.quaritec.djanjingbanget.tiktokviral.PlaylistManager.",
                Audioplayer_1609374336_a087f84c50_PlaylistManager::createLoadIntent,
                Audioplayer_1609374336_a087f84c50_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1609374336_a087f84c50_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1609374336_a087f84c50_PlaylistManager::getStatus),
    };

    @Before
    public void reset() {
        // The current playlist and status are reached through static method references, so state
        // would carry from one test into the next without this reset.
        Host.reset();
    }

    /**
     * Builds a playlist with no tracks but with all metadata set, so a check can see that
     * expanding keeps description, genre, author and artwork.
     */
    private static Playlist emptyPlaylist() {
        Playlist playlist = new Playlist("list", "Viral", new ArrayList<AudioItem>());
        playlist.description = "about";
        playlist.genre = "dance";
        playlist.author = "dj";
        playlist.artwork = "android.resource://com.quaritec.djanjingbanget.tiktokviral/drawable/artwork";
        return playlist;
    }

    /**
     * Collects the titles in track order, so whole playlists can be compared as arrays.
     */
    private static String[] titles(Playlist playlist) {
        String[] titles = new String[playlist.tracks.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = playlist.tracks.get(i).title;
        }
        return titles;
    }

    /** Expand with save, then load the file: the same tracks and metadata come back. */
    @Test
    public void expandSavesThePlaylistAndLoadBringsItBack() throws Exception {
        String[] files = Host.app().getResources().getStringArray(R.array.audioplayer_1609374336_files);
        String[] titles = Host.app().getResources().getStringArray(R.array.audioplayer_1609374336_titles);
        String[] descriptions = Host.app().getResources().getStringArray(R.array.audioplayer_1609374336_descriptions);
        for (Manager manager : MANAGERS) {
            List<Intent> received = manager.record();
            // Seeds a playlist so the expand request has existing metadata to carry into the
            // result.
            manager.setCurrent.accept(emptyPlaylist());
            Host.handle(manager.expand("saved.playlist"));

            // The save must follow the expand, because the file is written only after the tracks
            // are filled in.
            assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", Host.actions(received).toString());
            assertEquals(LoadStatus.SAVED, manager.status());
            Playlist expanded = manager.current.get();
            // The expanded playlist is expected to be the very object held in AudioService's
            // static playlist field, not a copy.
            assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
            assertArrayEquals(titles, titles(expanded));
            // These spot checks cover three different track indices and fields: path at 2,
            // description at 1, type at 0.
            assertEquals(files[2], expanded.tracks.get(2).path);
            assertEquals(descriptions[1], expanded.tracks.get(1).description);
            assertEquals("audio/wav", expanded.tracks.get(0).type);
            assertEquals("about dance dj " + emptyPlaylist().artwork, expanded.description + " " + expanded.genre + " " + expanded.author + " " + expanded.artwork);

            // Clearing the current playlist and the recorded broadcasts means the loaded tracks
            // can only come from the file. It also means only the load's broadcasts are counted.
            manager.setCurrent.accept(null);
            received.clear();
            Host.handle(manager.createLoadIntent.apply(Host.app(), "saved.playlist"));
            assertEquals("[PLAYLIST_LOADED]", Host.actions(received).toString());
            assertEquals(LoadStatus.FRESH, manager.status());
            Playlist loaded = manager.current.get();
            assertArrayEquals(titles, titles(loaded));
            assertEquals("Viral dj " + files[2], loaded.name + " " + loaded.author + " " + loaded.tracks.get(2).path);
            assertSame(loaded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        }
    }

    /** A load with the one-day limit finds a two-day-old file stale; no file or no name fail too. */
    @Test
    public void loadReportsStaleMissingAndNamelessFiles() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(emptyPlaylist());
            Host.handle(manager.expand("old.playlist"));
            // Sets the file's modification time to 172,800,000 ms before now.
            Host.app().getFileStreamPath("old.playlist").setLastModified(System.currentTimeMillis() - 2 * DAY);
            // Recording starts after the expand, so the three loads below map to received indices
            // 0, 1 and 2.
            List<Intent> received = manager.record();

            Intent withDayLimit = manager.createLoadIntent.apply(Host.app(), "old.playlist");
            // Without the max-age extra, the service uses its default limit, which this test
            // expects to be one day, so the two-day-old file is stale.
            withDayLimit.removeExtra(manager.extras + "extra.MAX_AGE_MILLISECS");
            Host.handle(withDayLimit);
            assertEquals("PLAYLIST_NOT_LOADED STALE", Host.actions(received).get(0) + " " + manager.statusSent(received));

            // A file that does not exist is reported as PLAYLIST_NOT_LOADED, not as ERROR.
            Host.handle(manager.createLoadIntent.apply(Host.app(), "missing.playlist"));
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", Host.actions(received).get(1) + " " + manager.statusSent(received));

            // An empty name takes the ERROR path, and the ERROR_LOADING status stays stored
            // afterward.
            Host.handle(manager.createLoadIntent.apply(Host.app(), ""));
            assertEquals("ERROR ERROR_LOADING", Host.actions(received).get(2) + " " + manager.statusSent(received));
            assertEquals(LoadStatus.ERROR_LOADING, manager.status());
        }
    }

    @Test
    public void saveWithoutACurrentPlaylistFails() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(null);
            List<Intent> received = manager.record();
            // No helper builds SAVE intents, so the filename extra is added here by hand.
            Host.handle(manager.intent("SAVE").putExtra(manager.extras + "extra.FILENAME", "none.playlist"));
            assertEquals("ERROR ERROR_SAVING", Host.actions(received).get(0) + " " + manager.statusSent(received));
            assertEquals(LoadStatus.ERROR_SAVING, manager.status());
        }
    }

    /** After a CANCEL, the same service instance ends a later load or expand as cancelled. */
    @Test
    public void cancelEndsLaterRequestsOfThatInstance() throws Exception {
        for (Manager manager : MANAGERS) {
            manager.setCurrent.accept(emptyPlaylist());
            // The file exists first, so the later load would succeed if it were not cancelled. A
            // CANCELLED_LOADING result can then come only from the cancel.
            Host.handle(manager.expand("kept.playlist"));
            List<Intent> received = manager.record();

            // A separate instance is built so the CANCEL and the later requests all reach the same
            // object.
            IntentService service = Robolectric.buildIntentService(manager.type).create().get();
            // The CANCEL goes through onStartCommand with startId 1.
            service.onStartCommand(manager.intent("CANCEL"), 0, 1);
            // onHandleIntent is protected, so reflection calls it directly on this instance, on
            // the test thread.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, manager.createLoadIntent.apply(Host.app(), "kept.playlist"));
            Host.idle();
            assertEquals("ERROR CANCELLED_LOADING", Host.actions(received).get(0) + " " + manager.statusSent(received));

            // A second request on the same instance is still cancelled, so a handled request does
            // not clear the cancel.
            onHandleIntent.invoke(service, manager.expand("kept.playlist"));
            Host.idle();
            // The cancel is reported.
            assertEquals("ERROR", Host.actions(received).get(1));
            // Reads index 1 directly. That is the same value statusSent would return, since it is
            // the last broadcast.
            assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(manager.extras + "extra.STATUS"));
        }
    }

    /** The player service plays the asked-for track of the playlist it was handed. */
    @Test
    public void audioServicePlaysTheTrackAskedFor() throws Exception {
        MANAGERS[0].setCurrent.accept(emptyPlaylist());
        // The expand is used here only to fill in tracks; its broadcasts are not checked.
        Host.handle(MANAGERS[0].expand(""));
        Playlist playlist = MANAGERS[0].current.get();
        Uri second = Uri.parse(playlist.tracks.get(1).path);
        // Registers the second track's data source with the shadow player: 1000 ms duration and no
        // preparation delay. This lets the player prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), second), new ShadowMediaPlayer.MediaInfo(1000, 0));

        // Index 1 picks the second track, matching the data source registered above.
        AudioService.play(Host.app(), playlist, 1);
        // The intent that play started is run through a service built by Host.
        AudioService service = Host.start(AudioService.class, Host.nextStarted());
        Host.idle();
        // mediaPlayer is private, so it is read by reflection.
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(Host.app(), second), shadowOf(player).getDataSource());
        // play must have started exactly one service intent; a second queued intent would fail
        // this check.
        assertNull(Host.nextStarted());
    }
}
