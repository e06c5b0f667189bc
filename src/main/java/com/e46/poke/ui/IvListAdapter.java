/*
 * Turns a list of battle results into rows, each showing a challenger with its image, IV summary,
 * IV percent and a relative score. The constructor reads each entry's chScore into sortValue and
 * reverses the caller's order. It then forces the values to fall from row to row and scales them
 * so the first row is 1.0. getView renders rows from filteredItems, a copy holding the same
 * objects, with text sized by screen width. getSortedCalcs exposes that ordered list.
 */
package com.e46.poke.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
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
import com.e46.poke.battle.BattleCalcSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IvListAdapter extends ArrayAdapter<BattleCalcSet> {

    /**
     * Shallow copy of the caller's list, so reversing it leaves the caller's list order untouched,
     * but the sortValue writes below land on the shared BattleCalcSet objects.
     */
    private List<BattleCalcSet> items;
    /**
     * Backs getCount and getItem, so rows come from this list and not from the one handed to the
     * base ArrayAdapter.
     */
    private List<BattleCalcSet> filteredItems;

    int layoutResourceId;
    /**
     * Compared against 340 and 360 in getView to pick a 10, 11 or 12 dip text size.
     */
    double independentScreenWidth;

    public IvListAdapter(Context context, int resource, List<BattleCalcSet> objects,
                         double independentScreenWidth) {
        super(context, resource, objects);
        items = new ArrayList<>(objects);
        this.layoutResourceId = resource;
        this.independentScreenWidth = independentScreenWidth;

        // Generate sort values from chScores
        for (BattleCalcSet calcSet : items) {
            double compareScore = calcSet.getChScore();
            calcSet.sortValue = compareScore;
        }

        // After reversal, the first row is the last entry of the caller's list.
        Collections.reverse(items);

        // make sure sort values are reasonable
        for (int i=1; i<items.size(); i++) {
            // Makes each value smaller than the one before; e.g. 10, 10, 8 becomes 10, 9.9, 8,
            // since the second is not below the first and is set to 0.99 × 10.
            if (items.get(i).sortValue >= items.get(i-1).sortValue) {
                items.get(i).sortValue = 0.99 * items.get(i-1).sortValue;
            }
        }

        // normalize sort values to equal 1.0 on max
        double maxScore = 0;
        for (BattleCalcSet calcSet : items) {
            maxScore = Math.max(maxScore, calcSet.sortValue);
        }

        for (BattleCalcSet calcSet : items) {
            // Divides every value by the largest, so 10, 9.9, 8 becomes 1.0, 0.99, 0.8.
            calcSet.sortValue /= maxScore;
        }

        filteredItems = new ArrayList<BattleCalcSet>();
        filteredItems.addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

            // Reuses a recycled row when the list passes one, inflating the layout only for new
            // rows.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(layoutResourceId, null);
            }

            BattleCalcSet battleCalcSet = getItem(position);
            MonsterData challenger = battleCalcSet.representChallenger;
            PokeIV iv = challenger.iv;

            // Highlighted entries get a blue background and a "Your " name prefix; others are
            // reset to transparent, so a recycled row keeps no earlier highlight.
            if (battleCalcSet.highlight) {
                v.setBackgroundColor(getContext().getResources().getColor(R.color.fbBlueBackground));
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }

            TextView nameView = (TextView)v.findViewById(R.id.chName);
            if (battleCalcSet.highlight) {
                nameView.setText("Your " + challenger.name);
            } else {
                nameView.setText(challenger.name);
            }

            ImageView imageView = (ImageView) v.findViewById(R.id.chImageView);
            String resName = Pokedex.sharedInstance.getResourceName(challenger.name);
            int resourceId = getContext().getResources().getIdentifier(resName, "drawable", "com.e46.poke");
            imageView.setImageResource(resourceId);

            TextView fastView = (TextView)v.findViewById(R.id.chFast);
            TextView chargeView = (TextView)v.findViewById(R.id.chCharge);

            if (iv != null) {
                fastView.setText(PokeIV.getIvListDescription(iv) );

                // getIvPercent is a fraction; e.g. 0.8222 rounds to 82 and shows "(82% IV)".
                int percentRounded = (int)Math.round(iv.getIvPercent() * 100.0);
                chargeView.setText("(" + String.valueOf(percentRounded) + "% IV)");
            }

            TextView diffLabel = (TextView)v.findViewById(R.id.diffLabel);
            // Normalized score as a whole percent; e.g. 0.99 shows "99%".
            int percentValue = (int)Math.round(battleCalcSet.sortValue * 100.0);
            diffLabel.setText(String.valueOf(percentValue) + "%");

            if (independentScreenWidth < 340) {
                fastView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                chargeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            } else if (independentScreenWidth < 360) {
                fastView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                chargeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            }  else {
                fastView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                chargeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }

        return v;
    }

    public int getCount() {
        return filteredItems.size();
    }

    public BattleCalcSet getItem(int position) {
        return filteredItems.get(position);
    }

    /**
     * Returns the adapter's own list rather than a copy, already reversed and with normalized
     * sortValue set.
     */
    public List<BattleCalcSet> getSortedCalcs() {
        return filteredItems;
    }
}
