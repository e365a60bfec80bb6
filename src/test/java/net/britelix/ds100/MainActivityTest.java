/*
 * Drives MainActivity under Robolectric to check searching, track-km ordering, favorites, the
 * details dialog, map launches, the clear icon and the options menu. Each test launches through
 * start() and types queries through search(), which returns only once the result list holds a new
 * adapter, since the activity fills the list from background work that posts back to the main
 * looper. Favorites and the track-km switch share state through the SharedPreferences file named
 * MainActivity, so a test that presets it must commit before start(). Rows are rendered by calling
 * the adapter's getView directly, not read from a laid-out list.
 */
package net.britelix.ds100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Runs the main looper until the app's AsyncTasks have done what the test waits for. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 2000 times with 5 ms sleeps, about ten seconds in all, idling the main
        // looper each round so results posted from the worker thread get delivered.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop, so a condition that never held fails here with "timed
        // out" instead of letting the test go on with stale state.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static SharedPreferences prefs() {
        // Same file name and mode the activity reads, so a value committed here is what the next
        // start() sees.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /** Launches MainActivity as Android does and waits for the list that the empty box shows. */
    private static MainActivity start() throws InterruptedException {
        // setup() runs the full launch lifecycle, which starts the empty-box favorites search.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The adapter stays null until that first search delivers, so non-null means loading is
        // done.
        idleUntil(() -> activity.resultList.getAdapter() != null);
        return activity;
    }

    /** Types the query into the search box and waits for the list that its search fills. */
    private static ListAdapter search(MainActivity activity, String query) throws InterruptedException {
        // Waiting on a changed adapter relies on every search installing a fresh adapter object;
        // one that reused the old adapter would make this wait time out.
        ListAdapter before = activity.resultList.getAdapter();
        activity.searchBox.setText(query);
        idleUntil(() -> activity.resultList.getAdapter() != before);
        return activity.resultList.getAdapter();
    }

    private static View row(MainActivity activity, int position) {
        // A null convertView makes the adapter inflate a new row, so the view shows only the
        // current item.
        return activity.resultList.getAdapter().getView(position, null, activity.resultList);
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }

    /** A user's tap on the favorite toggle: the code reacts only while the button is pressed. */
    private static void tapFavorite(MainActivity activity) {
        // Clearing the pressed state afterwards means later toggle changes made by the activity
        // itself are not treated as taps.
        activity.favoriteToggle.setPressed(true);
        activity.favoriteToggle.performClick();
        activity.favoriteToggle.setPressed(false);
    }

    private static Dialog openDetails(MainActivity activity, int position) {
        // No row view is passed, so the click is handled by position alone; idling lets the dialog
        // show before getLatestDialog reads it.
        activity.resultList.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void longPress(MainActivity activity, int position) {
        // Calls the listener directly with a null view and id 0, so only the position drives the
        // long press.
        activity.resultList.getOnItemLongClickListener().onItemLongClick(activity.resultList, null, position, 0);
    }

    private static Uri startedUri(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent, so each call sees only what was started
        // since the last one; null means nothing was launched.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getData();
    }

    @Test
    public void startLoadsStationsAndListsFavorites() throws InterruptedException {
        MainActivity activity = start();
        // stations is keyed by code, so FFU resolving to Fulda shows the data was loaded during
        // start.
        assertEquals("Fulda", activity.stations.get("FFU").name);
        // With no stored favorites the empty box shows an empty list.
        assertEquals(0, activity.resultList.getAdapter().getCount());

        // commit rather than apply, so the second launch below already reads the new set; FKW then
        // resolves to the full station with its eva.
        prefs().edit().putStringSet("favorites", Collections.singleton("FKW")).commit();
        Adapter favorites = start().resultList.getAdapter();
        assertEquals(1, favorites.getCount());
        assertEquals("8003200", ((Station) favorites.getItem(0)).eva);
    }

    @Test
    public void searchListsWholeLineMatchesFirstWithTheQueryHighlighted() throws InterruptedException {
        MainActivity activity = start();
        // The query uses lower case and a space yet still hits Kassel-Wilhelmshöhe as a whole
        // line, so FKW comes first and FKWN, whose name only contains it, second.
        assertEquals(2, search(activity, "kassel wilhelmshöhe").getCount());
        View exact = row(activity, 0);
        assertEquals("FKW", text(exact, R.id.lv_result_ds100).toString().trim());
        // The code text is padded; exactly one size span overlaps its first four characters.
        assertEquals(1, ((Spanned) text(exact, R.id.lv_result_ds100)).getSpans(0, 4, RelativeSizeSpan.class).length);
        Spanned name = (Spanned) text(exact, R.id.lv_result_description);
        assertEquals("Kassel-Wilhelmshöhe", name.toString().trim());
        ForegroundColorSpan highlight = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        // The highlight covers all 19 characters of Kassel-Wilhelmshöhe, so the space in the query
        // also marks the hyphen.
        assertEquals(19, name.getSpanEnd(highlight) - name.getSpanStart(highlight));
        assertEquals("Bft", text(exact, R.id.lv_result_type).toString());
        assertEquals(View.VISIBLE, exact.findViewById(R.id.iv_result_geo).getVisibility());

        View partial = row(activity, 1);
        assertEquals("FKWN", text(partial, R.id.lv_result_ds100).toString());
        // Several types of one station are shown on separate lines.
        assertEquals("Abzw\nBk", text(partial, R.id.lv_result_type).toString());
        // INVISIBLE still takes layout space, so the icon columns line up across rows; FKWN has a
        // track entry but no address or position.
        assertEquals(View.INVISIBLE, partial.findViewById(R.id.iv_result_address).getVisibility());
        assertEquals(View.INVISIBLE, partial.findViewById(R.id.iv_result_geo).getVisibility());
        assertEquals(View.VISIBLE, partial.findViewById(R.id.iv_result_track).getVisibility());

        // Full names with punctuation, a number column (8000115) and a lower-case id (de00128)
        // each put the expected station first.
        assertEquals("FKWN", ((Station) search(activity, "Kassel-Wilhelmshöhe-Nord").getItem(0)).code);
        assertEquals("FF", ((Station) search(activity, "Frankfurt(M)Hbf").getItem(0)).code);
        assertEquals("FFU", ((Station) search(activity, "8000115").getItem(0)).code);
        assertEquals("HG", ((Station) search(activity, "de00128").getItem(0)).code);

        // A query with no hit yields one placeholder row marked ? and Kein Treffer rather than an
        // empty list.
        assertEquals(1, search(activity, "Xanten").getCount());
        assertEquals("?", text(row(activity, 0), R.id.lv_result_ds100).toString());
        assertEquals("Kein Treffer", text(row(activity, 0), R.id.lv_result_description).toString());

        // A $ in a name must survive highlighting: the text stays Zahl$tation and exactly one span
        // covers the four letters that match zahl.
        Station dollar = new Station();
        dollar.code = "XD";
        dollar.name = "Zahl$tation";
        View shown = new ResultListAdapter(activity, new ArrayList<>(Collections.singletonList(dollar)), "zahl").getView(0, null, activity.resultList);
        name = (Spanned) text(shown, R.id.lv_result_description);
        assertEquals("Zahl$tation", name.toString());
        highlight = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        assertEquals(1, name.getSpans(0, name.length(), ForegroundColorSpan.class).length);
        assertEquals(4, name.getSpanEnd(highlight) - name.getSpanStart(highlight));
    }

    @Test
    public void wholeLineMatchComesBeforeAnEarlierKeyThatHoldsTheQuery() throws InterruptedException {
        // EHG also contains HG, but the exact code match HG must come before it.
        ListAdapter results = search(start(), "HG");
        assertEquals("HG", ((Station) results.getItem(0)).code);
        assertEquals("EHG", ((Station) results.getItem(1)).code);
    }

    @Test
    public void trackSearchSortsTheLineStationsByTrackKm() throws InterruptedException {
        MainActivity activity = start();
        // 1733 matches a track number, and its stations come back ordered by their km along that
        // track, not by name or code.
        ListAdapter results = search(activity, "1733");
        String[] codes = {"HG", "FKWN", "FKW", "FFU"};
        assertEquals(codes.length, results.getCount());
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], ((Station) results.getItem(i)).code);
        }
        View first = row(activity, 0);
        // Track hits add the track and km on a second line with a comma decimal; Göttingen at
        // 99,800 comes first and Fulda at 238,400 last.
        assertEquals("Göttingen\n(Gleis 1733: 99,800)", text(first, R.id.lv_result_description).toString());
        // A color filter on the track icon marks a row that matched by track.
        assertNotNull(((ImageView) first.findViewById(R.id.iv_result_track)).getColorFilter());
        assertEquals("Fulda\n(Gleis 1733: 238,400)", text(row(activity, 3), R.id.lv_result_description).toString());
    }

    @Test
    public void trackKmAndAbbreviationRules() {
        // The km sits in braces with a comma decimal; a +67 suffix adds metres, so 12,345+67 gives
        // 12.345 + 0.067 = 12.412.
        assertEquals(12.345f, MainActivity.parseTrackKm("1733[Hannover - Würzburg]{12,345}"), 1e-4f);
        assertEquals(12.412f, MainActivity.parseTrackKm("1733[Hannover - Würzburg]{12,345+67}"), 1e-4f);
        // Each hyphen-joined abbreviation is expanded, the parts joined with " - " inside
        // parentheses placed before any bracketed suffix, which stays as it is.
        assertEquals("NE-Bf (Nichtbundeseigene Eisenbahn - Bahnhof) [x]", MainActivity.expandAbbreviations("NE-Bf [x]"));
        assertEquals("vp-Hp (verpachtet - Haltepunkt)", MainActivity.expandAbbreviations("vp-Hp"));
        assertEquals("Bft (Bahnhofsteil)", MainActivity.expandAbbreviations("Bft"));
    }

    @Test
    public void favoriteToggleStoresAndRemovesTheStationCode() throws InterruptedException {
        MainActivity activity = start();
        // The toggle is hidden for the empty box and shown once a search has results.
        assertEquals(View.INVISIBLE, activity.favoriteToggle.getVisibility());
        search(activity, "kassel wilhelmshöhe");
        assertEquals(View.VISIBLE, activity.favoriteToggle.getVisibility());
        tapFavorite(activity);
        // Only the first result's code is stored, and its row then shows the favorite marker.
        assertEquals("\"FKW\" als Favorit gespeichert", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singleton("FKW"), prefs().getStringSet("favorites", null));
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.iv_favorite).getVisibility());

        // Clearing and retyping forces a fresh search, so isChecked reflects the stored set rather
        // than leftover toggle state.
        search(activity, "");
        search(activity, "fkw");
        assertTrue(activity.favoriteToggle.isChecked());
        tapFavorite(activity);
        assertEquals("\"FKW\" aus den Favoriten entfernt", ShadowToast.getTextOfLatestToast());
        // Removal leaves an empty set stored instead of deleting the key.
        assertEquals(Collections.emptySet(), prefs().getStringSet("favorites", null));

        search(activity, "Fulda [Gleis");
        tapFavorite(activity);
        search(activity, "");
        // The row shows Fulda in the code column instead of FFU, so this favorite is kept as free
        // text.
        assertEquals("Fulda", text(row(activity, 0), R.id.lv_result_ds100).toString().trim());
    }

    @Test
    public void emptyBoxListsFavoritesSortedAndATapFillsTheBox() throws InterruptedException {
        // Favorites come back in alphabetical order, Aachen, FKW, zoo; an entry with no station,
        // like Aachen, shows an empty description.
        prefs().edit().putStringSet("favorites", new HashSet<>(Arrays.asList("zoo", "FKW", "Aachen"))).commit();
        MainActivity activity = start();
        ListAdapter favorites = activity.resultList.getAdapter();
        assertEquals("Aachen", ((Station) favorites.getItem(0)).code);
        assertEquals("", text(row(activity, 0), R.id.lv_result_description).toString());
        assertEquals("Kassel-Wilhelmshöhe", text(row(activity, 1), R.id.lv_result_description).toString());
        assertEquals("zoo", ((Station) favorites.getItem(2)).code);

        // Tapping a station favorite fills the box with its code and also opens its details.
        Dialog details = openDetails(activity, 1);
        assertEquals("FKW", activity.searchBox.getText().toString());
        assertTrue(details.isShowing());
        details.dismiss();

        // Tapping a free-text favorite only fills the box; the search for Aachen finds nothing, so
        // the wait ends on the single ? row and the last dialog stays closed.
        search(activity, "");
        activity.resultList.performItemClick(null, 0, 0);
        idleUntil(() -> activity.resultList.getAdapter().getCount() == 1
                && "?".equals(((Station) activity.resultList.getAdapter().getItem(0)).code));
        assertEquals("Aachen", activity.searchBox.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Night mode makes the dialog content take the dark gray background checked below.
     */
    @Test
    @Config(qualifiers = "night")
    public void detailsDialogShowsTheFilledFieldsAndOpensTheMap() throws InterruptedException {
        MainActivity activity = start();
        search(activity, "FKW");
        Dialog details = openDetails(activity, 0);
        View shown = details.getWindow().getDecorView();
        assertEquals("FKW", text(shown, R.id.adt_title).toString());
        // The type line expands the abbreviation and keeps the bracketed part.
        assertEquals("Bft (Bahnhofsteil) [Fernbahn]", text(shown, R.id.tv_type).toString());
        assertEquals("Willy-Brandt-Platz 1\n34131 Kassel", text(shown, R.id.tv_address).toString());
        assertEquals("1733: 148,200", text(shown, R.id.tv_track).toString());
        assertEquals("51.313115, 9.446898", text(shown, R.id.tv_geo).toString());
        View content = (View) details.findViewById(R.id.tv_type).getParent();
        assertEquals(activity.getColor(R.color.colorDarkGray), ((ColorDrawable) content.getBackground()).getColor());
        ((AlertDialog) details).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The map button sends a geo URI with the coordinates and the code as label; the space
        // after q= is part of the expected URI.
        assertEquals(Uri.parse("geo:0,0?q= 51.313115,9.446898(FKW)"), startedUri(activity));
        ((AlertDialog) details).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button closes the dialog once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(details.isShowing());

        search(activity, "HG");
        details = openDetails(activity, 0);
        // HG has no position or IFOPT, so those rows are left out of the dialog, and the map falls
        // back to the address, comma-joined.
        assertNull(details.findViewById(R.id.tv_geo));
        assertNull(details.findViewById(R.id.tv_ifoptheader));
        ((AlertDialog) details).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(Uri.parse("geo:0,0?q=Berliner Straße 44,37073 Göttingen"), startedUri(activity));

        search(activity, "FKWN");
        details = openDetails(activity, 0);
        // With neither position nor address the map button is hidden entirely.
        assertNull(details.findViewById(R.id.tv_eva));
        assertEquals(View.GONE, ((AlertDialog) details).getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void longPressOpensTheMapWhereAnAppResolvesIt() throws InterruptedException {
        MainActivity activity = start();
        search(activity, "FKW");
        longPress(activity, 0);
        // No activity resolves the geo intent yet, so the long press starts nothing.
        assertNull(startedUri(activity));

        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "maps";
        maps.activityInfo.name = "maps.Map";
        maps.activityInfo.applicationInfo = new ApplicationInfo();
        Uri position = Uri.parse("geo:0,0?q= 51.313115,9.446898(FKW)");
        // Registering a resolver for exactly this intent lets the same long press launch the map.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, position), maps);
        longPress(activity, 0);
        assertEquals(position, startedUri(activity));

        longPress(activity, 1);
        // The second row has no known position, which is reported by a toast instead.
        assertEquals("Keine Position bekannt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearIconEmptiesTheBox() throws InterruptedException {
        MainActivity activity = start();
        search(activity, "Fulda");
        // Index 2 of getCompoundDrawables is the right-hand drawable, present while the box holds
        // text.
        assertNotNull(activity.searchBox.getCompoundDrawables()[2]);
        int right = activity.searchBox.getRight();
        // A touch 40 pixels in from the right edge misses the clear icon; one 2 pixels in hits it.
        activity.searchBox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right - 40, 10, 0));
        assertEquals("Fulda", activity.searchBox.getText().toString());
        activity.searchBox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right - 2, 10, 0));
        assertEquals("", activity.searchBox.getText().toString());
        assertNull(activity.searchBox.getCompoundDrawables()[2]);
        // Emptying the box also reruns the search, returning to the empty favorites list.
        idleUntil(() -> activity.resultList.getAdapter().getCount() == 0);
    }

    @Test
    public void menuSwitchesTrackKmAndOpensTheWebVersion() throws InterruptedException {
        MainActivity activity = start();
        search(activity, "1733");
        // A PopupMenu's Menu gives onCreateOptionsMenu a menu to fill without any action bar.
        Menu menu = new PopupMenu(activity, activity.searchBox).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.load_track_km).isChecked());
        // Switching on stores the flag and reruns the search, which now also lists track-km
        // points: six rows instead of four, with the 120 km point second.
        activity.onOptionsItemSelected(menu.findItem(R.id.load_track_km));
        assertEquals("Streckenkilometer werden geladen", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("load_track_km", false));
        idleUntil(() -> activity.resultList.getAdapter().getCount() == 6);
        assertEquals("1733 km 120", ((Station) activity.resultList.getAdapter().getItem(1)).code);
        assertEquals("Streckenkilometer\n(Gleis 1733: 120,000)", text(row(activity, 1), R.id.lv_result_description).toString());

        menu = new PopupMenu(activity, activity.searchBox).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.load_track_km).isChecked());
        activity.onOptionsItemSelected(menu.findItem(R.id.load_track_km));
        assertEquals("Streckenkilometer werden nicht mehr geladen", ShadowToast.getTextOfLatestToast());
        // Switching off drops those points again, back to the four stations.
        idleUntil(() -> activity.resultList.getAdapter().getCount() == 4);

        // clickMenuItem routes through the activity's menu handling, and the web version opens as
        // a plain https URI.
        shadowOf(activity).clickMenuItem(R.id.open_webversion);
        assertEquals(Uri.parse("https://www.webversion.example/ril100"), startedUri(activity));
    }
}
