/*
 * Looks up railway operating points from a bundled semicolon-separated resource: text typed into a
 * search box is matched in a background task against lookup keys, and the list shows exact and
 * track matches first, then partial ones. LoadStationsTask reads the resource into one
 * key-to-station map, keyed by code, normalized name, short name, EVA number, location code and
 * track text, plus entries from a second resource when the "load_track_km" preference is set.
 * SearchTask walks that map on every text change. Both tasks share stationsLoaded as a flag: each
 * waits until it is true, sets it false while working and true again when done. An empty search
 * lists the favourites kept in the activity's preferences; tapping an entry opens a detail dialog
 * and a long press hands a geo URI to a map app.
 */
package net.britelix.ds100;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class MainActivity extends AppCompatActivity {

    /**
     * Activity-private preferences holding the "favorites" string set and the "load_track_km"
     * boolean.
     */
    SharedPreferences prefs;

    ProgressBar progressBar;
    EditText searchBox;
    ListView resultList;
    /**
     * Replaced by a new adapter after each finished search; the click handlers read the tapped
     * station from it.
     */
    ArrayAdapter<Station> resultAdapter;
    ToggleButton favoriteToggle;

    /**
     * Rebuilt by each SearchTask run on its background thread and returned as that run's result.
     */
    ArrayList<Station> searchResults;
    /**
     * Stations whose key contains the query but that are neither exact nor track matches; appended
     * after searchResults at the end of a run.
     */
    ArrayList<Station> partialMatches;
    /**
     * Insertion order decides the search's walk order and so the order of results. Each station is
     * stored under several keys, so it can be met more than once in one walk.
     */
    final LinkedHashMap<String, Station> stations = new LinkedHashMap<>();
    // Also serves as a lock: false while a task is working on the station map
    Boolean stationsLoaded;
    SearchTask searchTask;
    /**
     * Only the menu handler stores its task here; the task started in onCreate is not kept.
     */
    LoadStationsTask loadTask;
    /**
     * Set by a tap on a favourite so that the text change caused by copying its code into the box
     * does not start a search.
     */
    Boolean skipNextSearch;

    /**
     * Scales by densityDpi / DENSITY_DEFAULT (160). For example, 16 dp at 480 dpi gives 16 * 3 =
     * 48 px.
     */
    public static float dpToPx(float dp, Context context){
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Reads the text between the first "{" and the first "}" as "whole,part" with an optional
     * "+extra" on the second part. For "{12,345+67}": the parts are "12" and "345+67", the extra
     * gives 67 / 1000 = 0.067, "12.345" parses to 12.345, and the result is 12.412. Input without
     * both braces or without a comma between them throws.
     */
    public static float parseTrackKm(String track) {
        int posBracketOpen = track.indexOf("{");
        int posBracketClose = track.indexOf("}");
        String trackString = track.substring(posBracketOpen + 1, posBracketClose);
        String[] trackParts = trackString.split(",");
        String[] trackKmParts = trackParts[1].split("\\+");
        float fraction = 0;
        if (trackKmParts.length > 1) {
            fraction = Float.parseFloat(trackKmParts[1])/1000;
        }
        float trackKm = Float.parseFloat(trackParts[0] + "." + trackKmParts[0]);
        return trackKm + fraction;
    }

    /**
     * Annotates abbreviations in place rather than replacing them, so "Bf" becomes "Bf (Bahnhof)".
     */
    public static String expandAbbreviations(String input) {
        String[][] abbreviations = {
                { "Abzw", "Abzweigstelle"},
                { "Anst", "Anschlussstelle" },
                { "Awanst", "Ausweichanschlussstelle" },
                { "Bft", "Bahnhofsteil" },
                { "Bf", "Bahnhof" },
                { "Bk", "Blockstelle" },
                { "Bush", "Bushaltestelle" },
                { "Dkst", "Deckungsstelle" },
                { "Est", "Einsatzstelle für Zugpersonal" },
                { "Fwst", "Fernwirkstelle" },
                { "Gp", "Grenzpunkt" },
                { "Hp", "Haltepunkt" },
                { "LGr", "Landesgrenze" },
                { "LW", "Laufweg" },
                { "Museum", "Museumsbahnhof" },
                { "PDGr", "Produktionsdurchführungsgrenze" },
                { "RBGr", "Regionalbereichsgrenze" },
                { "Sbk", "Selbsttätige Blockstelle" },
                { "Schstr", "Schutzstrecke" },
                { "Slst", "Schiffslandestelle" },
                { "Sp", "Schaltposten" },
                { "Strw", "Streckenwechsel" },
                { "Tp", "Tarifpunkt" },
                { "Urw", "Umrichterwerk" },
                { "Uw", "Unterwerk" },
                { "Üst", "Überleitstelle" },
                { "Zes", "Zentralschaltstelle" },
        };
        // Splitting on single spaces and prefixing every word with a space leaves one leading
        // space, which trim removes at the end.
        String[] words = input.split(" ");
        String output = "";
        for(String word : words) {
            boolean replaced = false;
            // The first row whose abbreviation occurs anywhere in the word wins, so longer forms
            // must precede their prefixes: with "Bf" before "Bft", the word "Bft" would become "Bf
            // (Bahnhof)t". Only one abbreviation per word is annotated.
            for (String[] abbreviation : abbreviations) {
                if (word.contains(abbreviation[0])) {
                    String replacement = abbreviation[1];
                    // The "NE-" and "vp-" prefixes only extend the explanation text. For example,
                    // "NE-Bf" becomes "NE-Bf (Nichtbundeseigene Eisenbahn - Bahnhof)".
                    if(word.startsWith("NE-")) {
                        replacement = "Nichtbundeseigene Eisenbahn - " + replacement;
                    }
                    if(word.startsWith("vp-")) {
                        replacement = "verpachtet - " + replacement;
                    }
                    // String.replace annotates every occurrence of the abbreviation within that
                    // word.
                    output += " " + word.replace(abbreviation[0], abbreviation[0] + " (" + replacement + ")");
                    replaced = true;
                    break;
                }
            }
            if(!replaced) {
                output += " " + word;
            }
        }

        return output.trim();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag must be true before the load task starts, because the task waits while it is
        // false and unboxing a null Boolean would throw.
        this.prefs = getPreferences(Context.MODE_PRIVATE);
        this.stationsLoaded = true;

        // The task's onPostExecute, which uses searchBox, is posted to the main thread and so runs
        // only after onCreate has set the views below.
        new LoadStationsTask().execute();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.searchBox = findViewById(R.id.tb_suche);
        this.resultList = findViewById(R.id.lv_result);
        this.progressBar = findViewById(R.id.pb_progress);
        // The bar stays visible until loading finishes or a list has been laid out.
        if(this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
        // Must be set before the first text change, since afterTextChanged unboxes it.
        this.skipNextSearch = false;
        this.favoriteToggle = findViewById(R.id.bt_favorite);
        this.favoriteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String search = searchBox.getText().toString();
                if(!search.equals("")) {
                    Set<String> favorites = prefs.getStringSet("favorites", new HashSet<String>());
                    // setChecked in afterTextChanged also fires this listener; the isPressed check
                    // limits changes to the stored favourites to real taps on the toggle.
                    if(buttonView.isPressed()) {
                        // The set returned by getStringSet is copied before editing, as
                        // SharedPreferences requires.
                        Set<String> favoritesNew = new HashSet<>(favorites);

                        // When the typed text is any lookup key, such as a station name, the
                        // favourite is stored under that station's code; other text is stored as
                        // typed.
                        if(stations.containsKey(search.toUpperCase())) {
                            search = stations.get(search.toUpperCase()).code;
                        }

                        String feedback = "\"" + search + "\" ";
                        if (isChecked) {
                            // Marking the map's station keeps it in line with how the favourites
                            // list built by SearchTask tags stations found in the map.
                            if(stations.containsKey(search)) {
                                stations.get(search).source = "ds100";
                            }
                            favoritesNew.add(search);
                            feedback += getResources().getString(R.string.favorite_added);
                        } else {
                            if(stations.containsKey(search)) {
                                stations.get(search).source = "";
                            }
                            // Each stored favourite, with a trailing "|" removed, is compared
                            // case-insensitively with the text and with its station's code; a
                            // match replaces search, so the removal uses the stored spelling
                            // rather than the typed one.
                            for(String favorite : favorites) {
                                favorite = favorite.replaceAll("\\|$", "");
                                if(favorite.equalsIgnoreCase(search) || (stations.containsKey(search) && favorite.equalsIgnoreCase(stations.get(search).code))) {
                                    search = favorite;
                                }
                            }
                            favoritesNew.remove(search);
                            feedback += getResources().getString(R.string.favorite_removed);
                        }
                        // The new set replaces the old one under the same key.
                        prefs.edit().putStringSet("favorites", favoritesNew).apply();

                        Toast.makeText(MainActivity.this, feedback, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Hides the progress bar once the list has been laid out, but only while no task is
        // working on the station map.
        this.resultList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                if(stationsLoaded) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
        this.resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    Station s = resultAdapter.getItem(position);
                    if (s != null) {
                        // An empty box means the list holds favourites. Tapping one copies its
                        // code into the box. For a favourite found in the map, the search that
                        // setText would trigger is skipped and the dialog opens at once; for a
                        // free-text favourite the method returns and the triggered search runs
                        // instead.
                        if(searchBox.getText().toString().equals("")) {
                            if(s.source.equalsIgnoreCase("ds100")) {
                                skipNextSearch = true;
                            }
                            searchBox.setText(s.code);
                            searchBox.setSelection(s.code.length());
                            if(!s.source.equalsIgnoreCase("ds100")) {
                                return;
                            }
                        }

                        LayoutInflater inflater = getLayoutInflater();
                        View titleView = inflater.inflate(R.layout.detaildialog_title, resultList, false);
                        View detailsView = inflater.inflate(R.layout.detaildialog, resultList, false);

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_DayNight_Dialog);
                        dialogBuilder.setView(detailsView);
                        dialogBuilder.setCustomTitle(titleView);

                        // Only night mode gets the dark dialog background; other modes keep the
                        // layout's own background.
                        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                        switch (nightModeFlags) {
                            case Configuration.UI_MODE_NIGHT_YES:
                                detailsView.setBackgroundColor(getResources().getColor(R.color.colorDarkGray));
                                break;
                            case Configuration.UI_MODE_NIGHT_NO:
                                break;
                        }

                        TextView tvTitle = titleView.findViewById(R.id.adt_title);
                        tvTitle.setText(s.code);

                        TextView tvTypeHeader = detailsView.findViewById(R.id.tv_typeheader);
                        TextView tvType = detailsView.findViewById(R.id.tv_type);
                        TextView tvDescriptionHeader = detailsView.findViewById(R.id.tv_descriptionheader);
                        TextView tvDescription = detailsView.findViewById(R.id.tv_description);
                        TextView tvShortDescriptionHeader = detailsView.findViewById(R.id.tv_shortdescriptionheader);
                        TextView tvShortDescription = detailsView.findViewById(R.id.tv_shortdescription);
                        TextView tvEvaHeader = detailsView.findViewById(R.id.tv_evaheader);
                        TextView tvEva = detailsView.findViewById(R.id.tv_eva);
                        TextView tvLocationcodeHeader = detailsView.findViewById(R.id.tv_locationcodeheader);
                        TextView tvLocationcode = detailsView.findViewById(R.id.tv_locationcode);
                        TextView tvIfoptHeader = detailsView.findViewById(R.id.tv_ifoptheader);
                        TextView tvIfopt = detailsView.findViewById(R.id.tv_ifopt);
                        TextView tvAddressHeader = detailsView.findViewById(R.id.tv_addressheader);
                        ImageView ivAddressHeader = detailsView.findViewById(R.id.iv_addressheader);
                        TextView tvAddress = detailsView.findViewById(R.id.tv_address);
                        TextView tvTrackHeader = detailsView.findViewById(R.id.tv_trackheader);
                        ImageView ivTrackHeader = detailsView.findViewById(R.id.iv_trackheader);
                        TextView tvTrack = detailsView.findViewById(R.id.tv_track);
                        TextView tvGeoHeader = detailsView.findViewById(R.id.tv_geoheader);
                        ImageView ivGeoHeader = detailsView.findViewById(R.id.iv_geoheader);
                        TextView tvGeo = detailsView.findViewById(R.id.tv_geo);

                        // For each empty or missing field, the header and value views are removed
                        // from their parent so no blank rows remain. The views come from a freshly
                        // inflated layout, so this affects only this dialog.
                        if(s.type == null || s.type.equals("")) {
                            ((ViewGroup)tvTypeHeader.getParent()).removeView(tvTypeHeader);
                            ((ViewGroup)tvType.getParent()).removeView(tvType);
                        }
                        else {
                            tvType.setText(expandAbbreviations(s.type));
                        }

                        if(s.name == null || s.name.equals("")) {
                            ((ViewGroup)tvDescriptionHeader.getParent()).removeView(tvDescriptionHeader);
                            ((ViewGroup)tvDescription.getParent()).removeView(tvDescription);
                        }
                        else {
                            tvDescription.setText(s.name);
                        }

                        if(s.shortName == null || s.shortName.equals("")) {
                            ((ViewGroup)tvShortDescriptionHeader.getParent()).removeView(tvShortDescriptionHeader);
                            ((ViewGroup)tvShortDescription.getParent()).removeView(tvShortDescription);
                        }
                        else {
                            tvShortDescription.setText(s.shortName);
                        }

                        if(s.eva == null || s.eva.equals("")) {
                            ((ViewGroup)tvEvaHeader.getParent()).removeView(tvEvaHeader);
                            ((ViewGroup)tvEva.getParent()).removeView(tvEva);
                        }
                        else {
                            tvEva.setText(s.eva);
                        }

                        if(s.locationCode == null || s.locationCode.equals("")) {
                            ((ViewGroup)tvLocationcodeHeader.getParent()).removeView(tvLocationcodeHeader);
                            ((ViewGroup)tvLocationcode.getParent()).removeView(tvLocationcode);
                        }
                        else {
                            tvLocationcode.setText(s.locationCode);
                        }

                        if(s.ifopt == null || s.ifopt.equals("")) {
                            ((ViewGroup)tvIfoptHeader.getParent()).removeView(tvIfoptHeader);
                            ((ViewGroup)tvIfopt.getParent()).removeView(tvIfopt);
                        }
                        else {
                            tvIfopt.setText(s.ifopt);
                        }

                        if(s.address == null || s.address.equals("")) {
                            ((ViewGroup)tvAddressHeader.getParent()).removeView(tvAddressHeader);
                            ((ViewGroup)ivAddressHeader.getParent()).removeView(ivAddressHeader);
                            ((ViewGroup)tvAddress.getParent()).removeView(tvAddress);
                        }
                        else {
                            // Address parts separated by commas are shown one per line.
                            tvAddress.setText(s.address.replace(",", "\n"));
                        }

                        if(s.track == null || s.track.equals("")) {
                            ((ViewGroup)tvTrackHeader.getParent()).removeView(tvTrackHeader);
                            ((ViewGroup)ivTrackHeader.getParent()).removeView(ivTrackHeader);
                            ((ViewGroup)tvTrack.getParent()).removeView(tvTrack);
                        }
                        else {
                            // Removes each "[...]" part and turns braces into a separator. For
                            // example, "1234[A]{12,345}" is shown as "1234: 12,345".
                            String trackCleared = s.track;
                            while(trackCleared.contains("[")) {
                                int bracketOpen = trackCleared.indexOf("[");
                                int bracketClose = trackCleared.indexOf("]") + 1;
                                trackCleared = trackCleared.substring(0,bracketOpen) + trackCleared.substring(bracketClose);
                            }
                            tvTrack.setText(trackCleared.replace("{", ": ").replace("}", ""));
                        }

                        if(s.geo == null || s.geo.equals("")) {
                            ((ViewGroup)tvGeoHeader.getParent()).removeView(tvGeoHeader);
                            ((ViewGroup)ivGeoHeader.getParent()).removeView(ivGeoHeader);
                            ((ViewGroup)tvGeo.getParent()).removeView(tvGeo);
                        }
                        else {
                            // Only spacing changes; for example, "1.5,2.5" is shown as "1.5, 2.5".
                            tvGeo.setText(s.geo.replace(",", ", "));
                        }

                        dialogBuilder.setPositiveButton(Html.fromHtml("<big>" + getResources().getString(R.string.close) + "</big>"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        // The map button is offered whenever either coordinates or an address
                        // exist; the click handler prefers the coordinates.
                        boolean mapButton = false;
                        if(s.geo != null && !s.geo.equals("")) {
                            mapButton = true;
                        }
                        else {
                            if(s.address != null && !s.address.equals("")) {
                                mapButton = true;
                            }
                        }

                        if(mapButton)
                        {
                            dialogBuilder.setNeutralButton(Html.fromHtml("<big>" + getResources().getString(R.string.map) + "</big>"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String uriString = "";
                                    if(s.geo != null && !s.geo.equals("")) {
                                        // The geo URI with a query carries the coordinates, with
                                        // the station code in parentheses as the label.
                                        uriString = "geo:0,0?q= " + s.geo + "(" + s.code + ")";
                                    }
                                    else {
                                        if(s.address != null && !s.address.equals("")) {
                                            uriString = "geo:0,0?q=" + s.address;
                                        }
                                    }

                                    if(!uriString.equals("")) {
                                        Uri mapUri = Uri.parse(uriString);
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                                        startActivity(mapIntent);
                                    }
                                }
                            });
                        }

                        dialogBuilder.show();
                    }
                }
                catch(Exception ex) {
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        this.resultList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position refers to the shown adapter. searchResults may already hold a newer
                // search's list.
                Station s = resultAdapter.getItem(position);
                String searchNavigation = "";
                if (s != null) {
                    if(s.geo != null && !s.geo.equals("")) {
                        searchNavigation = "geo:0,0?q= " + s.geo + "(" + s.code + ")";
                    }
                    else {
                        if(s.address != null && !s.address.equals("")) {
                            searchNavigation = "geo:0,0?q=" + s.address + "(" + s.code + ")";
                        }
                    }
                }

                // A station without coordinates or address gets a toast instead. With
                // resolveActivity, the intent is started only when some installed app can handle
                // the geo URI; otherwise the long press does nothing visible.
                if(!searchNavigation.equals("")) {
                    Uri navigationIntentUri = Uri.parse(searchNavigation);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, navigationIntentUri);
                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(mapIntent);
                    }
                }
                else {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.nogeo), Toast.LENGTH_SHORT).show();
                }
                // Returning true consumes the long press, so the item click handler does not also
                // run.
                return true;
            }
        });

        this.searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                MainActivity.this.progressBar.setVisibility(View.VISIBLE);
                // Uppercased because the map's keys are stored in upper case.
                String searchString = MainActivity.this.searchBox.getText().toString().toUpperCase();
                // A cancelled task stops its walk over the map at the next isCancelled check and
                // does not run onPostExecute, so an older query cannot replace the newer list.
                if(searchTask != null) {
                    searchTask.cancel(true);
                }

                boolean favorize = false;
                if(!searchString.equals("")) {
                    searchBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.clear, 0);
                    // The listener is installed again on each non-empty change; returning false
                    // leaves the touch to the normal editing behaviour.
                    searchBox.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // A touch on the clear icon at the right edge empties the search box
                            if(event.getRawX() >= (searchBox.getRight() - dpToPx(16, getApplicationContext()))) {
                                searchBox.setText("");
                            }
                            return false;
                        }
                    });
                    favoriteToggle.setVisibility(View.VISIBLE);
                    Set<String> favorites = prefs.getStringSet("favorites", new HashSet<String>());
                    // The toggle shows as checked when any stored favourite, with a trailing "|"
                    // removed, equals the text or the code of the station under that key, ignoring
                    // case.
                    for(String favorite : favorites) {
                        favorite = favorite.replaceAll("\\|$", "");
                        if(favorite.equalsIgnoreCase(searchString) || (stations.containsKey(searchString) && favorite.equalsIgnoreCase(stations.get(searchString).code))) {
                            favorize = true;
                            break;
                        }
                    }
                }
                else {
                    searchBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    favoriteToggle.setVisibility(View.INVISIBLE);
                }

                // This call also fires the toggle's listener, which changes nothing because the
                // button is not pressed.
                favoriteToggle.setChecked(favorize);

                // The skip flag is consumed by exactly one text change and then cleared.
                if(!skipNextSearch) {
                    searchTask = new SearchTask();
                    searchTask.execute(searchString);
                }
                else {
                    skipNextSearch = false;
                    MainActivity.this.progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Builds the shared station map off the main thread; onCreate and the track-km menu item each
     * start one.
     */
    private class LoadStationsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Polls every 250 ms until no other task is working on the map.
            while(!stationsLoaded) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    Thread.currentThread().interrupt();
                }
            }
            // Clearing and refilling happen while the flag is false, so a search waits instead of
            // walking a half-built map.
            stationsLoaded = false;
            stations.clear();
            // One case-insensitive sorted map per key kind keeps each group in alphabetical order;
            // keys differing only in case collapse to the last station put.
            TreeMap<String, Station> codes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            TreeMap<String, Station> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            TreeMap<String, Station> shortNames = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            TreeMap<String, Station> evas = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            TreeMap<String, Station> locationCodes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            TreeMap<String, Station> tracks = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            TreeMap<String, Station> trackKms = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            // Line layout: 0 code, 1 name, 2 short name, 3 EVA number, 4 type, 5 location code, 6
            // IFOPT, 7 address, 8 coordinates, 9 track. Each line needs at least two fields.
            // String.split drops trailing empty fields, which is why each later field is checked
            // against the array length.
            BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.stationen)));
            String line;
            try {
                while((line = reader.readLine()) != null) {
                    String[] stationFields = line.split(";");
                    Station station = new Station();
                    station.code = stationFields[0];
                    // In name, type and track, "|" separates several values and becomes a line
                    // break, so one key can hold several names.
                    station.name = stationFields[1].replace("|", "\n");
                    if(stationFields.length > 2 && !stationFields[2].equals("")) {
                        station.shortName = stationFields[2];
                    }
                    if(stationFields.length > 3 && !stationFields[3].equals("")) {
                        station.eva = stationFields[3];
                    }
                    if(stationFields.length > 4 && !stationFields[4].equals("")) {
                        station.type = stationFields[4].replace("|", "\n");
                    }
                    if(stationFields.length > 5 && !stationFields[5].equals("")) {
                        station.locationCode = stationFields[5];
                    }
                    if(stationFields.length > 6 && !stationFields[6].equals("")) {
                        station.ifopt = stationFields[6];
                    }
                    if(stationFields.length > 7 && !stationFields[7].equals("")) {
                        station.address = stationFields[7];
                    }
                    if(stationFields.length > 8 && !stationFields[8].equals("")) {
                        station.geo = stationFields[8];
                    }
                    if(stationFields.length > 9 && !stationFields[9].equals("")) {
                        station.track = stationFields[9].replace("|", "\n");
                    }
                    // Name keys turn hyphens into spaces and drop each "[...]" part together with
                    // the character before "[". For example, "Musterstadt-Nord [Gl 1]" becomes
                    // "MUSTERSTADT NORD". An unclosed "[" runs to the end. This matches how queries
                    // are normalized in SearchTask.
                    String stationNameToSort = station.name;
                    stationNameToSort = stationNameToSort.replace("-", " ");
                    while(stationNameToSort.contains("[")) {
                        int bracketOpen = stationNameToSort.indexOf("[") - 1;
                        int bracketClose = stationNameToSort.indexOf("]", bracketOpen) + 1;
                        if(bracketClose == 0) {
                            bracketClose = stationNameToSort.length();
                        }
                        stationNameToSort = stationNameToSort.substring(0,bracketOpen) + stationNameToSort.substring(bracketClose);
                    }
                    // Because a name key can contain line breaks, SearchTask splits keys on "\n"
                    // when testing for exact matches.
                    names.put(stationNameToSort.toUpperCase(), station);
                    // A short name already contained in the full name is not added, since a query
                    // matching it would already find the name key by substring.
                    if(station.shortName != null && station.shortName != "" && !station.name.contains(station.shortName)) {
                        shortNames.put(station.shortName.replace("-", " ").toUpperCase(), station);
                    }
                    if(station.code != null && !station.code.equals("")) {
                        codes.put(station.code.toUpperCase(), station);
                    }
                    if(station.eva != null && !station.eva.equals("")) {
                        evas.put(station.eva.toUpperCase(), station);
                    }
                    if(station.locationCode != null && !station.locationCode.equals("")) {
                        locationCodes.put(station.locationCode.toUpperCase(), station);
                    }
                    // Track keys drop the "[...]" parts. For example, "1234[A]{12,345}" is keyed
                    // as "1234{12,345}", while the station keeps the raw text for the track test
                    // in SearchTask.
                    if(station.track != null && !station.track.equals("")) {
                        String stationTrack = station.track;
                        while(stationTrack.contains("[")) {
                            int bracketOpen = stationTrack.indexOf("[");
                            int bracketClose = stationTrack.indexOf("]") + 1;
                            stationTrack = stationTrack.substring(0,bracketOpen) + stationTrack.substring(bracketClose);
                        }
                        tracks.put(stationTrack, station);
                    }
                }

                // Track-kilometre lines have three fields: 0 code, 1 track and 2 coordinates.
                // These entries get a fixed name from the string resources and are keyed by their
                // code.
                if(prefs.getBoolean("load_track_km", false)) {
                    reader.close();
                    reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.gleiskm)));
                    while ((line = reader.readLine()) != null) {
                        String[] stationFields = line.split(";");
                        Station station = new Station();
                        station.code = stationFields[0];
                        station.name = getResources().getString(R.string.track_km);
                        station.track = stationFields[1];
                        station.geo = stationFields[2];
                        trackKms.put(station.code, station);
                    }
                }
                reader.close();
            }
            catch(IOException ex) {
                Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
            // The order of these calls sets the order of the map's walk and thus of results:
            // codes, names, short names, EVA numbers, location codes, tracks, then track
            // kilometres. A key already present keeps its first position but takes the later
            // group's station.
            stations.putAll(codes);
            stations.putAll(names);
            stations.putAll(shortNames);
            stations.putAll(evas);
            stations.putAll(locationCodes);
            stations.putAll(tracks);
            stations.putAll(trackKms);
            // Releases the map for waiting searches.
            stationsLoaded = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            MainActivity.this.searchBox.requestFocus();
            String searchString = searchBox.getText().toString();
            // Setting an empty box to "" still fires afterTextChanged, which runs an empty search
            // and so shows the favourites once loading is done.
            if(searchString.isEmpty()) {
                searchBox.setText("");
            }
            MainActivity.this.progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private class SearchTask extends AsyncTask<String, Void, ArrayList<Station>> {

        @Override
        protected ArrayList<Station> doInBackground(String... searchStrings) {
            // Waits for the map like the load task, then holds it for the whole search.
            while(!stationsLoaded) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                    Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    Thread.currentThread().interrupt();
                }
            }
            stationsLoaded = false;
            // The query is normalized like the name keys: hyphens become spaces, outer whitespace
            // is trimmed, and letters are uppercased.
            String searchString = searchStrings[0].replace("-", " ").trim().toUpperCase();
            if(!searchString.equals("")) {
                boolean trackSearchPotential = false;
                // A four-digit query may be a line number. A station whose raw track text contains
                // it directly followed by "[" counts as a track match; for example, "1234" matches
                // "1234[A]{12,345}".
                if(searchString.length() == 4 && TextUtils.isDigitsOnly(searchString)) {
                    trackSearchPotential = true;
                }

                searchResults = new ArrayList<>();
                partialMatches = new ArrayList<>();

                Iterator<Map.Entry<String, Station>> it = stations.entrySet().iterator();
                while (!isCancelled() && it.hasNext()) {
                    Map.Entry<String, Station> pair = it.next();
                    String currentString = pair.getKey();
                    Station currentStation = pair.getValue();

                    // Flags are reset only while the station is not yet a result of this run,
                    // since an earlier key of the same station may already have matched.
                    if (!searchResults.contains(currentStation)) {
                        currentStation.exactMatch = false;
                        currentStation.trackMatch = false;
                    }
                    if (currentString.contains(searchString)) {
                        if (trackSearchPotential && currentStation.track != null && currentStation.track.contains(searchString + "[")) {
                            currentStation.trackMatch = true;
                            searchResults.add(currentStation);
                        }
                        else {
                            // A station is an exact match when any line of the key equals the
                            // query, ignoring case.
                            String currentStationStrings[] = currentString.split("\n");
                            for (String currentStationString : currentStationStrings) {
                                if (currentStationString.equalsIgnoreCase(searchString)) {
                                    currentStation.exactMatch = true;
                                    searchResults.add(currentStation);
                                }
                            }
                        }

                        // Each station enters the partial list at most once, however many of its
                        // keys contain the query.
                        if (!currentStation.exactMatch && !currentStation.trackMatch) {
                            if (!partialMatches.contains(currentStation)) {
                                partialMatches.add(currentStation);
                            }
                        }
                    }
                }

                // Track matches are ordered by kilometre on the searched line.
                if(trackSearchPotential) {
                    Collections.sort(searchResults, new Comparator<Station>() {
                        // Sort by the track kilometre of each station's entry for the searched line
                        @Override
                        public int compare(Station s1, Station s2) {
                            // The first track line of each station that starts with the line
                            // number is parsed with parseTrackKm. For example, "1234{12,345}"
                            // against "1234{3,5}" compares 12.345 with 3.5, so the second station
                            // comes first. The comparator returns 0 when either station has no
                            // such line.
                            String[] tracks1 = s1.track.split("\n");
                            String[] tracks2 = s2.track.split("\n");
                            for(String track1 : tracks1) {
                                if(track1.length() >= 4 && track1.substring(0, 4).equals(searchString)) {
                                    for (String track2 : tracks2) {
                                        if (track2.length() >= 4 && track2.substring(0, 4).equals(searchString)) {
                                            return Float.compare(parseTrackKm(track1), parseTrackKm(track2));
                                        }
                                    }
                                }
                            }
                            return 0;
                        }
                    });
                }

                // Partial matches follow the exact and track matches, in the order of the map's
                // walk.
                searchResults.addAll(partialMatches);
                // A placeholder entry with code "?" and the no-match text keeps the list from
                // being empty.
                if(searchResults.size() == 0) {
                    Station station = new Station();
                    station.code = "?";
                    station.name = getResources().getString(R.string.nomatch);
                    searchResults.add(station);
                }
            }
            else {
                // An empty query lists the favourites sorted without regard to case. Those found
                // as map keys show the full station tagged "ds100"; others become bare entries
                // tagged "free" with the text as their code.
                searchResults = new ArrayList<>();
                TreeSet<String> favorites = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
                favorites.addAll(prefs.getStringSet("favorites", new TreeSet<String>()));
                for (String favorite : favorites) {
                    if(stations.containsKey(favorite)) {
                        Station station = stations.get(favorite);
                        station.source = "ds100";
                        station.exactMatch = false;
                        station.trackMatch = false;
                        searchResults.add(station);
                    }
                    else {
                        Station station = new Station();
                        station.code = favorite;
                        station.source = "free";
                        station.name = "";
                        searchResults.add(station);
                    }
                }
            }
            // Releases the map for the next task.
            stationsLoaded = true;
            return searchResults;
        }

        @Override
        protected void onPostExecute(ArrayList<Station> stations) {
            // A new adapter is built for every result, together with the box's current text.
            MainActivity.this.resultAdapter = new ResultListAdapter(MainActivity.this, stations, MainActivity.this.searchBox.getText().toString());
            MainActivity.this.resultList.setAdapter(resultAdapter);
            MainActivity.this.resultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem miLoadTrackKm = menu.findItem(R.id.load_track_km);
        // The checkbox mirrors the stored preference each time the menu is built.
        miLoadTrackKm.setChecked(prefs.getBoolean("load_track_km", false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        String toastMessage = "";
        switch (item.getItemId()) {
            // The preference is flipped and the item's check state is set by hand, then the map is
            // rebuilt with a new LoadStationsTask. Cancelling the previous one means its
            // onPostExecute is not run.
            case R.id.load_track_km :
                if(item.isChecked()) {
                    prefs.edit().putBoolean("load_track_km", false).apply();
                    item.setChecked(false);
                    toastMessage = getResources().getString(R.string.load_track_km_off);
                } else {
                    prefs.edit().putBoolean("load_track_km", true).apply();
                    item.setChecked(true);
                    toastMessage = getResources().getString(R.string.load_track_km_on);
                }
                Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                if(this.loadTask != null) {
                    this.loadTask.cancel(true);
                }
                this.loadTask = new LoadStationsTask();
                this.loadTask.execute();
                String search = this.searchBox.getText().toString();
                // A four-digit line number in the box is cleared and restored so the search runs
                // again and track-kilometre entries show up or disappear in the results; the
                // cursor goes back to the end of the text.
                if(search.length() == 4 && TextUtils.isDigitsOnly(search)) {
                    this.searchBox.setText("");
                    this.searchBox.setText(search);
                    this.searchBox.setSelection(search.length());
                }
                handled = true;
                break;
            case R.id.open_webversion :
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.webversion.example/ril100"));
                startActivity(browserIntent);
                handled = false;
                break;
            default :
                handled = false;
                break;
        }
        return handled;
    }
}
