package com.e46.poke.battle;

import com.e46.poke.MonsterData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// class contains the results from multiple BattleCalculations (for different defenders, same challenger), and the data we need to store/transfer for it
public class BattleCalcSet implements Serializable {
    // the main data
    public List<BattleCalculation> calcs = new ArrayList<BattleCalculation>();
    // to calculate the challenger win% right away
    int totalResultCount = 0;
    /**
     * Sum of the per-battle win values from addResult; divided by totalResultCount in
     * getChWinPercent.
     */
    double totalChWinPercent = 0;
    // sort score: characterizes how good the challenger does. used for sorting the final list, so the higher, the better.
    public double sortValue = 0;
    // the challenger of this set
    public MonsterData representChallenger;

    // other data to be provided externally:
    public boolean highlight = false;       // for highlighting the monster
    public int sortPosition = -1;
    /**
     * -1 means not yet cached; set by prepareForDataStrip so display values survive after calcs is
     * dropped.
     */
    long avgRemainingChHpInBattle = -1;     // for display in the list
    long avgRemainingDefHpInBattle = -1;    // for display in the list
    double chScore = -1;                    // for display in the list

    public BattleCalcSet(List<BattleCalculation> inputCalcs) {
        calcs = inputCalcs;
    }
    public void addResult(BattleCalculation calc, BattleSim2 battleResult) {
        double chWinPercent = calc.addBattleResult(battleResult);
        totalChWinPercent += chWinPercent;
        totalResultCount ++;
    }
    public void addCalcSet(BattleCalcSet set) {
        calcs.addAll(set.calcs);
        totalChWinPercent += set.totalChWinPercent;
        totalResultCount += set.totalResultCount;
    }
    public double getChWinPercent() {
        // Gives NaN when no result was added, since both values are zero.
        return totalChWinPercent / totalResultCount;
    }
    public double getChWinPercentFromHps() {
        long avgChHp = getAvgRemainingChHpInBattle();
        long avgDefHp = getAvgRemainingDefHpInBattle();
        // Uses the first calc's monsters as reference, so all calcs are taken to share the same
        // challenger, and calcs must not be empty or stripped.
        double avgChHpPercent = ((double)avgChHp) / calcs.get(0).battleData.challenger.getBattleHp();
        double avgDefHpPercent = ((double)avgDefHp / calcs.get(0).battleData.defender.getBattleHp());
        // Starts at 0.5 and adds twice the HP gap, clamped to 0..1. Example: challenger keeps 40%,
        // defender 10%: 0.5+0.8-0.2=1.1, clamped to 1.0.
        double ret = 0.5 + avgChHpPercent*2.0 - avgDefHpPercent*2.0;      // simple approximation
        if (ret < 0.0) ret = 0.0;
        else if (ret > 1.0) ret = 1.0;
        return ret;
    }

    public double[] getChWinPercents() {
        double[] ret = new double[calcs.size()];
        int i=0;
        for (BattleCalculation c : calcs) {
            ret[i] = c.getChallengerWinPercent();
            i++;
        }
        return ret;
    }


    public long getAvgRemainingChHpInBattle() {
        if (avgRemainingChHpInBattle != -1) return avgRemainingChHpInBattle;
        long sum = 0;
        for (BattleCalculation c : calcs) {
            sum += c.getAvgRemainingChHpInBattle();
        }
        // Integer division; throws ArithmeticException when calcs is empty.
        return sum / calcs.size();
    }
    public long getAvgRemainingDefHpInBattle() {
        if (avgRemainingDefHpInBattle != -1) return avgRemainingDefHpInBattle;
        long sum = 0;
        for (BattleCalculation c : calcs) {
            sum += c.getAvgRemainingDefHpInBattle();
        }
        return sum / calcs.size();
    }
    public long getAvgChDamageInBattles() {
        long sum = 0;
        for (BattleCalculation c : calcs) {
            sum += c.getAvgChFastDamageInBattle();
            sum += c.getAvgChChargeDamageInBattle();
        }
        return sum / calcs.size();
    }
    public long getAvgDefDamageInBattles() {
        long sum = 0;
        for (BattleCalculation c : calcs) {
            sum += c.getAvgDefFastDamageInBattle();
            sum += c.getAvgDefChargeDamageInBattle();
        }
        return sum / calcs.size();
    }

    public double getChScore() {
        // Cached value once prepareForDataStrip has run; needed because calcs may be null later.
        if (chScore != -1) return chScore;
        double ret = 0;
        for (BattleCalculation c : calcs) {
            ret += c.getChScore();
        }
        // Empty list yields 0 instead of dividing by zero.
        if (calcs.size() > 0) ret /= (double)(calcs.size());
        return ret;
    }

    /**
     * Must be called before stripForTransfer: the averages and score read calcs, which is null
     * afterwards.
     */
    public void prepareForDataStrip() {
        if (calcs != null && calcs.size() > 0 && calcs.get(0).battleData != null)
            this.representChallenger = calcs.get(0).battleData.challenger;
        // keep some data that we need for display
        chScore = getChScore();     // keep
        avgRemainingChHpInBattle = getAvgRemainingChHpInBattle();   // keep
        avgRemainingDefHpInBattle = getAvgRemainingDefHpInBattle(); // keep
    }
    
    
    /**
     * After this, only the cached fields and representChallenger stay usable; methods that loop
     * over calcs would throw.
     */
    public void stripForTransfer() {       // drops all calcs to save memory
        calcs = null;
    }


}
