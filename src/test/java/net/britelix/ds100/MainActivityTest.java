package net.britelix.ds100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.TextView;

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

    /** Types the query into the search box and waits for the list that its search fills. */
    private static ListAdapter search(MainActivity activity, String query) throws InterruptedException {
        ListAdapter before = activity.resultList.getAdapter();
        activity.searchBox.setText(query);
        idleUntil(() -> activity.resultList.getAdapter() != before);
        return activity.resultList.getAdapter();
    }

    private static View row(MainActivity activity, int position) {
        return activity.resultList.getAdapter().getView(position, null, activity.resultList);
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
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

    @Test
    public void searchListsWholeLineMatchesFirstWithTheQueryHighlighted() throws InterruptedException {
        MainActivity activity = start();
        assertEquals(2, search(activity, "kassel wilhelmshöhe").getCount());
        View exact = row(activity, 0);
        assertEquals("FKW", text(exact, R.id.lv_result_ds100).toString().trim());
        assertEquals(1, ((Spanned) text(exact, R.id.lv_result_ds100)).getSpans(0, 4, RelativeSizeSpan.class).length);
        Spanned name = (Spanned) text(exact, R.id.lv_result_description);
        assertEquals("Kassel-Wilhelmshöhe", name.toString().trim());
        ForegroundColorSpan highlight = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        assertEquals(19, name.getSpanEnd(highlight) - name.getSpanStart(highlight));
        assertEquals("Bft", text(exact, R.id.lv_result_type).toString());
        assertEquals(View.VISIBLE, exact.findViewById(R.id.iv_result_geo).getVisibility());

        View partial = row(activity, 1);
        assertEquals("FKWN", text(partial, R.id.lv_result_ds100).toString());
        assertEquals("Abzw\nBk", text(partial, R.id.lv_result_type).toString());
        assertEquals(View.INVISIBLE, partial.findViewById(R.id.iv_result_address).getVisibility());
        assertEquals(View.INVISIBLE, partial.findViewById(R.id.iv_result_geo).getVisibility());
        assertEquals(View.VISIBLE, partial.findViewById(R.id.iv_result_track).getVisibility());

        assertEquals("FKWN", ((Station) search(activity, "Kassel-Wilhelmshöhe-Nord").getItem(0)).code);
        assertEquals("FF", ((Station) search(activity, "Frankfurt(M)Hbf").getItem(0)).code);
        assertEquals("FFU", ((Station) search(activity, "8000115").getItem(0)).code);
        assertEquals("HG", ((Station) search(activity, "de00128").getItem(0)).code);

        assertEquals(1, search(activity, "Xanten").getCount());
        assertEquals("?", text(row(activity, 0), R.id.lv_result_ds100).toString());
        assertEquals("Kein Treffer", text(row(activity, 0), R.id.lv_result_description).toString());
    }

    @Test
    public void wholeLineMatchComesBeforeAnEarlierKeyThatHoldsTheQuery() throws InterruptedException {
        ListAdapter results = search(start(), "HG");
        assertEquals("HG", ((Station) results.getItem(0)).code);
        assertEquals("EHG", ((Station) results.getItem(1)).code);
    }

    @Test
    public void trackSearchSortsTheLineStationsByTrackKm() throws InterruptedException {
        MainActivity activity = start();
        ListAdapter results = search(activity, "1733");
        String[] codes = {"HG", "FKWN", "FKW", "FFU"};
        assertEquals(codes.length, results.getCount());
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], ((Station) results.getItem(i)).code);
        }
        View first = row(activity, 0);
        assertEquals("Göttingen\n(Gleis 1733: 99,800)", text(first, R.id.lv_result_description).toString());
        assertNotNull(((android.widget.ImageView) first.findViewById(R.id.iv_result_track)).getColorFilter());
        assertEquals("Fulda\n(Gleis 1733: 238,400)", text(row(activity, 3), R.id.lv_result_description).toString());
    }

    @Test
    public void trackKmAndAbbreviationRules() {
        assertEquals(12.345f, MainActivity.parseTrackKm("1733[Hannover - Würzburg]{12,345}"), 1e-4f);
        assertEquals(12.412f, MainActivity.parseTrackKm("1733[Hannover - Würzburg]{12,345+67}"), 1e-4f);
        assertEquals("NE-Bf (Nichtbundeseigene Eisenbahn - Bahnhof) [x]", MainActivity.expandAbbreviations("NE-Bf [x]"));
        assertEquals("vp-Hp (verpachtet - Haltepunkt)", MainActivity.expandAbbreviations("vp-Hp"));
        assertEquals("Bft (Bahnhofsteil)", MainActivity.expandAbbreviations("Bft"));
    }
}
