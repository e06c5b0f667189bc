/*
 * Lists each distinct opponent name once, with the lowest and highest CP seen for that name. The
 * constructor runs the monster list through extractItems, which fills the two CP maps and returns
 * their key names. It copies those names into filteredItems, which getCount, getItem and getView
 * read instead of the base adapter's list. getView shows name, image and, in CP mode, the range,
 * and picks text sizes from the screen width.
 */
package com.e46.poke.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.e46.poke.MonsterData;
import com.e46.poke.Pokedex;
import com.e46.poke.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpponentRangeListAdapter extends ArrayAdapter<String> {
    /**
     * Distinct names from extractItems; filteredItems is a separate modifiable copy of them.
     */
    private List<String> items;
    private List<String> filteredItems;

    int layoutResourceId;
    ListDisplayMode mode;
    /**
     * Both maps are filled together in extractItems, so each name in one is also a key in the
     * other.
     */
    Map<String, Integer> minCpPerOpponent = new HashMap<String,Integer>();
    Map<String, Integer> maxCpPerOpponent = new HashMap<String,Integer>();
    /**
     * Compared against 340 and 360 in getView to choose the text sizes.
     */
    double independentScreenWidth;

    public OpponentRangeListAdapter(Context context, int resource, List<MonsterData> objects, ListDisplayMode mode, double independentScreenWidth) {
        // No objects are handed to the base class, so its own list stays empty and the getCount
        // and getItem overrides are what make rows appear.
        super(context, resource);
        items = extractItems(objects);
        filteredItems = new ArrayList<String>();
        filteredItems.addAll(items);

        layoutResourceId = resource;
        this.mode = mode;
        this.independentScreenWidth = independentScreenWidth;
    }

    /**
     * Fills the min and max CP maps as a side effect and returns their names. For example, two
     * monsters named A with CP 100 and 250 give min 100, max 250 and a single entry A. An empty
     * list yields no items.
     */
    protected List<String> extractItems(List<MonsterData> objects) {
        for (MonsterData mon : objects) {
            String name = mon.name;
            if (minCpPerOpponent.containsKey(name)) {
                minCpPerOpponent.put(name, Math.min(mon.cp, minCpPerOpponent.get(name)));
            } else {
                minCpPerOpponent.put(name, mon.cp);
            }
            if (maxCpPerOpponent.containsKey(name)) {
                maxCpPerOpponent.put(name, Math.max(mon.cp, maxCpPerOpponent.get(name)));
            } else {
                maxCpPerOpponent.put(name, mon.cp);
            }
        }

        // The names come from a HashMap key set, so their order is neither the input order nor
        // sorted. Arrays.asList returns a fixed-size list.
        List<String> items = Arrays.asList(minCpPerOpponent.keySet().toArray(new String[minCpPerOpponent.size()]));
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutResourceId, null);
        }
        String name = getItem(position);
        TextView defNameView =(TextView)v.findViewById(R.id.defName);
        defNameView.setText(name);

        ImageView defImageView =(ImageView)v.findViewById(R.id.defImageView);
        String resName = Pokedex.sharedInstance.getResourceName(name);
        // getIdentifier returns 0 when no drawable has that name.
        int resourceId = getContext().getResources().getIdentifier(resName, "drawable", "com.e46.poke");
        defImageView.setImageResource(resourceId);

        TextView defCp = (TextView)v.findViewById(R.id.defCp);
        // Only CP mode writes defCp; in other modes it keeps its inflated text or whatever a
        // recycled row last showed.
        switch (mode) {
            case CP:
                defCp.setText("CP: " + String.valueOf(minCpPerOpponent.get(name)) + " - " + String.valueOf(maxCpPerOpponent.get(name)));
                break;
            default:
                break;
        }

        // For example, width 330 gives name 11 and CP 12 dip, width 350 gives 12 and 14, and 360
        // or more gives 14 and 16.
        if (independentScreenWidth < 340.0) {
            defNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  11);
            defCp.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  12);
        } else if (independentScreenWidth < 360) {
            defNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  12);
            defCp.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  14);
        } else {
            defNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  14);
            defCp.setTextSize(TypedValue.COMPLEX_UNIT_DIP,  16);
        }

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
}
