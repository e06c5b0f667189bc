/*
 * Shows one row per battle calculation: both monsters' names and drawables, each side's fast and
 * charge move names, and each side's win chance. The constructor passes the list to ArrayAdapter
 * and copies it once into filteredItems, which getCount and getItem serve. Entries added to or
 * removed from the caller's list later are not picked up by filteredItems.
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
import com.e46.poke.Pokedex;
import com.e46.poke.R;
import com.e46.poke.battle.BattleCalculation;

import java.util.ArrayList;
import java.util.List;

public class ResultListAdapter extends ArrayAdapter<BattleCalculation> {
    /**
     * Holds the caller's list reference itself; filteredItems is a separate copy made at
     * construction.
     */
    private List<BattleCalculation> items;
    private List<BattleCalculation> filteredItems;

    int layoutResourceId;

    public ResultListAdapter(Context context, int resource, List<BattleCalculation> objects) {
        super(context, resource, objects);
        items = objects;
        filteredItems = new ArrayList<BattleCalculation>();
        filteredItems.addAll(items);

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

        BattleCalculation battleCalc = getItem(position);

        MonsterData challenger = battleCalc.battleData.challenger;
        MonsterData defender = battleCalc.battleData.defender;

        TextView chNameView =(TextView)v.findViewById(R.id.chMonsterName);
        chNameView.setText(challenger.name);

        TextView defNameView =(TextView)v.findViewById(R.id.defMonsterName);
        defNameView.setText(defender.name);

        ImageView chImageView =(ImageView)v.findViewById(R.id.chImageView);
        String resName = Pokedex.sharedInstance.getResourceName(challenger.name);
        // getIdentifier returns 0 when no drawable matches the resource name.
        int resourceId = getContext().getResources().getIdentifier(resName, "drawable", "com.e46.poke");
        chImageView.setImageResource(resourceId);

        ImageView defImageView =(ImageView)v.findViewById(R.id.defImageView);
        resName = Pokedex.sharedInstance.getResourceName(defender.name);
        resourceId = getContext().getResources().getIdentifier(resName, "drawable", "com.e46.poke");
        defImageView.setImageResource(resourceId);

        TextView chFastView = (TextView)v.findViewById(R.id.chFastLabel);
        TextView chChargeView = (TextView)v.findViewById(R.id.chChargeLabel);
        // With both move names missing the two labels read "Unknown" and "moves" together; with
        // one missing only that label reads "Unknown".
        if (challenger.fastAttackName == null && challenger.chargeAttackName == null) {
            chFastView.setText("Unknown");
            chChargeView.setText("moves");
        } else {
            chFastView.setText((challenger.fastAttackName != null) ? challenger.fastAttackName : "Unknown");
            chChargeView.setText((challenger.chargeAttackName != null) ? challenger.chargeAttackName : "Unknown");
        }

        TextView defFastView = (TextView)v.findViewById(R.id.defFastLabel);
        TextView defChargeView = (TextView)v.findViewById(R.id.defChargeLabel);
        if (defender.fastAttackName == null && defender.chargeAttackName == null) {
            defFastView.setText("Unknown");
            defChargeView.setText("moves");
        } else {
            defFastView.setText((defender.fastAttackName != null) ? defender.fastAttackName : "Unknown");
            defChargeView.setText((defender.chargeAttackName != null) ? defender.chargeAttackName : "Unknown");
        }

        TextView chChanceView = (TextView)v.findViewById(R.id.chChanceLabel);
        // The win percent is scaled by 100 and rounded once, for example 0.634 gives 63 and "63%".
        // The defender label is 100 minus that, here "37%", so the two always sum to 100.
        int chTotalWinPercentage = (int) Math.round(100 * battleCalc.getChallengerWinPercent());
        chChanceView.setText(chTotalWinPercentage + "%");

        TextView defChanceView = (TextView)v.findViewById(R.id.defChanceLabel);
        defChanceView.setText((100 - chTotalWinPercentage) + "%");

        return v;
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public BattleCalculation getItem(int position) {
        return filteredItems.get(position);
    }
}
