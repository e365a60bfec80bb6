/*
 * Fills each row of a station result list: it strips bracketed parts from the code and name, adds
 * the detail and any matching track lines, wraps every occurrence of the search query in a colored
 * font tag, and shows or hides icons for source, address, track and geo data. The constructor
 * normalizes the query once, and highlightQuery reuses it for every row. The highlight color and
 * the track tint are the light primary color, or the bright one in night mode.
 */
package net.britelix.ds100;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

class ResultListAdapter extends ArrayAdapter<Station> {
    /**
     * This is the same list handed to the superclass, so getView reads the rows the ArrayAdapter
     * holds.
     */
    private final ArrayList<Station> items;
    private final String query;
    private int trackTint;

    /**
     * Runs after the superclass constructor, so getContext() works here. It also sets trackTint.
     * The mask drops alpha so the format gives six hex digits, e.g. 0xFF123456 becomes "#123456".
     */
    private String highlightHex = String.format("#%06X", 0xFFFFFF & (trackTint = ContextCompat.getColor(getContext(), R.color.colorPrimaryLight)));

    /**
     * Caches a row's child views. bind stores the holder as the view's tag, so a recycled row
     * skips the findViewById lookups.
     */
    private class ViewHolder {
        TextView nameText;
        TextView descriptionText;
        ImageView favoriteIcon;
        TextView typeText;
        ImageView addressIcon;
        ImageView trackIcon;
        ImageView geoIcon;

        void bind(View view) {
            nameText = view.findViewById(R.id.lv_result_ds100);
            descriptionText = view.findViewById(R.id.lv_result_description);
            favoriteIcon = view.findViewById(R.id.iv_favorite);
            typeText = view.findViewById(R.id.lv_result_type);
            addressIcon = view.findViewById(R.id.iv_result_address);
            trackIcon = view.findViewById(R.id.iv_result_track);
            geoIcon = view.findViewById(R.id.iv_result_geo);
            view.setTag(this);
        }
    }

    ResultListAdapter(Activity activity, ArrayList<Station> entries, String query) {
        super(activity, R.layout.listview_item, entries);
        items = entries;
        // Normalized the same way highlightQuery normalizes the text, so the query can match the
        // normalized copy.
        this.query = query.replace("-", " ").trim().toLowerCase();

        // In night mode both the tint and the highlight color switch to the bright primary color,
        // replacing the values set by the field initializer.
        int currentNightMode = getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            highlightHex = String.format("#%06X", 0xFFFFFF & (trackTint = ContextCompat.getColor(getContext(), R.color.colorPrimaryBright)));
        }
    }

    // Marks each match with '$' in a normalized copy, then wraps the same range of the original in a colored font tag.
    // A '$' of the text itself becomes '\0' in the copy, so only the marks remain.
    private String highlightQuery(String s, String query) {
        String result = s;
        String lowerS = s.replace("-", " ").replace("$", "\0").toLowerCase();
        lowerS = lowerS.replace(query.toLowerCase(), "$" + query);
        // After each pass, lowerS without its remaining '$' marks is as long as result, because
        // both get identical tags. That keeps from and to valid for both strings. E.g. with s
        // "Berlin-Hbf" and query "hbf", lowerS is "berlin $hbf", from is 7 and to is 10, so "Hbf"
        // in the original gets wrapped.
        while (lowerS.contains("$")) {
            int from = lowerS.indexOf("$");
            int to = from + query.length();
            if (from != -1 && to != -1) {
                // In lowerS the match sits one past its mark, hence the +1 offsets. The mark is
                // dropped, so each pass removes one '$' and the loop ends.
                lowerS = lowerS.substring(0, from) + "<font color='" + highlightHex + "'>" + lowerS.substring(from + 1, to + 1) + "</font>" + lowerS.substring(to + 1);
                result = result.substring(0, from) + "<font color='" + highlightHex + "'>" + result.substring(from, to) + "</font>" + result.substring(to);
            }
        }
        return result;
    }

    @SuppressLint("InflateParams")
    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        // A recycled row already carries its holder as its tag. Every field below is set in both
        // branches, so no state from an earlier row survives.
        if (convertView == null) {
            view = View.inflate(getContext(), R.layout.listview_item, null);
            viewHolder = new ViewHolder();
            viewHolder.bind(view);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Station entry = items.get(position);
        String code = entry.code;
        int startIndex;
        int endIndex;
        // Removes every "[...]" segment from the code, e.g. "Abc [x] Def" becomes "Abc  Def". An
        // unclosed '[' runs to the end.
        while (code.contains("[")) {
            startIndex = code.indexOf("[");
            endIndex = code.indexOf("]", startIndex) + 1;
            if (endIndex == 0) {
                endIndex = code.length();
            }
            code = code.substring(0, startIndex) + code.substring(endIndex);
        }
        // A non-empty detail is shown in parentheses after the cleaned code.
        if (entry.detail != null && !entry.detail.equals("")) {
            code += " (" + entry.detail + ")";
        }

        String s = highlightQuery(code, query);
        // Exact matches get larger text, pushed down by a leading line break.
        if (entry.exactMatch != null && entry.exactMatch) {
            s = "<br/><big>" + s + "</big>";
        }
        // HTML rendering collapses plain newlines, so they become <br/> tags first.
        viewHolder.nameText.setText(Html.fromHtml(s.replace("\n", "<br/>")));

        String description = entry.name;

        // Only track lines that contain the lowercased query are added, and the check is
        // case-sensitive against the raw line. '[' gets a space in front so the loop below removes
        // both, and the braces become ": " and ")". For example, "3[a]{X}" ends up as "(Gleis 3:
        // X)".
        if (entry.trackMatch != null && entry.trackMatch) {
            for (String trackLine : entry.track.split("\n")) {
                if (trackLine.contains(query)) {
                    description += "\n(Gleis " + trackLine.replace("[", " [").replace("{", ": ").replace("}", ")");
                }
            }
        }

        while (description.contains("[")) {
            // The -1 also drops the character before '[', normally a space. An unclosed '[' runs
            // to the end.
            startIndex = description.indexOf("[")-1;
            endIndex = description.indexOf("]", startIndex) + 1;
            if (endIndex == 0) {
                endIndex = description.length();
            }
            description = description.substring(0, startIndex) + description.substring(endIndex);
        }
        s = highlightQuery(description, query).replace("\n", "<br/>");

        if (entry.exactMatch != null && entry.exactMatch) {
            s = "<big>" + s + "</big><br/>";
        }
        viewHolder.descriptionText.setText(Html.fromHtml(s));
        // A non-empty source shows the favorite icon without any tint.
        if (entry.source != null && !entry.source.equals("")) {
            viewHolder.favoriteIcon.setVisibility(View.VISIBLE);
            viewHolder.favoriteIcon.clearColorFilter();
        } else {
            viewHolder.favoriteIcon.setVisibility(View.INVISIBLE);
        }

        if (entry.type != null && !entry.type.equals("")) {
            String type = entry.type;
            // Cuts off '[' and the one character before it, e.g. "Bf [x]" becomes "Bf".
            if (type.contains("[")) {
                type = type.substring(0, type.indexOf('[')-1);
            }
            viewHolder.typeText.setText(type);
        } else {
            viewHolder.typeText.setText("");
        }
        // INVISIBLE rather than GONE keeps the icon's space in the row layout.
        if (entry.address != null && !entry.address.equals("")) {
            viewHolder.addressIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.addressIcon.setVisibility(View.INVISIBLE);
        }
        if (entry.track != null && !entry.track.equals("")) {
            viewHolder.trackIcon.setVisibility(View.VISIBLE);
            // The track icon is tinted only when the query matched a track line.
            if (entry.trackMatch != null && entry.trackMatch) {
                viewHolder.trackIcon.setColorFilter(trackTint);
            } else {
                viewHolder.trackIcon.clearColorFilter();
            }
        } else {
            viewHolder.trackIcon.setVisibility(View.INVISIBLE);
        }
        if (entry.geo != null && !entry.geo.equals("")) {
            viewHolder.geoIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.geoIcon.setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
