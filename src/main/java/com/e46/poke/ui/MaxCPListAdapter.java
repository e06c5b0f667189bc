/*
 * Fills list rows for monsters with name, a drawable found through the Pokedex resource name, and
 * one figure picked by the display mode: the CP or a level estimated from the CP. Rows come from a
 * copy of the list taken at construction, which getCount and getItem read.
 */
package com.e46.poke.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.e46.poke.MonsterData;
import com.e46.poke.PokeIV;
import com.e46.poke.Pokedex;
import com.e46.poke.R;

import java.util.ArrayList;
import java.util.List;

public class MaxCPListAdapter extends ArrayAdapter<MonsterData> {

    private List<MonsterData> items;
    private List<MonsterData> filteredItems;

    int layoutResourceId;
    ListDisplayMode mode;

    public MaxCPListAdapter(Context context, int resource, List<MonsterData> objects, ListDisplayMode mode) {
        super(context, resource, objects);
        // Keeps the caller's list itself; filteredItems is a separate list of the same objects, so
        // adding to or removing from the caller's list later does not change the rows.
        items = objects;
        filteredItems = new ArrayList<MonsterData>();
        filteredItems.addAll(items);

        this.layoutResourceId = resource;
        this.mode = mode;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Reuses a recycled row when the list passes one, inflating the layout only for new rows.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(layoutResourceId, null);
        }

        MonsterData defender = getItem(position);

        TextView defNameView = (TextView)v.findViewById(R.id.defName);
        defNameView.setText(defender.name);

        ImageView defImageView = (ImageView) v.findViewById(R.id.defImageView);
        String resName = Pokedex.sharedInstance.getResourceName(defender.name);
        int resourceId = getContext().getResources().getIdentifier(resName, "drawable", "com.e46.poke");
        defImageView.setImageResource(resourceId);

        TextView defCp = (TextView)v.findViewById(R.id.defCp);
        double defenderLevel;

        // Only the CP and LEVEL modes write defCp here.
        switch (mode) {
            case CP:
                defCp.setText("CP: " + defender.cp);
                break;
            case LEVEL:
                // Level is estimated as if the monster had strong IVs, then formatted by
                // UIHelper.pokeLevelToString.
                defenderLevel =
                        Pokedex.sharedInstance.estimateLevelFromCp(defender.name, defender.cp, PokeIV.STRONG_IV);
                defCp.setText("lev. " + UIHelper.pokeLevelToString(defenderLevel));
                break;
        }

        return v;
    }

    public int getCount() {
        return filteredItems.size();
    }

    public MonsterData getItem(int position) {
        return filteredItems.get(position);
    }

}
