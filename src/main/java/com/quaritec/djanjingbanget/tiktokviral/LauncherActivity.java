/*
 * Shows a preference screen built from R.xml.launcher as the activity's whole content; the entry
 * keyed "store" runs the intent of Googleplay_1603767990_21ae343579 when clicked.
 */
package com.quaritec.djanjingbanget.tiktokviral;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The app's start: a list that opens each audio player, opens the app's store page, and holds the
 * one setting.
 */
public class LauncherActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first start: after recreation the fragment manager restores the fragment
        // itself, and replacing it again would discard the restored one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new Entries()).commit();
        }
    }

    public static class Entries extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.launcher, rootKey);
            findPreference("store").setOnPreferenceClickListener(preference -> {
                new Googleplay_1603767990_21ae343579().runIntent(getActivity());
                // True marks the click as handled.
                return true;
            });
        }
    }
}
