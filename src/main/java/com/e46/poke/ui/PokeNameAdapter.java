/*
 * Autocomplete adapter over a fixed array of names. Its Filter collects the names that start with
 * the typed text, ignoring case, and publishResults swaps that list into filteredItems and
 * notifies observers. getCount, getItem and getView read only filteredItems. Each row shows the
 * name and its drawable and is made at least half the display width wide.
 */
package com.e46.poke.ui;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.e46.poke.Pokedex;
import com.e46.poke.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PokeNameAdapter extends ArrayAdapter<String> {
    private String[] items;
    private List<Integer> suggestedIndices;
    private List<String> filteredItems;

    int layoutResourceId;

    public PokeNameAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
        items = objects;
        suggestedIndices = new ArrayList<Integer>();
        // Before any filtering every name is listed in array order; Arrays.asList is a fixed-size
        // view backed by the same array.
        filteredItems = Arrays.asList(items);
        layoutResourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutResourceId, null);
        }

        TextView nameView =(TextView)v.findViewById(R.id.pokeName);
        nameView.setText(filteredItems.get(position));

        ImageView imageView =(ImageView)v.findViewById(R.id.pokeImageView);
        // getIdentifier returns 0 when no drawable matches the resource name.
        String resName = Pokedex.sharedInstance.getResourceName(filteredItems.get(position));
        int resourceId = getContext().getResources().getIdentifier(resName, "drawable", "com.e46.poke");
        imageView.setImageResource(resourceId);

        // Measure the screen space for the dropdown list
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // The display is queried each time a row is bound; for example, a 1080-pixel-wide display
        // gives a minimum row width of 540 pixels.
        v.setMinimumWidth(width / 2);

        return v;
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public String getItem(int position) {
        return filteredItems.get(position);
    }

    /**
     * Android's Filter runs performFiltering off the UI thread and publishResults on it, so only
     * publishResults replaces filteredItems.
     */
    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // A null constraint restores the full list. Matching is by prefix, not substring: "ab"
            // matches "Abc" and "ABD" but not "Cab".
            if (constraint != null) {
                // Collect suggestion
                ArrayList<String> suggestedNames = new ArrayList<String>();
                for (int i=0; i < items.length; i++) {
                    // Lower-casing both sides makes the test case-insensitive; an empty constraint
                    // matches every name, since every string starts with "".
                    if (items[i].toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        suggestedNames.add(items[i]);
                    }
                }
                results.values = suggestedNames;
                results.count = suggestedNames.size();
            } else {
                results.values = Arrays.asList(items);
                results.count = items.length;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Both branches of performFiltering store a List of String in values, which is what
            // makes this unchecked cast hold.
            filteredItems = (List<String>) results.values;
            notifyDataSetChanged();
        }
    };

    @Override
    public Filter getFilter() {
        // The same Filter instance is returned each time, so all filtering goes through one
        // publishResults that updates this adapter.
        return filter;
    }
}
