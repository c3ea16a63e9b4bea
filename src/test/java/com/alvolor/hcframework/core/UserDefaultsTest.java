/*
 * Checks that UserDefaults stages writes until synchronize, keeps each value type intact, turns a
 * stored Bundle into strings, and commits string-set additions at once up to a limit. Each test
 * clears and synchronizes first, so keys from an earlier test stay unseen.
 */
package com.alvolor.hcframework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.alvolor.TestApp;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDefaultsTest {
    @Before
    public void start() {
        TestApp.start();
        // clear is only staged, so synchronize is needed for it to take effect.
        UserDefaults.clear();
        UserDefaults.synchronize();
    }

    @Test
    public void putsRemoveAndClearApplyOnSynchronize() {
        UserDefaults.putInt("lives", 3);
        // 5,000,000,000 exceeds Integer.MAX_VALUE (2,147,483,647), so this checks that the long is
        // kept whole.
        UserDefaults.putLong("coins", 5_000_000_000L);
        UserDefaults.putFloat("volume", 0.5f);
        UserDefaults.putString("name", "bird");
        UserDefaults.putBoolean("sound", true);
        UserDefaults.putStringSet("skins", Set.of("red", "blue"));
        // Until synchronize, puts stay invisible: contains is false and getInt falls back to 0.
        assertFalse(UserDefaults.contains("lives"));
        assertEquals(0, UserDefaults.getInt("lives"));

        UserDefaults.synchronize();
        assertEquals(3, UserDefaults.getInt("lives"));
        assertEquals(5_000_000_000L, UserDefaults.getLong("coins"));
        assertEquals(0.5f, UserDefaults.getFloat("volume"), 0f);
        assertEquals("bird", UserDefaults.getString("name"));
        assertTrue(UserDefaults.getBoolean("sound"));
        assertEquals(Set.of("red", "blue"), UserDefaults.getStringSet("skins"));

        UserDefaults.remove("lives");
        // remove is staged as well, so the key still reads as present until the next synchronize.
        assertTrue(UserDefaults.contains("lives"));
        UserDefaults.synchronize();
        assertFalse(UserDefaults.contains("lives"));

        UserDefaults.clear();
        assertEquals("bird", UserDefaults.getString("name"));
        UserDefaults.synchronize();
        assertNull(UserDefaults.getString("name"));
        // A missing key gives null or false, or else the default passed in.
        assertEquals("fallback", UserDefaults.getString("name", "fallback"));
        assertFalse(UserDefaults.getBoolean("sound"));
        assertTrue(UserDefaults.getBoolean("sound", true));
    }

    @Test
    public void bundleRoundTripsAsStringsAndAppliesWhatWasStaged() {
        UserDefaults.putInt("staged", 1);
        Bundle bundle = new Bundle();
        bundle.putInt("level", 5);
        bundle.putString("mode", "hard");
        UserDefaults.putBundle("progress", bundle);

        Bundle read = UserDefaults.getBundle("progress");
        assertEquals(2, read.size());
        assertEquals("5", read.getString("level"));
        assertEquals("hard", read.getString("mode"));
        // No synchronize was called, yet the staged int is visible: the bundle calls applied it.
        assertTrue(UserDefaults.contains("staged"));
        assertNull(UserDefaults.getBundle("absent"));
    }

    @Test
    public void addToStringSetCommitsAtOnceUpToItsLimit() {
        // Adding "a" twice keeps one copy. Once {a, b} fills the limit of 2, "c" is not added, and
        // no synchronize is needed.
        UserDefaults.addToStringSet("recent", "a", 2);
        UserDefaults.addToStringSet("recent", "a", 2);
        UserDefaults.addToStringSet("recent", "b", 2);
        UserDefaults.addToStringSet("recent", "c", 2);

        assertEquals(Set.of("a", "b"), UserDefaults.getStringSet("recent"));
    }
}
