/*
 * Fills detailed list rows for monsters with name, a drawable found through the Pokedex resource
 * name, the raw CP, and a level estimated from that CP. Rows come from a copy of the list taken at
 * construction, which getCount and getItem read, so later changes to the caller's list do not
 * show.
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

public class MaxCPListDetailedAdapter extends ArrayAdapter<MonsterData> {

    private List<MonsterData> items;
    private List<MonsterData> filteredItems;

    int layoutResourceId;
    ListDisplayMode mode;

    public MaxCPListDetailedAdapter(Context context, int resource, List<MonsterData> objects, ListDisplayMode mode) {
        super(context, resource, objects);
        items = objects;
        filteredItems = new ArrayList<MonsterData>();
        // Same objects as the caller's list, held in a separate list.
        filteredItems.addAll(items);

        this.layoutResourceId = resource;
        this.mode = mode;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(layoutResourceId, null);
        }

        MonsterData defender = getItem(position);

        TextView defNameView = (TextView)v.findViewById(R.id.defName);
        defNameView.setText(defender.name);

        ImageView defImageView = (ImageView) v.findViewById(R.id.defImageView);
        String resName = Pokedex.sharedInstance.getResourceName(defender.name);
        // getIdentifier searches drawables of the com.e46.poke package and returns 0 when no
        // drawable has that name.
        int resourceId = getContext().getResources().getIdentifier(resName, "drawable", "com.e46.poke");
        defImageView.setImageResource(resourceId);

        TextView defCp = (TextView)v.findViewById(R.id.defCp);
        defCp.setText(String.valueOf(defender.cp));

        TextView defLevel = (TextView)v.findViewById(R.id.defLevel);
        // The estimate assumes strong IVs, so a monster with other IVs at the same CP shows the
        // same level.
        double defenderLevel = Pokedex.sharedInstance.estimateLevelFromCp(defender.name, defender.cp, PokeIV.STRONG_IV);
        defLevel.setText(UIHelper.pokeLevelToString(defenderLevel));

        return v;
    }

    public int getCount() {
        return filteredItems.size();
    }

    public MonsterData getItem(int position) {
        return filteredItems.get(position);
    }

}
