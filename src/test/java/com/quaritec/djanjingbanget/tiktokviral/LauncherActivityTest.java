/*
 * Checks the launcher's four preference entries and where each one leads. Every tap builds a fresh
 * launcher through entries() and reads the activity start it asked for. The store entry is checked
 * three ways: the default market link, the web fallback when only a browser can take the link, and
 * the scheme used when the device manufacturer is changed. The last test ties the refresh setting
 * to the max-age extra that the players pass to their PlaylistManager.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private static final String PACKAGE = "com.quaritec.djanjingbanget.tiktokviral";

    /**
     * Replaced by each entries() call, so it always holds the launcher the latest list came from.
     */
    private LauncherActivity launcher;

    @Before
    public void reset() {
        Host.reset();
    }

    private RecyclerView entries() {
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher shows a preference fragment in the content view, and its list view holds
        // the entries.
        return ((PreferenceFragmentCompat) launcher.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
    }

    private static TextView title(RecyclerView entries, int position) {
        return entries.getChildAt(position).findViewById(android.R.id.title);
    }

    private Intent tap(int position) {
        RecyclerView list = entries();
        list.getChildAt(position).performClick();
        // The activity is only recorded as started, so its intent is returned for checking.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The README's start command runs this: it prints what the launcher shows. */
    @Test
    public void startShowsEachEntry() {
        RecyclerView list = entries();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(title(list, i).getText().toString());
            System.out.println("launcher entry " + i + ": " + shown.get(i));
        }
        // The entries are, in order, the two players, rating the app and the refresh setting.
        assertEquals(4, shown.size());
        assertEquals(launcher.getString(R.string.audioplayer_1603771225_title), shown.get(0));
        assertEquals(launcher.getString(R.string.audioplayer_1609374336_title), shown.get(1));
        assertEquals(launcher.getString(R.string.rate_app), shown.get(2));
        assertEquals(launcher.getString(R.string.pref_refresh_daily), shown.get(3));
    }

    @Test
    public void playerEntriesOpenThePlayers() {
        assertEquals(new ComponentName(PACKAGE, Audioplayer_1603771225_0399f3a508.class.getName()), tap(0).getComponent());
        assertEquals(new ComponentName(PACKAGE, Audioplayer_1609374336_a087f84c50.class.getName()), tap(1).getComponent());
    }

    @Test
    public void storeEntryOpensThePlayStorePage() {
        Intent store = tap(2);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + PACKAGE), store.getData());
    }

    /** Where no app takes the market link, the web page opens instead. */
    @Test
    public void storeEntryFallsBackToTheWebPage() {
        // With activity checks on, a start that no activity can take is refused. The only filter
        // added accepts http view intents, so the market link fails and the web link must be used.
        shadowOf(Host.app()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "browser.Main"));
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(new ComponentName("browser", "browser.Main"), web);

        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE), tap(2).getData());
    }

    @Test
    public void storeEntryOnAnAmazonDeviceOpensAmazonsAppStore() {
        // Only the manufacturer is changed, and that alone must switch the store link to the amzn
        // scheme.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals(Uri.parse("amzn://apps/android?p=" + PACKAGE), tap(2).getData());
    }

    /** Checked, the setting makes the players load with the manager's one-day limit. */
    @Test
    public void settingTitleWrapsAndThePlayersReadIt() {
        // Key of the max-age extra that the player puts on its PlaylistManager start.
        String maxAge = "com.exampledev.djanjingbanget.tiktokviral.PlaylistManager.extra.MAX_AGE_MILLISECS";
        RecyclerView list = entries();
        // More than one line lets the long setting title wrap.
        assertTrue(title(list, 3).getMaxLines() > 1);
        Robolectric.buildActivity(Audioplayer_1603771225_0399f3a508.class, tap(0)).setup();
        // The default of -1 tells a missing extra apart from 0, which the unchecked setting sends.
        assertEquals(0L, Host.nextStarted().getLongExtra(maxAge, -1));

        // tap(0) built a new launcher, so this list belongs to an earlier one; the preference is
        // shared app-wide, so reading it through the newer launcher still sees the change.
        list.getChildAt(3).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(launcher).getBoolean(launcher.getString(R.string.pref_key_refresh_daily), false));
        Robolectric.buildActivity(Audioplayer_1603771225_0399f3a508.class, tap(0)).setup();
        // Checked, the extra is left off, so the manager applies its own limit.
        assertFalse(Host.nextStarted().hasExtra(maxAge));
    }
}
