/*
 * Draws one row per move set as a horizontal bar on a shared scale running from 1.0 down to
 * minValueDisplayed. Each bar spans the scores that move set reaches between the best and worst IV
 * spreads, each score being the move value times an IV value. Both lists must be non-empty; index
 * 0 of the IV list is used as the best spread and the last index as the worst. The label inside
 * the bar names the moves and shrinks to fit the bar's estimated pixel width, and the bar colour
 * marks highlighted or legacy moves.
 */
package com.e46.poke.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.e46.poke.DisplayedMove;
import com.e46.poke.MonsterData;
import com.e46.poke.Pokedex;
import com.e46.poke.R;
import com.e46.poke.battle.BattleCalcSet;

import java.util.List;

public class MoveIvListAdapter extends ArrayAdapter<BattleCalcSet> {

    private List<BattleCalcSet> sortedMoveSet;
    private List<BattleCalcSet> sortedIvSet;
    /**
     * Right end of every row's scale: the last move set's value times the last IV value; e.g. 0.6
     * and 0.8 give 0.48.
     */
    public double minValueDisplayed;

    int layoutResourceId;
    /**
     * Estimated pixel width of the whole scale, used only to size the label font.
     */
    double estWidthPixels;

    public MoveIvListAdapter(Context context, int resource, List<BattleCalcSet> moveSet,
                             List<BattleCalcSet> ivSet, double estWidthPixels) {
        super(context, resource, moveSet);

        this.sortedMoveSet = moveSet;
        this.sortedIvSet = ivSet;

        double sortValue = sortedMoveSet.get(sortedMoveSet.size() - 1).sortValue;

        this.minValueDisplayed = sortedIvSet.get(sortedIvSet.size() - 1).sortValue * sortValue;

        this.layoutResourceId = resource;
        this.estWidthPixels = estWidthPixels;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(layoutResourceId, null);
        }

        View includeView = v.findViewById(R.id.moveIvRow);
        View moveBar = includeView.findViewById(R.id.moveBar);
        View moveBarColorOverlay = includeView.findViewById(R.id.moveBarColorOverlay);

        BattleCalcSet battleCalcSet = sortedMoveSet.get(position);
        MonsterData challenger = battleCalcSet.representChallenger;

        // Scores at the best and worst IV spread for this move set; e.g. move 0.9 with IV values
        // 1.0 and 0.8 gives 0.9 and 0.72.
        double leftValue =
                sortedMoveSet.get(position).sortValue * sortedIvSet.get(0).sortValue;
        double rightValue =
                sortedMoveSet.get(position).sortValue * sortedIvSet.get(sortedIvSet.size() - 1).sortValue;

        double leftBound = 1;
        double rightBound = this.minValueDisplayed;

        View leftBar = includeView.findViewById(R.id.leftArea);
        // The three layout weights together cover 1.0 down to minValueDisplayed: with the numbers
        // above and a minimum of 0.48, the left gap gets 10, the bar 18 and the right gap 24, out
        // of 52.
        LinearLayout.LayoutParams leftParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
                        (int)Math.round(100.0 * (leftBound - leftValue)));
        leftBar.setLayoutParams(leftParams);

        View rightBar = includeView.findViewById(R.id.rightArea);
        LinearLayout.LayoutParams rightParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
                        (int)Math.round(100.0 * (rightValue - rightBound)));
        rightBar.setLayoutParams(rightParams);

        LinearLayout.LayoutParams moveBarParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,
                        (int)Math.round(100.0 * (leftValue - rightValue)));
        moveBar.setLayoutParams(moveBarParams);

        // The bar's share of the scale times the full width; with the example, 0.18 / 0.52 of
        // estWidthPixels.
        double barWidth = this.estWidthPixels * (leftValue - rightValue) / (leftBound - rightBound);

        TextView fastView = (TextView)includeView.findViewById(R.id.chFast);

        String topLine = "Avg all fast";
        String bottomLine = "Avg all charge";

        // Set when either shown move is a legacy move, which greys the bar below.
        boolean isLegacy = false;

        if (challenger.fastAttackName != null) {
            DisplayedMove dMove = new DisplayedMove(challenger.fastAttackName, Pokedex.sharedInstance.isLegacyFastMove(challenger.name, challenger.fastAttackName));
            if (isLegacy || dMove.isLegacy) {
                isLegacy = true;
            }
            topLine = dMove.getDisplayedName();
        }
        if (challenger.chargeAttackName != null) {
            DisplayedMove dMove = new DisplayedMove(challenger.chargeAttackName, Pokedex.sharedInstance.isLegacyChargeMove(challenger.name, challenger.chargeAttackName));
            if (isLegacy || dMove.isLegacy) {
                isLegacy = true;
            }
            bottomLine = dMove.getDisplayedName();
        }

        // With neither move named, both lines describe an average over all moves.
        if (challenger.fastAttackName == null && challenger.chargeAttackName == null) {
            topLine = "Average of all";
            bottomLine = "moves";
        }

        fastView.setText(topLine + "\r\n" + bottomLine);

        // approx. font size estimation
        int textWidth = Math.max(topLine.length(), bottomLine.length());

        DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
        double screenRatio = metrics.density;

        // A character at 10 dip is taken as about 10 × density / 1.6 pixels wide, so this is the
        // longer line's width at the default size.
        double estTextWidth = textWidth * (10 * screenRatio) / 1.6;
        // Largest whole size whose estimated width fits 95% of the bar; e.g. density 2, 12
        // characters and a 140-pixel bar give floor(133 × 1.6 / 24) = 8.
        double maxFontSize = Math.floor(0.95 * barWidth * 1.6 / (textWidth * screenRatio));

        // With that example the text at 10 dip would be 150 pixels, over 133, so size 8 is used;
        // text that fits stays at 10.
        if (estTextWidth > 0.95 * barWidth) {
            fastView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float) maxFontSize);
        } else {
            fastView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        }

        // Highlight wins over the legacy colour.
        if (battleCalcSet.highlight) {
            moveBarColorOverlay.setBackgroundColor(getContext().getResources().getColor(R.color.fbBlueBackground));
        } else if (!isLegacy) {
            moveBarColorOverlay.setBackgroundColor(getContext().getResources().getColor(R.color.fbComplementerWithAlpa));
        } else {
            moveBarColorOverlay.setBackgroundColor(getContext().getResources().getColor(R.color.lightGrey));
        }

        return v;
    }

    /**
     * Rows follow the move list; the IV list only sets each bar's span and the shared scale.
     */
    public int getCount() {
        return sortedMoveSet.size();
    }

    public BattleCalcSet getItem(int position) {
        return sortedMoveSet.get(position);
    }

}
