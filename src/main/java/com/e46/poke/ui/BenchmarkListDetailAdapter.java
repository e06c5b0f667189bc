/*
 * Binds each BattleCalculation to a detailed row: the defender's name, image and CP, a level or
 * damage-percent column, the signed type score and, when the layout has it, the defender's moveset
 * with legacy marks. Rows are read from a copy of the list made in the constructor.
 * needsDisplayAdditionalScore scans that copy to tell whether any level-40 row carries an extra
 * score.
 */
package com.e46.poke.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.e46.poke.DisplayedMove;
import com.e46.poke.MonsterData;
import com.e46.poke.PokeIV;
import com.e46.poke.Pokedex;
import com.e46.poke.R;
import com.e46.poke.battle.BattleCalculation;

import java.util.ArrayList;
import java.util.List;

public class BenchmarkListDetailAdapter extends ArrayAdapter<BattleCalculation> {

	boolean didDisplayScore;

	private List<BattleCalculation> items;

    private List<BattleCalculation> filteredItems;

	int layoutResourceId;
	ListDisplayMode mode;

	public BenchmarkListDetailAdapter(Context context, int layoutResourceId, List<BattleCalculation> items, ListDisplayMode mode) {
		super(context, layoutResourceId, items);
		this.items = items;
        filteredItems =new ArrayList<>();
        filteredItems.addAll(items);

		this.layoutResourceId = layoutResourceId;
		this.mode = mode;
	}

	/**
	 * Fill a row with the defender's details, score and moveset
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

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
		int resourceId = getContext().getResources().getIdentifier(name, "drawable", "com.e46.poke");
		defImageView.setImageResource(resourceId);

		TextView defCp = (TextView)v.findViewById(R.id.defCp);
		TextView defLevel = (TextView)v.findViewById(R.id.defLevel);

		// The level is estimated from CP assuming STRONG_IV; it drives the level column and the
		// exact 40.0 check below.
		double def_level = Pokedex.sharedInstance.estimateLevelFromCp(battleCalc.battleData.defender.name,
				battleCalc.battleData.defender.cp,
				PokeIV.STRONG_IV);
		String correctionString ="";
        double correctionPercent = battleCalc.sortScore;
		// In DAMAGE mode the second column shows sortScore as a percent instead of a level, and is
		// left blank when it is exactly 0.
		if (mode == ListDisplayMode.DAMAGE) {
			double netScore = (correctionPercent);
			defCp.setText(""+(defender.cp));
			correctionString = correctionPercent == 0 ? "" : UIHelper.formatPercent(netScore, 0, true);
			defLevel.setText(correctionString);
		} else {
			defCp.setText(""+(defender.cp));
			// Only a defender estimated at exactly level 40 gets the sortScore percent appended in
			// parentheses, and only when it is nonzero and below 0.95. E.g. 0.8 is shown; 0.97 and
			// 1.2 are not.
			if (def_level == 40.0) {
                correctionString = "";
				if (battleCalc.sortScore != 0.0 && battleCalc.sortScore < 0.95) {
					double netScore = (correctionPercent);
					correctionString = " ("+UIHelper.formatPercent(netScore, 0, true)+")";
				}
				defLevel.setText(UIHelper.pokeLevelToString(def_level) + correctionString);
			} else {
				defLevel.setText(UIHelper.pokeLevelToString(def_level));
			}
		}


		TextView defEffect = (TextView)v.findViewById(R.id.defEffect);
		String v_sign = (battleCalc.typeScore >= 0 ? "+" : "");
		// typeScore is shown as a signed whole percent, e.g. 0.15 as +15%.
		defEffect.setText(v_sign + (int)Math.round(battleCalc.typeScore * 100) + "%");

        TextView moveText = (TextView)v.findViewById(R.id.moveset);
        if (moveText != null) { // a bit of backwards compat. to instances where we don't have moves present in the screen
            DisplayedMove d1 = new DisplayedMove(defender.fastAttackName, Pokedex.sharedInstance.isLegacyFastMove(defender.name, defender.fastAttackName));
            DisplayedMove d2 = new DisplayedMove(defender.chargeAttackName, Pokedex.sharedInstance.isLegacyChargeMove(defender.name, defender.chargeAttackName));

            // Each name is built by DisplayedMove from the move and whether the Pokedex marks it
            // legacy for this species.
            moveText.setText(d1.getDisplayedName() + " + "+d2.getDisplayedName());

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

    /**
     * Returns true on the first level-40 row with a nonzero sortScore where 1 / getChScore() falls
     * below 1. E.g. a score of 1.25 gives 0.8. Rows at other levels are skipped.
     */
    public boolean needsDisplayAdditionalScore() {
        for(BattleCalculation item : filteredItems) {
            double def_level = Pokedex.sharedInstance.estimateLevelFromCp(item.battleData.defender.name,
                    item.battleData.defender.cp,
                    PokeIV.STRONG_IV);
            if (def_level != 40.0) {
                continue;
            }
            double correctionPercent = 1.0 / item.getChScore();
            if (correctionPercent < 1.0 && item.sortScore != 0.0) {
                return true;
            }
        }
        return false;
    }


}
