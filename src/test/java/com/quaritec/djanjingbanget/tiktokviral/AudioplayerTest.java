/*
 * Drives both player screens end to end under Robolectric, with the system's part played by Host.
 * Each test reaches a player the way a user would: open() clicks the launcher entry, builds the
 * activity from the started intent, then runs the PlaylistManager requests it queued. Only then
 * does the playlist show, so every check runs after open(). Media, metadata and artwork are faked
 * through Robolectric shadows keyed by data source. Work that runs on other threads is awaited
 * with Host.waitFor, which keeps idling the main looper.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Both player screens, opened from the launcher, with the system's part played by Host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * Title arrays indexed by player number, in the same order open() uses, so TITLES[player] is
     * what that player should list.
     */
    private static final int[] TITLES = {R.array.audioplayer_1603771225_titles, R.array.audioplayer_1609374336_titles};

    @Before
    public void reset() {
        // Clears the broadcast manager and Glide singletons, so receivers and cached pictures from
        // an earlier test cannot answer in this one.
        Host.reset();
    }

    /** Opens player 0 or 1 from the launcher, and lets its PlaylistManager answer. */
    private static ActivityController<? extends AudioplayerActivity> open(int player) throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        RecyclerView entries = launcher.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.recycler_view);
        // The launcher's first fragment lists the players first, so child 0 or 1 is the entry for
        // that player.
        entries.getChildAt(player).performClick();
        // Robolectric records the start instead of performing it, so the activity is built by hand
        // from this intent.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<? extends AudioplayerActivity> controller = (player == 0)
                ? Robolectric.buildActivity(Audioplayer_1603771225_0399f3a508.class, intent)
                : Robolectric.buildActivity(Audioplayer_1609374336_a087f84c50.class, intent);
        controller.setup();
        // setup() only queues the PlaylistManager start; running it here delivers the playlist
        // broadcast before the caller looks at the list.
        Host.runStartedServices();
        return controller;
    }

    private static RecyclerView tracks(AudioplayerActivity player) {
        return player.findViewById(R.id.tracks);
    }

    private static List<String> shownTitles(AudioplayerActivity player) {
        RecyclerView list = tracks(player);
        // RecyclerView makes no children until it is measured and laid out; the 320 by 480 bounds
        // decide how many rows exist to be read.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstStartBuildsThePlaylistAndTheNextLoadsIt() throws Exception {
        for (int player = 0; player < 2; player++) {
            List<String> titles = Arrays.asList(Host.app().getResources().getStringArray(TITLES[player]));
            ActivityController<? extends AudioplayerActivity> first = open(player);
            assertEquals(titles, shownTitles(first.get()));
            String file = first.get().playlistFilename();
            assertTrue(Host.app().getFileStreamPath(file).exists());
            first.destroy();
            // The test expects the activity to let go of its adapter when it is destroyed.
            assertNull(tracks(first.get()).getAdapter());

            // Dates the saved playlist to the epoch; the test then expects the second open to load
            // that file, with exactly one PLAYLIST_LOADED broadcast.
            Host.app().getFileStreamPath(file).setLastModified(0);
            // Registered before the second open, so only broadcasts from that open are counted.
            List<Intent> loaded = Host.record(first.get().actionPrefix() + "broadcast.PLAYLIST_LOADED");
            assertEquals(titles, shownTitles(open(player).get()));
            assertEquals(1, loaded.size());
        }
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        for (int player = 0; player < 2; player++) {
            AudioplayerActivity activity = open(player).get();
            String path = activity.getCurrentPlaylist().tracks.get(1).path;
            // The shadow player takes only sources it has media info for; this registers track 1
            // with a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), Uri.parse(path)), new ShadowMediaPlayer.MediaInfo(1000, 0));
            shownTitles(activity);
            tracks(activity).getChildAt(1).performClick();

            // The click asks for an AudioService start; the service is run with that intent, and
            // its private mediaPlayer is read to check the source it was given.
            AudioService service = Host.start(AudioService.class, Host.nextStarted());
            MediaPlayer mediaPlayer = ReflectionHelpers.getField(service, "mediaPlayer");
            assertEquals(DataSource.toDataSource(Host.app(), Uri.parse(path)), shadowOf(mediaPlayer).getDataSource());
        }
    }

    /** The artwork shows, decoded as GlideConfiguration asks; one that fails is recorded by the artwork listener. */
    @Test
    public void theArtworkShowsOrItsFailureIsRecorded() throws Exception {
        for (int player = 0; player < 2; player++) {
            AudioplayerActivity activity = open(player).get();
            ImageView artwork = activity.findViewById(R.id.artwork);
            // Glide decodes off the main thread, so the test polls until the drawable lands.
            Host.waitFor(() -> artwork.getDrawable() != null);
            assertEquals(Bitmap.Config.ARGB_8888, ((BitmapDrawable) artwork.getDrawable()).getBitmap().getConfig());
            assertEquals(shownTitles(activity).get(0), artwork.getContentDescription());
        }

        // Saves a one-track playlist whose artwork URI names a drawable that cannot load, through
        // the first player's manager and under the file name that open(0) then reads.
        Playlist broken = new Playlist("broken", "Broken", new ArrayList<>(Arrays.asList(new AudioItem("t", "p", "d", "audio/wav"))));
        broken.artwork = "android.resource://com.quaritec.djanjingbanget.tiktokviral/drawable/none";
        Audioplayer_1603771225_0399f3a508_PlaylistManager.setCurrentPlaylist(broken);
        Host.handle(new Intent(Audioplayer_1603771225_0399f3a508_PlaylistManager.ACTION_SAVE, null, Host.app(), Audioplayer_1603771225_0399f3a508_PlaylistManager.class)
                .putExtra(Audioplayer_1603771225_0399f3a508_PlaylistManager.EXTRA_FILENAME, "Audioplayer_1603771225_0399f3a508.playlist"));
        Audioplayer_1603771225_0399f3a508 first = (Audioplayer_1603771225_0399f3a508) open(0).get();
        // artworkUrl is set when the artwork fails, so waiting on it also waits for that failure.
        Host.waitFor(() -> first.artworkUrl != null);
        assertEquals(broken.artwork, first.artworkUrl);
    }

    private static void tag(String path, String artist, String album, String year, String genre) {
        // The key is built from the path the same way as the app's lookup, so the retriever shadow
        // answers for exactly that track.
        DataSource source = DataSource.toDataSource(Host.app(), Uri.parse(path));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
    }

    /** Long-presses a track and returns the text of the track info dialog that follows. */
    private static String trackInfo(AudioplayerActivity activity, int position) throws Exception {
        // A long press first shows a reading dialog; the info dialog replaces it once the tags are
        // read, so the wait is for a different latest dialog.
        tracks(activity).getChildAt(position).performLongClick();
        Dialog reading = ShadowDialog.getLatestDialog();
        assertTrue(reading.isShowing());
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != reading);
        return info(ShadowDialog.getLatestDialog());
    }

    private static String info(Dialog dialog) {
        assertTrue(dialog.isShowing());
        // Joins the dialog title and message with "|" so that one string comparison checks both.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText() + "|" + ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void trackInfoShowsTheTagsOrBlanks() throws Exception {
        Audioplayer_1603771225_0399f3a508 first = (Audioplayer_1603771225_0399f3a508) open(0).get();
        Playlist playlist = Audioplayer_1603771225_0399f3a508_PlaylistManager.getCurrentPlaylist();
        AudioItem low = playlist.tracks.get(0);
        // Only track 0 is tagged; track 1 has no metadata and must show blank fields.
        tag(low.path, "DJ", "Banget", "2020", "dance");
        shownTitles(first);
        // The first player's layout lists Artist, Album, Year, Comment and File, and it leaves
        // Comment blank even with tags present.
        assertEquals(low.title + "|Artist: DJ\nAlbum: Banget\nYear: 2020\nComment: \nFile: " + low.path, trackInfo(first, 0));
        assertTrue(first.trackInfoShown);
        AudioItem high = playlist.tracks.get(1);
        assertEquals(high.title + "|Artist: \nAlbum: \nYear: \nComment: \nFile: " + high.path, trackInfo(first, 1));

        Audioplayer_1609374336_a087f84c50 second = (Audioplayer_1609374336_a087f84c50) open(1).get();
        // Nothing is tagged here: the expected tags come from the earlier tag call, so this relies
        // on this track sharing that source, as shadow registrations last for the whole test.
        AudioItem viral = Audioplayer_1609374336_a087f84c50_PlaylistManager.getCurrentPlaylist().tracks.get(1);
        shownTitles(second);
        // The second player's layout lists Genre and Notes instead, and ends with the track
        // description rather than the path.
        assertEquals(viral.title + "|Artist: DJ\nAlbum: Banget\nGenre: dance\nNotes: \n" + viral.description, trackInfo(second, 1));
        assertTrue(second.trackInfoLoaded);
    }

    @Test
    public void trackInfoThatCannotBeReadShowsAToast() throws Exception {
        for (int player = 0; player < 2; player++) {
            AudioplayerActivity activity = open(player).get();
            String path = activity.getCurrentPlaylist().tracks.get(0).path;
            // Makes the retriever throw for track 0's source, so reading its tags fails.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(Host.app(), Uri.parse(path)), new IllegalArgumentException("unreadable"));
            shownTitles(activity);
            tracks(activity).getChildAt(0).performLongClick();
            // The reading dialog still opens before the failure turns into a toast.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            Host.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // Clears the toast, or the next player's wait would pass on this one.
            ShadowToast.reset();
        }
    }

    /** Tags that do not come in time give the blank fallback, and a late answer is dropped. */
    @Test
    public void trackInfoThatComesTooLateGivesTheFallback() throws Exception {
        Audioplayer_1609374336_a087f84c50 second = (Audioplayer_1609374336_a087f84c50) open(1).get();
        AudioItem high = second.getCurrentPlaylist().tracks.get(0);
        tag(high.path, "DJ", "Banget", "2020", "dance");
        shownTitles(second);
        // Holding the main queue keeps the reading thread from posting its answer.
        synchronized (Looper.getMainLooper().getQueue()) {
            tracks(second).getChildAt(0).performLongClick();
            // Advancing the paused clock by the timeout lets the fallback fire while the real
            // answer is still held back.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
        }
        Dialog fallback = ShadowDialog.getLatestDialog();
        assertEquals(high.title + "|Artist: \nAlbum: \nGenre: \nNotes: \n" + high.description, info(fallback));
        // Once the queue is free, the reading thread can post its late answer; the sleep and idle
        // deliver it.
        Thread.sleep(200);
        Host.idle();
        // The late answer must neither replace the fallback dialog nor fill infoArtist.
        assertTrue(fallback == ShadowDialog.getLatestDialog() && fallback.isShowing());
        assertEquals("", second.infoArtist);
    }

    /** The comment's example: screen 1200 wide, 3 columns wanted, a view 2000 wide gets 5. */
    @Test
    @Config(qualifiers = "sw800dp-w1200dp-h800dp-mdpi")
    public void columnGridGivesMoreColumnsOnATablet() {
        // The qualifiers give a 1200 px wide screen at mdpi.
        AudioplayerActivity activity = Robolectric.buildActivity(Audioplayer_1603771225_0399f3a508.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(2000, 100));
        ColumnGridLayoutManager columns = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(columns);
        // Before layout the manager keeps the count it was given.
        assertEquals(3, columns.getSpanCount());
        Host.idle();
        // After layout, each column is 1200 / 3 = 400 px wide, and the 2000 px view fits 2000 /
        // 400 = 5 of them.
        assertEquals(5, columns.getSpanCount());
    }
}
