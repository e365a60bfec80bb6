package net.britelix.ds100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Adapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Runs the main looper until the app's AsyncTasks have done what the test waits for. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Launches MainActivity as Android does and waits for the list that the empty box shows. */
    private static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> activity.resultList.getAdapter() != null);
        return activity;
    }

    @Test
    public void startLoadsStationsAndListsFavorites() throws InterruptedException {
        MainActivity activity = start();
        assertEquals("Fulda", activity.stations.get("FFU").name);
        assertEquals(0, activity.resultList.getAdapter().getCount());

        prefs().edit().putStringSet("favorites", Collections.singleton("FKW")).commit();
        Adapter favorites = start().resultList.getAdapter();
        assertEquals(1, favorites.getCount());
        assertEquals("8003200", ((Station) favorites.getItem(0)).eva);
    }
}
