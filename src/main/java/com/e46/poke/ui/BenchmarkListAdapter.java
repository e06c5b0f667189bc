/*
 * Binds each BattleCalculation of a benchmark list to a row showing the defender's name, image and
 * one value chosen by the ListDisplayMode: CP, an estimated level, or a signed type score. Rows
 * come from a private copy of the list taken in the constructor, which getItem and getCount read.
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
import com.e46.poke.battle.BattleCalculation;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the top ranked list of BenchmarkActivity
 */
public class BenchmarkListAdapter extends ArrayAdapter<BattleCalculation> {

	private List<BattleCalculation> items;
    private List<BattleCalculation> filteredItems;
	int layoutResourceId;
	ListDisplayMode mode;

	public BenchmarkListAdapter(Context context, int layoutResourceId, List<BattleCalculation> items, ListDisplayMode mode) {
		super(context, layoutResourceId, items);
		this.items = items;
        // A copy of the list, so later changes to the caller's list do not reach the rows.
        filteredItems =new ArrayList<>();
        filteredItems.addAll(items);

		this.layoutResourceId = layoutResourceId;
		this.mode = mode;
	}

	/**
	 * Fill a row with the defender's name, image and CP, level or score
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// A recycled row is reused as is; only a null one is inflated.
		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layoutResourceId, null);
		}

		BattleCalculation battleCalc = getItem(position);

		MonsterData defender = battleCalc.battleData.defender;
		TextView defName = (TextView)v.findViewById(R.id.defName);
		defName.setText(defender.name);

		ImageView defImageView = (ImageView)v.findViewById(R.id.defImageView);

		String name = Pokedex.sharedInstance.getResourceName(defender.name);
		// The image is looked up by its Pokedex resource name among this package's drawables.
		int resourceId = getContext().getResources().getIdentifier(name, "drawable", "com.e46.poke");
		defImageView.setImageResource(resourceId);

		TextView defCp = (TextView)v.findViewById(R.id.defCp);

		Double def_level = null;
        switch (mode) {
            case CP:
                defCp.setText("CP: "+defender.cp);
                break;
            case LEVEL:
                // The level is estimated from CP assuming STRONG_IV, not the defender's real IVs.
                def_level = Pokedex.sharedInstance.estimateLevelFromCp(battleCalc.battleData.defender.name,
                        battleCalc.battleData.defender.cp,
                        PokeIV.STRONG_IV);
                defCp.setText("lev. "+UIHelper.pokeLevelToString(def_level));
                break;
            case SCORE_PERCENT:
                // A typeScore of 0.234 shows as +23% and -0.05 as -5%. A value such as -0.004
                // rounds to 0 and shows as 0% with no sign.
                defCp.setText((battleCalc.typeScore >=0 ? "+" : "") + (int)Math.round(battleCalc.typeScore * 100) + "%");
        }

		return v;

	}

    @Override
    public BattleCalculation getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

}
