/*
 * Shows one BattleCalcSet per row, ranked by challenger score. The constructor sets each set's
 * sortValue to its getChScore divided by the highest score. It then sorts a copy of the list from
 * best to worst and records each rank in sortPosition, so the caller's objects are changed. Rows
 * show the representative challenger, its moves or averages, the percentage, and a background for
 * the highlight or legacy-move cases.
 */
package com.e46.poke.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.e46.poke.DisplayedMove;
import com.e46.poke.MonsterData;
import com.e46.poke.Pokedex;
import com.e46.poke.R;
import com.e46.poke.battle.BattleCalcSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CompareListAdapter extends ArrayAdapter<BattleCalcSet> {

	private List<BattleCalcSet> items;
    private List<BattleCalcSet> filteredItems;
	int layoutResourceId;

	public CompareListAdapter(Context context, int layoutResourceId, List<BattleCalcSet> items) {
		super(context, layoutResourceId, items);
		this.items = items;

		this.layoutResourceId = layoutResourceId;

		// highestScore starts at 0, so it ends as the largest score when any score is positive.
		double highestScore = 0;
		for (BattleCalcSet calcs : items) {
			double chScore = calcs.getChScore();
			calcs.sortValue = chScore;
			highestScore = Math.max(highestScore, chScore);
		}

		for (BattleCalcSet calcs : items) {
			// Normalizing makes the best set 1.0. Scores 2.0, 1.5 and 1.0 become 1.0, 0.75 and
			// 0.5, shown as 100%, 75% and 50%.
			double percentageScore = calcs.sortValue / highestScore;
			calcs.sortValue = percentageScore;
		}

        filteredItems =new ArrayList<>();
        filteredItems.addAll(items);
        // Descending order; Collections.sort is stable, so equal values keep their input order.
        Collections.sort(filteredItems, new Comparator<BattleCalcSet>() {
            @Override
            public int compare(BattleCalcSet a1, BattleCalcSet a2) {
                return a1.sortValue > a2.sortValue ? -1 : (a1.sortValue < a2.sortValue ? 1:0);
            }
        });

        for (int i=0; i<filteredItems.size(); i++) {
            // sortPosition is the 0-based rank, the same index getItem uses.
            filteredItems.get(i).sortPosition = i;
        }
	}

	/**
	 * Load the results view
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layoutResourceId, null);
		}

		BattleCalcSet battleCalcSet = getItem(position);

		// representChallenger supplies the name, image and moves shown for the whole set.
		MonsterData challenger = battleCalcSet.representChallenger;
		TextView name = (TextView)v.findViewById(R.id.chName);
		name.setText(challenger.name);

		ImageView imageView = (ImageView)v.findViewById(R.id.chImageView);

		String imageName = Pokedex.sharedInstance.getResourceName(challenger.name);
		int resourceId = getContext().getResources().getIdentifier(imageName, "drawable", "com.e46.poke");
		imageView.setImageResource(resourceId);

		TextView fastMove = (TextView) v.findViewById(R.id.chFast);
		TextView chargeMove = (TextView) v.findViewById(R.id.chCharge);
        boolean hasLegacyMove = false;
        String fastText = "Avg all fast";
        // A null move name shows placeholder text for the average over all moves of that kind.
        if (challenger.fastAttackName != null) {
            DisplayedMove dMove = new DisplayedMove(challenger.fastAttackName, Pokedex.sharedInstance.isLegacyFastMove(challenger.name, challenger.fastAttackName));
            hasLegacyMove = (hasLegacyMove || dMove.isLegacy);
            fastText = dMove.getDisplayedName();
        }
        String chargeText = "Avg all charge";
        if (challenger.chargeAttackName !=null) {
            DisplayedMove dMove = new DisplayedMove(challenger.chargeAttackName, Pokedex.sharedInstance.isLegacyChargeMove(challenger.name, challenger.chargeAttackName));
            hasLegacyMove = (hasLegacyMove || dMove.isLegacy);
            chargeText =  dMove.getDisplayedName();
        }

        fastMove.setText(fastText);
        chargeMove.setText(chargeText);

        // With both moves null, the two labels together read as one phrase across both lines.
        if (challenger.fastAttackName == null && challenger.chargeAttackName == null) {
            fastMove.setText("Average of all");
            chargeMove.setText("moves");
        }

		TextView score = (TextView)v.findViewById(R.id.diffLabel);
		// sortValue is the normalized score, so the top row always reads 100% when the highest
		// score is positive.
		int scorePercentage = (int) Math.round(battleCalcSet.sortValue * 100);
        score.setText(scorePercentage + "%");

		// Highlight takes priority over the legacy tint; a recycled row with neither is cleared.
		if (battleCalcSet.highlight) {
			v.setBackgroundColor(getContext().getResources().getColor(R.color.fbBlueBackground));
		} else if (hasLegacyMove) {
			v.setBackgroundColor(getContext().getResources().getColor(R.color.lightGrey));
        } else {
			v.setBackgroundColor(Color.TRANSPARENT);
        }

		return v;

	}

    @Override
    public BattleCalcSet getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    /**
     * Returns the adapter's own sorted list, not a copy, so changing it changes the rows.
     */
    public List<BattleCalcSet> getSortedCalcs() {
        return filteredItems;
    }


}
