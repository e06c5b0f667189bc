/*
 * Shows the computed odds and detailed stats of a battle between a challenger and a defender, and
 * lets the user share or leave the result. onCreate takes the battle either as a serialized
 * message string, which it parses, rebuilds and simulates synchronously, or as a finished
 * BattleCalculation. It then fills the static parts of the screen with updateUIInitial. It fills
 * the statistics with updateUIStat only after the first layout pass. The shared fields battleData
 * and receivedMessageType are set first and are read afterwards by the UI, sharing, logging and
 * return code, so they must be assigned before any of those run.
 */
package com.e46.poke;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.e46.poke.battle.BattleCalculation;
import com.e46.poke.battle.BattleData;
import com.e46.poke.battle.BattleHelper;
import com.e46.poke.battle.BattleTask;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.SendButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Activity for a single battle result. All of its state is filled in onCreate and is not rebuilt
 * elsewhere.
 */
public class StatActivity extends AppCompatActivity {

    /**
     * Battle being shown. In the message path it is replaced by the regenerated battle; otherwise
     * it is taken from the passed calculation. The share URL, share text and return message are
     * all built from it.
     */
    BattleData battleData;
    /**
     * How the battle arrived. It picks the return-button and instruction texts, the share title,
     * the log event names and which message returnFromView sends back.
     */
    Message.Type receivedMessageType;
    /**
     * Receives results from the share SendButton. It is created in onCreate before
     * updateBattleButtonLink registers its callback, and onActivityResult feeds results into it.
     */
    CallbackManager callbackManager;
    private PokeLogger pokeLogger;

    /**
     * Prepended to every analytics event name from this screen, for example "BattleView_" +
     * "Back_Tapped". It is also handed to the ad listener.
     */
    private String logPrefix = "BattleView_";

    /**
     * Loads the battle from one of two intent shapes, logs how it was loaded, and then drives the
     * UI setup in a fixed order: static fields first, statistics after layout, then the share
     * button and ads. If the message payload cannot be deserialized, the activity logs the error
     * and finishes without showing anything.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView because the inflated layout contains the SDK's SendButton
        // widget.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_stat);
        // Must precede updateUIInitial and updateUIStat, which look up resource names, base stats
        // and levels through Pokedex.sharedInstance.
        Pokedex.init(this); // make sure our pokedex is initialized

        pokeLogger = new PokeLogger(this);
        // Created here so the callback registered later in updateBattleButtonLink and the
        // forwarding in onActivityResult use the same manager.
        callbackManager = CallbackManager.Factory.create();

        // Check if we got the right info (a challenge string)
        BattleCalculation battleCalc = null;
        Intent intent = getIntent();
        // A message string means the battle still has to be calculated here. Without it, the
        // intent must carry a finished BattleCalculation under BATTLE_CALC_EXTRA.
        if(intent.hasExtra(SplashActivity.MESSAGE_EXTRA) == true) {
            // Get message
            String messageStr = intent.getStringExtra(SplashActivity.MESSAGE_EXTRA);
            // Parses the raw string into a typed message whose payload holds the battle JSON.
            Message message = new Message(messageStr);

            // Deserialize data
            battleData = BattleData.fromJsonString(message.getPayloadAsString());
            // Kept so the UI and the return logic know whether this was a challenge answer, a
            // practice battle or a plain link.
            receivedMessageType = message.getType();

            // Calculate stats
            if (battleData != null) {
                // Only the challenger and defender from the payload are carried over;
                // generateBattle rebuilds the rest of the battle data from those two.
                battleData = BattleHelper.generateBattle(battleData.challenger, battleData.defender);

                // Log how the battle was loaded
                if (receivedMessageType == Message.Type.CHALLENGE_BATTLE)
                    pokeLogger.logEvent(logPrefix+"LoadedAnswer",battleData.getAsBundle());
                else if(receivedMessageType == Message.Type.PRACTICE_BATTLE)
                    pokeLogger.logEvent(logPrefix+"LoadedPractice",battleData.getAsBundle());
                else
                    pokeLogger.logEvent(logPrefix+"LoadedLink",battleData.getAsBundle());

                // Marks the start of the synchronous simulation so its duration can be logged as
                // CalculationTime.
                long startTime = System.currentTimeMillis();
                // The simulation runs through executeSync, so it blocks onCreate until every
                // calculation returns.
                BattleTask battleTask = new BattleTask(null);
                battleTask.setLogger(pokeLogger);
                // Produces one or more partial calculations for the same matchup, which are
                // combined below.
                ArrayList<BattleCalculation> calcs = battleTask.executeSync(battleData.challenger, battleData.defender, 0);

                // A fresh calculation seeded with the battle data acts as the accumulator. Each
                // partial result is merged into it, so its averages and win percentage cover all
                // simulations.
                battleCalc = new BattleCalculation(battleData);
                for(BattleCalculation calc : calcs)
                    battleCalc.mergeInPlace(calc);

                // Win chance as a fraction.
                double chTotalPercent = battleCalc.getChallengerWinPercent();
                int battleLength = battleCalc.getAvgBattleLength();
                // Converts the fraction to a whole percent. For example, 0.634 becomes round(63.4)
                // = 63.
                int chTotalWinPercentage = (int)Math.round(100.0 * chTotalPercent);
                long executionTime = System.currentTimeMillis() - startTime;

                // Adds the rounded odds, the elapsed milliseconds and the average battle length to
                // the battle's own bundle fields in a single OddsCalculated event.
                Bundle bundle = battleData.getAsBundle();
                bundle.putInt("ChallengerWinPercent",chTotalWinPercentage);
                bundle.putLong("CalculationTime",executionTime);
                bundle.putInt("AvgBattleLength",battleLength);
                pokeLogger.logEvent(logPrefix + "OddsCalculated",bundle);

                // Also writes the elapsed time to standard output.
                System.out.println("CalculationTime: " + executionTime);
            }
            else{
                // Logs the raw message alongside the error so the failing input can be seen in
                // analytics.
                Bundle bundle = new Bundle();
                bundle.putString("ErrorMsg","Error deserializing battle: " + message);
                pokeLogger.logEvent(logPrefix + "Load_Error",bundle);
                // Nothing to show without a battle.
                finish();
                // Returns so that none of the UI setup below runs against a null battleData.
                return;
            }
        } else {
            // Get battle data and constants
            battleCalc = (BattleCalculation)getIntent().getSerializableExtra(SplashActivity.BATTLE_CALC_EXTRA);
            // In this path the battle data comes from the calculation itself, so the two always
            // match.
            battleData = battleCalc.battleData;

            // A defender in a gym turns this into a gym battle; every other pre-calculated battle
            // is treated as practice.
            if(battleData.defender.isInGym == true) {
                receivedMessageType = Message.Type.GYM_BATTLE;
                pokeLogger.logEvent(logPrefix + "LoadedGym",battleData.getAsBundle());
            }else {
                receivedMessageType = Message.Type.PRACTICE_BATTLE;
                pokeLogger.logEvent(logPrefix + "LoadedPractice",battleData.getAsBundle());
            }
        }


        // Increment battles
        PokeRate.sharedInstance(this).incrementBattles(this);

        // Depends on battleData and receivedMessageType, which both branches above have set by
        // this point.
        updateUIInitial();

        // Make battleCalc final for in-class usage (yay java)
        final BattleCalculation retainedCalc = battleCalc;

        // Start UI update in layout OnGlobalLayoutListener, so we have accurate measurements
        View rootView = findViewById(R.id.rootView).getRootView();
        // Listens on the root view, whose global layout callback fires once the view tree has been
        // measured and laid out.
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        // Defers the statistics until after layout, so the views they size already have measured
        // dimensions.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()  {
            public void onGlobalLayout() {
                // Recomputes the percent from the calculation, so this works the same in both
                // loading paths.
                double chTotalPercent = retainedCalc.getChallengerWinPercent();
                int chWinPercentage = (int)Math.round(100.0 * chTotalPercent);
                updateUIStat(retainedCalc, chWinPercentage);

                // Unregister again to prevent it from getting called often
                View rootView = findViewById(R.id.rootView).getRootView();
                // Removing the listener makes the statistics fill in once, not on every later
                // layout pass.
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // Needs battleData and receivedMessageType, since the share URL and title are built from
        // them.
        updateBattleButtonLink();

        // Starts the banner ad request last, after the battle content is set up.
        initAdView();
    }

    /**
     * Fills in the battle overview and adapts the layout to the window size
     */
    private void updateUIInitial() {
        // Scroll to top of scrollview
        View rootView = findViewById(R.id.rootView).getRootView();
        // Registers a one-shot layout listener that scrolls the ScrollView to the top after the
        // first layout.
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Both fullScroll and pageScroll toward the top are issued so the view ends up at its
            // very top once layout is complete.
            public void onGlobalLayout() {
                ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
                scrollView.fullScroll(ScrollView.FOCUS_UP);
                scrollView.pageScroll(ScrollView.FOCUS_UP);

                // Unregister again to prevent it from getting called often
                View rootView = findViewById(R.id.rootView).getRootView();
                // Without this the listener would scroll back to the top on every layout pass,
                // fighting the user's scrolling.
                rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // Reduce the send button widths on narrow screens
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A screen counts as narrow when it is at most 316 dp plus 20 px wide. For example, at
        // density 2 the threshold is 652 px, so a 640 px wide screen shrinks both send buttons to
        // 138 dp = 276 px.
        if(metrics.widthPixels <= 316.0f * metrics.density + 20.0f) {
            int reducedWidth = (int)(138.0f * metrics.density);
            // Changes the existing layout params in place, before the first layout, so no extra
            // request is needed.
            findViewById(R.id.sendNativeButton).getLayoutParams().width = reducedWidth;
            findViewById(R.id.fb_send_button).getLayoutParams().width = reducedWidth;
        }

        ImageView challengerIv = (ImageView)findViewById(R.id.challengerImageView);
        String chResName = Pokedex.sharedInstance.getResourceName(battleData.challenger.name);
        // Looks the drawable up by name at runtime. getIdentifier returns 0 when no drawable with
        // that name exists in the package.
        int chResourceId = getResources().getIdentifier(chResName, "drawable", "com.e46.poke");
        challengerIv.setImageResource(chResourceId);

        TextView nameView = (TextView)findViewById(R.id.challangerMonsterName);
        nameView.setText(battleData.challenger.name);
        TextView cpView = (TextView)findViewById(R.id.challangerMonsterCp);
        cpView.setText("CP: " + battleData.challenger.cp);
        TextView hpView = (TextView)findViewById(R.id.challangerMonsterHp);
        // Prefixes "Est. " when the HP value was estimated, for example "Est. HP: 120".
        hpView.setText((battleData.challenger.hpEstimated ? "Est. " : "") + "HP: " + String.valueOf(battleData.challenger.hp));
        TextView movesView = (TextView)findViewById(R.id.challangerMonsterMoves);
        movesView.setText(battleData.challenger.getSingleLineMoveString());

        ImageView defenderIv = (ImageView)findViewById(R.id.answerImageView);
        String defResName = Pokedex.sharedInstance.getResourceName(battleData.defender.name);
        int defResourceId = getResources().getIdentifier(defResName, "drawable", "com.e46.poke");
        defenderIv.setImageResource(defResourceId);

        TextView defNameView = (TextView)findViewById(R.id.answerMonsterName);
        defNameView.setText(battleData.defender.name);
        TextView defCpView = (TextView)findViewById(R.id.answerMonsterCp);
        defCpView.setText("CP: " + battleData.defender.cp);
        TextView defHpView = (TextView)findViewById(R.id.answerMonsterHp);
        // Mirrors the challenger block for the defender's image, name, CP, HP and moves.
        defHpView.setText((battleData.defender.hpEstimated ? "Est. " : "") + "HP: " + String.valueOf(battleData.defender.hp));
        TextView defMovesView = (TextView)findViewById(R.id.answerMonsterMoves);
        defMovesView.setText(battleData.defender.getSingleLineMoveString());

        TextView chChanceLabel = (TextView)findViewById(R.id.chChanceLabel);
        TextView defChanceLabel = (TextView)findViewById(R.id.defChanceLabel);
        // Both percent labels get the same width-based size, so the two halves of the screen stay
        // symmetric.
        chChanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getWinPercentFontSize());
        defChanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getWinPercentFontSize());

        // Update instructions of return button and battle send instruction depending on messageType
        Button returnButton = (Button)findViewById(R.id.returnButton);
        // The return button and the send instruction change with the way the battle arrived.
        TextView sendInstruction = (TextView)findViewById(R.id.battleSendInstruction);

        // Gym battles share the practice texts. Message types not listed here leave the texts from
        // the layout unchanged.
        switch (receivedMessageType) {
            case PRACTICE_BATTLE:
            case GYM_BATTLE:
                // Set instruction and text values
                returnButton.setText(R.string.stat_return_practice);
                sendInstruction.setText(R.string.stat_instruction_practice);
                break;
            case CHALLENGE_BATTLE:
                // Set instruction and text values
                returnButton.setText(R.string.stat_return_answer);
                sendInstruction.setText(R.string.stat_send_instruction_answer);
                break;
            case BATTLE:
                // Set instruction and text values
                returnButton.setText(R.string.stat_return_new);
                sendInstruction.setText(R.string.stat_instruction_new);
                break;
        }

        View gymImage = findViewById(R.id.gymImage);
        // INVISIBLE rather than GONE keeps the space of the gym image, so the layout does not
        // shift between gym and non-gym battles.
        gymImage.setVisibility(battleData.defender.isInGym ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Fills every statistic row from the merged calculation. Each row goes through
     * updateProgressStyled (a proportional bar pair) or updateStatRow/updateStatRowDetailed
     * (side-by-side text). It runs once, from the layout listener in onCreate, with the win
     * percent already rounded by the caller.
     */
    private void updateUIStat(BattleCalculation battleCalc, int chWinPercent) {
        // Uses the calculation's own battle data, which onCreate has also stored in the field.
        BattleData battleData = battleCalc.battleData;

        // Update win percentage contents
        TextView chChanceLabel = (TextView)findViewById(R.id.chChanceLabel);
        // The two labels always add up to 100. For example, 63 gives "63%" and "37%".
        chChanceLabel.setText(chWinPercent + "%");
        TextView defChanceLabel = (TextView)findViewById(R.id.defChanceLabel);
        defChanceLabel.setText((100 - chWinPercent) + "%");

        // Extract win counts
        int chWonCount = (int)(battleCalc.getChallengerWinPercent() * battleCalc.getBattleCount());
        int defWonCount = (int)(battleCalc.getBattleCount() - chWonCount);

        // Overview rows
        updateProgressStyled(R.id.battlesWon,"Simulations won",chWonCount,defWonCount);

        // A side in a gym starts with double HP. For example, 100 HP in a gym is shown as "200 (2x
        // in Gym)".
        int leftHp = battleData.challenger.hp * (battleData.challenger.isInGym ? 2 : 1);
        int rightHp = battleData.defender.hp * (battleData.defender.isInGym ? 2 : 1);

        // Custom labels carry the gym note. The defender's note comes first because its label sits
        // on the right, mirroring the challenger's.
        updateProgressStyled(R.id.startHp,"Start HP",leftHp,rightHp,
                    (leftHp + rightHp) / 100.0f,
                    String.valueOf(leftHp) + (battleData.challenger.isInGym ? " (2x in Gym)" : ""),
                    (battleData.defender.isInGym ? "(2x in Gym) " : "") + rightHp + "");

        // Same sum as leftHp + rightHp. It serves as the common scale for the HP and damage rows
        // below.
        int totalHp = (battleData.challenger.hp * (battleData.challenger.isInGym ? 2 : 1)) +
                      (battleData.defender.hp * (battleData.defender.isInGym ? 2 : 1));

        // Each bar weight is at least 1, so a side that ends at 0 HP still gets a visible sliver.
        // The separator takes the rest of the total, so both bars show the share of all starting
        // HP that remains. For example, with a total of 300 and averages of 50 and 0, the weights
        // are 50, 1 and 250.
        updateProgressStyled(R.id.remaningHp,"Avg HP after battle",
                Math.max(1,(int) battleCalc.getAvgRemainingChHpInBattle()),
                Math.max(1,(int) battleCalc.getAvgRemainingDefHpInBattle()),

                // Add remaining space to total damage to not skew the ratios
                // getRemainingX can go to 0, but since (a) our minimum is one HP (you can't really get to 0 and (b) it fixes skewed ratios, this works well)
                totalHp - (int) battleCalc.getAvgRemainingChHpInBattle() - (int) battleCalc.getAvgRemainingDefHpInBattle());

        // Total fast damage
        updateProgressStyled(R.id.totalFastDamage,"Avg fast damage per battle", (int) battleCalc.getAvgChFastDamageInBattle(), (int) battleCalc.getAvgDefFastDamageInBattle(),
                // Add remaining space to total damage to not skew the ratios
                totalHp - (int) battleCalc.getAvgChFastDamageInBattle() - (int) battleCalc.getAvgDefFastDamageInBattle());
        // Charge damage uses the same scaling as the fast damage row. The separator absorbs
        // whatever part of the total HP is not covered by either side's average.
        updateProgressStyled(R.id.totalChargeDamage,"Avg charge damage per battle", (int) battleCalc.getAvgChChargeDamageInBattle(), (int) battleCalc.getAvgDefChargeDamageInBattle(),
                // Add remaining space to total damage to not skew the ratios
                totalHp - (int) battleCalc.getAvgChChargeDamageInBattle() - (int) battleCalc.getAvgDefChargeDamageInBattle());

        // Get poke data for stats
        PokeData chPoke = Pokedex.sharedInstance.getPokeData(battleData.challenger.name);
        // Base stats and names come from the Pokedex entry matching each side's name.
        PokeData defPoke = Pokedex.sharedInstance.getPokeData(battleData.defender.name);

        // Round original multiplier to two decimals
        double chRoundedOrigMultiplier = ((double) Math.round(100 * battleData.chLevelMultiplier)) / 100.0;
        double defRoundedOrigMultiplier = ((double) Math.round(100 * battleData.defLevelMultiplier)) / 100.0;

        // Closest level for the multiplier
        double chUserMultiplier = Pokedex.sharedInstance.getClosestLevelForMp(battleData.chLevelMultiplier);
        double defUserMultiplier = Pokedex.sharedInstance.getClosestLevelForMp(battleData.defLevelMultiplier);

        // Round level to halves
        double chRoundedUserMultiplier = ((double) Math.round(2 * chUserMultiplier)) / 2.0;
        double defRoundedUserMultiplier = ((double) Math.round(2 * defUserMultiplier)) / 2.0;

        // Remove trailing .0 if there
        String chRoundedUserMultiplierStr = "";
        // A whole number prints without ".0". For example, 25.0 becomes "25" while 25.5 stays
        // "25.5".
        if(Math.round(chRoundedUserMultiplier) == chRoundedUserMultiplier)
            chRoundedUserMultiplierStr = String.valueOf((int)chRoundedUserMultiplier);
        else
            chRoundedUserMultiplierStr = String.valueOf(chRoundedUserMultiplier);
        String defRoundedUserMultiplierStr = "";
        if(Math.round(defRoundedUserMultiplier) == defRoundedUserMultiplier)
            defRoundedUserMultiplierStr = String.valueOf((int)defRoundedUserMultiplier);
        else
            defRoundedUserMultiplierStr = String.valueOf(defRoundedUserMultiplier);

        // Shows the level with the rounded multiplier in brackets, for example "25.5 (0.67x)".
        updateStatRow(R.id.levelRow, "Est. Level", chRoundedUserMultiplierStr + " (" + chRoundedOrigMultiplier + "x)", defRoundedUserMultiplierStr + " (" + defRoundedOrigMultiplier + "x)");

        // Update base stats
        updateStatRow(R.id.attackRow, "Attack",
                chPoke.baseAttack + " x " + chRoundedOrigMultiplier + " = " + (int) (chPoke.baseAttack * chRoundedOrigMultiplier),
                ((int) (defPoke.baseAttack * defRoundedOrigMultiplier)) + " = " + defPoke.baseAttack + " x " + defRoundedOrigMultiplier);

        // Same layout as the attack row, using base defense.
        updateStatRow(R.id.defenseRow, "Defense",
                chPoke.baseDefense + " x " + chRoundedOrigMultiplier + " = " +(int) (chPoke.baseDefense * chRoundedOrigMultiplier),
                ((int) (defPoke.baseDefense * defRoundedOrigMultiplier)) + " = " + defPoke.baseDefense + " x " + defRoundedOrigMultiplier);

        // Update type row
        updateStatRow(R.id.typeRow, "Type", Pokedex.sharedInstance.getTypeStringForPoke(chPoke.name), Pokedex.sharedInstance.getTypeStringForPoke(defPoke.name));

        // Update fast move stats
        updateStatRowDetailed(R.id.fastNameRow, "", battleData.chFastMove.name, battleData.defFastMove.name, true, 16);
        // A move without a type shows "Mixed".
        updateStatRow(R.id.fastTypeRow, "Type",
            battleData.chFastMove.type != null ? battleData.chFastMove.type : "Mixed",
            battleData.defFastMove.type != null ? battleData.defFastMove.type : "Mixed");
        // Power and duration come straight from the move definitions.
        updateStatRow(R.id.fastPowerRow, "Power", String.valueOf(battleData.chFastMove.power), String.valueOf(battleData.defFastMove.power));
        updateStatRow(R.id.fastDurationRow, "Duration", battleData.chFastMove.durationMs + "ms", battleData.defFastMove.durationMs + "ms");

        // Type bonuses
        double chEffect = battleData.chFastMoveB.typeBonus;
        double defEffect = battleData.defFastMoveB.typeBonus;
        // Turns a multiplier into a signed percent change. For example, 1.25 gives "+25%", 0.8
        // gives "-20%", and 1.0 gives "+0%", since zero also gets a plus sign.
        String chTypeBonusStr = ((int)Math.round(100.0 * (chEffect - 1.0))) >= 0 ? "+" : "";
        chTypeBonusStr += (int)Math.round(100.0 * (chEffect - 1.0)) + "%";
        String defTypeBonusStr = ((int)Math.round(100.0 * (defEffect - 1.0))) >= 0 ? "+" : "";
        defTypeBonusStr += (int)Math.round(100.0 * (defEffect - 1.0)) + "%";
        // Detail rows use a 12 dip title to set them apart from the main rows.
        updateStatRowDetailed(R.id.fastEffectRow, "Effect against opponent", chTypeBonusStr, defTypeBonusStr, false, 12);

        // Same type bonuses
        double chStabEffect = battleData.chFastMoveB.stabBonus;
        double defStabEffect = battleData.defFastMoveB.stabBonus;
        String chStabBonusStr = ((int)Math.round(100.0 * (chStabEffect - 1.0))) >= 0 ? "+" : "";
        chStabBonusStr += (int)Math.round(100.0 * (chStabEffect - 1.0)) + "%";
        String defStabBonusStr = ((int)Math.round(100.0 * (defStabEffect - 1.0))) >= 0 ? "+" : "";
        defStabBonusStr += (int)Math.round(100.0 * (defStabEffect - 1.0)) + "%";
        updateStatRowDetailed(R.id.fastStabRow, "Same type bonus", chStabBonusStr, defStabBonusStr, false, 12);


        // DPS and damage
        double chRoundedDamage = ((double) Math.round(10 * battleData.chFastMoveB.damagePerSec)) / 10.0;
        double defRoundedDamage = ((double) Math.round(10 * battleData.defFastMoveB.damagePerSec)) / 10.0;
        updateStatRow(R.id.fastDamageRow, "List DPS", chRoundedDamage + " / sec", defRoundedDamage + " / sec");

        // Damage in battle
        int chDamPerAttack = (int) (1 + Math.floor(0.5 * battleData.chCombatStrength * battleData.chFastMoveB.effectiveDamage)); // 1 + int { 0.5 * power * ( attack / defense ) }
        int defDamPerAttack = (int) (1 + Math.floor(0.5 * battleData.defCombatStrength * battleData.defFastMoveB.effectiveDamage)); // 1 + int { 0.5 * power * ( attack / defense ) }
        updateStatRowDetailed(R.id.fastDamInBattle, "Damage in this battle", chDamPerAttack + " / attack", defDamPerAttack + " / attack", false, 12);

        // Attack rate
        String chAttackRateStr = "~" + (battleData.chFastMove.durationMs + (battleData.challenger.isInGym ? 2000 : 150)) + "ms";
        String defAttackRateStr = "~" + (battleData.defFastMove.durationMs + (battleData.defender.isInGym ? 2000 : 150)) + "ms";
        updateStatRowDetailed(R.id.fastAttackRate, "Attack rate in this battle", chAttackRateStr, defAttackRateStr,false, 12);

        // Energy
        int chEnergyRatio = (int)(100.0 * -(double)battleData.chFastMove.energyDelta / battleData.chChargeMove.energyDelta);
        int defEnergyRatio = (int)(100.0 * -(double)battleData.defFastMove.energyDelta / battleData.defChargeMove.energyDelta);
        updateStatRow(R.id.fastEnergyRow, "Energy", battleData.chFastMove.energyDelta + " (" + chEnergyRatio + "%)",
                                                     battleData.defFastMove.energyDelta + " (" + defEnergyRatio + "%)");

        // Charge move stats
        updateStatRowDetailed(R.id.chargeNameRow, "", battleData.chChargeMove.name, battleData.defChargeMove.name, true, 16);
        updateStatRow(R.id.chargeTypeRow,"Type",
                battleData.chChargeMove.type != null ? battleData.chChargeMove.type : "Mixed",
                battleData.defChargeMove.type != null ? battleData.defChargeMove.type : "Mixed");
        updateStatRow(R.id.chargePowerRow, "Power", String.valueOf(battleData.chChargeMove.power), String.valueOf(battleData.defChargeMove.power));
        updateStatRow(R.id.chargeDurationRow, "Duration", battleData.chChargeMove.durationMs + "ms", battleData.defChargeMove.durationMs + "ms");

        // Type bonuses
        chEffect = battleData.chChargeMoveB.typeBonus;
        defEffect = battleData.defChargeMoveB.typeBonus;
        chTypeBonusStr = ((int)Math.round(100.0 * (chEffect - 1.0))) >= 0 ? "+" : "";
        chTypeBonusStr += (int)Math.round(100.0 * (chEffect - 1.0)) + "%";
        defTypeBonusStr = ((int)Math.round(100.0 * (defEffect - 1.0))) >= 0 ? "+" : "";
        defTypeBonusStr += (int)Math.round(100.0 * (defEffect - 1.0)) + "%";
        updateStatRowDetailed(R.id.chargeEffectRow, "Effect against opponent", chTypeBonusStr, defTypeBonusStr, false, 12);

        // Same type bonuses
        chStabEffect = battleData.chChargeMoveB.stabBonus;
        defStabEffect = battleData.defChargeMoveB.stabBonus;
        chStabBonusStr = ((int)Math.round(100.0 * (chStabEffect - 1.0))) >= 0 ? "+" : "";
        chStabBonusStr += (int)Math.round(100.0 * (chStabEffect - 1.0)) + "%";
        defStabBonusStr = ((int)Math.round(100.0 * (defStabEffect - 1.0))) >= 0 ? "+" : "";
        defStabBonusStr += (int)Math.round(100.0 * (defStabEffect - 1.0)) + "%";
        updateStatRowDetailed(R.id.chargeStabRow, "Same type bonus", chStabBonusStr, defStabBonusStr, false, 12);

        // DPS and damage
        chRoundedDamage = ((double) Math.round(10 * battleData.chChargeMoveB.damagePerSec)) / 10.0;
        defRoundedDamage = ((double) Math.round(10 * battleData.defChargeMoveB.damagePerSec)) / 10.0;
        updateStatRow(R.id.chargeDamageRow, "List DPS", chRoundedDamage + " / sec", defRoundedDamage + " / sec");

        // Charge energy is shown as the raw delta, with no ratio.
        updateStatRow(R.id.chargeEnergyRow, "Energy", battleData.chChargeMove.energyDelta + "", battleData.defChargeMove.energyDelta + "");

        // Damage in battle
        chDamPerAttack = (int) (1 + Math.floor(0.5 * battleData.chCombatStrength * battleData.chChargeMoveB.effectiveDamage)); // 1 + int { 0.5 * power * ( attack / defense ) }
        defDamPerAttack = (int) (1 + Math.floor(0.5 * battleData.defCombatStrength * battleData.defChargeMoveB.effectiveDamage)); // 1 + int { 0.5 * power * ( attack / defense ) }
        updateStatRowDetailed(R.id.chargeDamInBattle, "Damage in this battle", chDamPerAttack + " / attack", defDamPerAttack + " / attack", false, 12);

        // Attack rate
        String chChargeFreqStr = "too long to use";
        // -1 means the calculation has no average charge frequency, which is shown as "too long to
        // use". Otherwise milliseconds become seconds to one decimal. For example, 12345 ms gives
        // "~12.3s".
        if(battleCalc.getAvgChChargeFrequency() != -1) {
            double avgChChargeFrequencyInSec = battleCalc.getAvgChChargeFrequency() / 1000.0;
            double roundedAvgChChargeFrequency = ((double) Math.round(10 * avgChChargeFrequencyInSec)) / 10.0;
            chChargeFreqStr = "~" + roundedAvgChChargeFrequency + "s";
        }
        String defChargeFreqStr = "too long to use";
        if(battleCalc.getAvgDefChargeFrequency() != -1) {
            double avgDefChargeFrequencyInSec = battleCalc.getAvgDefChargeFrequency() / 1000.0;
            double roundedAvgDefChargeFrequency = ((double) Math.round(10 * avgDefChargeFrequencyInSec)) / 10.0;
            defChargeFreqStr = "~" + roundedAvgDefChargeFrequency + "s";
        }
        updateStatRowDetailed(R.id.chargeAttackRate, "Attack rate in this battle", chChargeFreqStr, defChargeFreqStr, false, 12);

        // Dodge
        // Each side's difficulty label depends on whether the opponent is in a gym. A gym opponent
        // overrides the ratio entirely.
        updateStatRowDetailed(R.id.chargeDodgedRatio, "Dodge difficulty",
                dodgeRatioToText(battleCalc.getChChargeDodgeRatio(),battleData.defender.isInGym),
                dodgeRatioToText(battleCalc.getDefChargeDodgeRatio(),battleData.challenger.isInGym),
                false, 12);
    }

    /**
     * Maps a dodge ratio to a word. An opponent in a gym always gives "no dodge", and -1 gives
     * "not enough data". Otherwise, below 0.3 is extremely hard, below 0.4 hard, below 0.55
     * average, below 0.65 easy, and the rest quite easy. For example, 0.5 gives "average".
     */
    private String dodgeRatioToText(double ratio,boolean opponentIsInGym) {
        return opponentIsInGym ? "no dodge" : (ratio == -1 ? "not enough data" : (ratio < 0.3 ? "extremely hard" : (ratio < 0.4 ? "hard" : (ratio < 0.55 ? "average" : (ratio < 0.65 ? "easy" : "quite easy")))));
    }

    /**
     * Single progress bar variant. value is a fraction scaled to 0–100, and the two labels show
     * the rounded progress and its complement. For example, 0.634 gives 63 and 37.
     */
    private void updateProgress(int resourceId, String title, double value) {
        View includeView = findViewById(resourceId);

        ProgressBar progressBar = (ProgressBar)includeView.findViewById(R.id.progress);
        progressBar.setMax(100);
        progressBar.setProgress((int)Math.round(100 * value ));

        // Tints the bar's drawable with the win color using additive blending.
        progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.progressWin), PorterDuff.Mode.ADD);

        TextView titleView = (TextView)includeView.findViewById(R.id.title);
        titleView.setText(title);

        TextView strengthLeft = (TextView)includeView.findViewById(R.id.scoreLabel1);
        TextView strengthRight = (TextView)includeView.findViewById(R.id.scoreLabel2);
        // Reads the value back from the bar, so the labels show the same rounded number as the bar
        // itself.
        strengthLeft.setText(String.valueOf(progressBar.getProgress()));
        strengthRight.setText(String.valueOf(100 - progressBar.getProgress()));
    }

    /**
     * Updates a progress view with 2 bars, color coded
     * @param resourceId The resource of the view
     * @param title The title of the view
     * @param leftValue The value of the left bar
     * @param rightValue The value of the right bar
     */
    private void updateProgressStyled(int resourceId, String title, int leftValue, int rightValue) {
        // Default separator weight is 1% of the combined values. For example, 634 + 366 gives a
        // weight of 10 out of 1010.
        updateProgressStyled(resourceId,title,leftValue,rightValue,(leftValue + rightValue) / 100.0f);
    }
    /**
     * The three views share a horizontal LinearLayout and are sized only by weight, with width 0.
     * Their lengths are therefore proportional to leftValue, rightValue and separatorValue, and
     * the labels show the raw integers.
     */
    private void updateProgressStyled(int resourceId, String title, int leftValue, int rightValue, float separatorValue) {
        View includeView = findViewById(resourceId);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        View leftBar = includeView.findViewById(R.id.leftBar);
        // The height is the density truncated to an int, times 9. For example, density 2.625 gives
        // 18 px.
        leftBar.setLayoutParams(new LinearLayout.LayoutParams(0,(int)metrics.density*9,leftValue));
        View rightBar = includeView.findViewById(R.id.rightBar);
        rightBar.setLayoutParams(new LinearLayout.LayoutParams(0,(int)metrics.density*9,rightValue));
        View separator = includeView.findViewById(R.id.separator);
        separator.setLayoutParams(new LinearLayout.LayoutParams(0,(int)metrics.density*9,separatorValue));

        TextView titleView = (TextView)includeView.findViewById(R.id.title);
        titleView.setText(title);

        TextView strengthLeft = (TextView)includeView.findViewById(R.id.scoreLabel1);
        TextView strengthRight = (TextView)includeView.findViewById(R.id.scoreLabel2);
        strengthLeft.setText(String.valueOf(leftValue));
        strengthRight.setText(String.valueOf(rightValue));
    }

    /**
     * Updates a progress view with 2 bars, color coded, with custom string values for the labels
     * @param resourceId The resource of the view
     * @param title The title of the view
     * @param leftValue The value of the left bar
     * @param rightValue The value of the right bar
     * @param leftStr The string to show for the left value
     * @param rightStr The string to show for the right value
     */
    private void updateProgressStyled(int resourceId, String title, int leftValue, int rightValue, float separatorValue, String leftStr, String rightStr) {
        // Same weighted sizing as the overload above, but the labels show caller-supplied text, so
        // they can carry notes such as "(2x in Gym)".
        View includeView = findViewById(resourceId);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        View leftBar = includeView.findViewById(R.id.leftBar);
        leftBar.setLayoutParams(new LinearLayout.LayoutParams(0,(int)metrics.density*9,leftValue));
        View rightBar = includeView.findViewById(R.id.rightBar);
        rightBar.setLayoutParams(new LinearLayout.LayoutParams(0,(int)metrics.density*9,rightValue));
        View separator = includeView.findViewById(R.id.separator);
        separator.setLayoutParams(new LinearLayout.LayoutParams(0,(int)metrics.density*9,separatorValue));

        TextView titleView = (TextView)includeView.findViewById(R.id.title);
        titleView.setText(title);

        TextView strengthLeft = (TextView)includeView.findViewById(R.id.scoreLabel1);
        TextView strengthRight = (TextView)includeView.findViewById(R.id.scoreLabel2);
        strengthLeft.setText(leftStr);
        strengthRight.setText(rightStr);
    }

    /**
     * Sizes two bars in pixels from the measured width of the left area, so it only gives real
     * widths after layout. titleTextSize must be non-null here because the text padding below
     * unboxes it. maxValue scales both bars and must be non-zero.
     */
    private void updateStatBarRow(int resourceId, String title, int leftValue, int rightValue, int maxValue, Integer titleTextSize) {
        View includeView = findViewById(resourceId);

        TextView titleView = (TextView)includeView.findViewById(R.id.title);
        titleView.setText(String.valueOf(title));
        if(titleTextSize != null)
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);

        View leftArea = includeView.findViewById(R.id.leftArea);
        int totalWidth = leftArea.getMeasuredWidth();

        // Digit count of the larger value, used to reserve room for its label. For example, 998
        // gives ceil(2.999) = 3.
        int maxDigits = (int)Math.ceil(Math.log10(leftValue > rightValue ? leftValue : rightValue));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int marginsInLayout = (int)metrics.density * 10;

        // Reserve space for number (instead of "2" it could show "998")
        int textPadding = (int) (( (titleTextSize / 1.6) * maxDigits + marginsInLayout) * metrics.density);

        // Determine bar widths
        int maxWidth = totalWidth - textPadding;
        // Integer arithmetic. For example, 400 px available, value 50 and max 200 give 100 px.
        int leftWidth = maxWidth * leftValue / maxValue;
        int rightWidth = maxWidth * rightValue / maxValue;

        View leftBar = includeView.findViewById(R.id.leftBar);
        ViewGroup.LayoutParams layoutParams = leftBar.getLayoutParams();
        // Changes the existing layout params object in place, without replacing it.
        layoutParams.width = leftWidth;

        TextView leftTextView = (TextView)includeView.findViewById(R.id.leftText);
        leftTextView.setText(String.valueOf(leftValue));

        View rightBar = includeView.findViewById(R.id.rightBar);
        layoutParams = rightBar.getLayoutParams();
        layoutParams.width = rightWidth;

        TextView rightTextView = (TextView)includeView.findViewById(R.id.rightText);
        rightTextView.setText(String.valueOf(rightValue));
    }

    /**
     * Plain row: regular weight with a 16 dip title.
     */
    private void updateStatRow(int resourceId, String title, String left, String right) {
        updateStatRowDetailed(resourceId, title, left, right, false, 16);
    }

    /**
     * Writes a title with a left and right value. isBold applies to all three texts, and
     * titleTextSize is applied only when non-null. Either value shrinks to 14 dip when it is
     * longer than 14 characters, so long move names still fit.
     */
    private void updateStatRowDetailed(int resourceId, String title, String left, String right, boolean isBold, Integer titleTextSize) {
        View includeView = findViewById(resourceId);

        TextView titleView = (TextView)includeView.findViewById(R.id.title);
        titleView.setText(title);
        if(isBold)
            titleView.setTypeface(null, Typeface.BOLD);
        if(titleTextSize != null)
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);

        TextView leftView = (TextView)includeView.findViewById(R.id.left);
        leftView.setText(left);
        if(left.length() > 14)
            leftView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        if(isBold)
            leftView.setTypeface(null, Typeface.BOLD);

        TextView rightView = (TextView)includeView.findViewById(R.id.right);
        rightView.setText(right);
        if(isBold)
            rightView.setTypeface(null, Typeface.BOLD);
        if(right.length() > 14)
            rightView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }

    /**
     * Returns the font size for the win percentage labels, based on the display width
     * @return The font size that should be used for the win percentage labels
     */
    private float getWinPercentFontSize() {
        // The percent font scales with the screen width. Half of the width minus 30 px, divided by
        // four times the scaled density, gives the size in dip. For example, 1080 px at scaled
        // density 3 gives 525 / 12 = 43.75.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Subtract margins for minimum spacing
        int sectionWidth = (size.x - 30) / 2;
        return sectionWidth / (metrics.scaledDensity * 4.0f);
    }

    public void initAdView() {
        // Look up the AdView as a resource and load a request.
        AdView mAdView = (AdView) findViewById(R.id.StatAdView);

        AdRequest adRequest;
        // Build fingerprints containing "generic", as emulator images typically have, request ads
        // for a registered test device. All other builds send a plain request.
        if(Build.FINGERPRINT.contains("generic")) {
            // Load the adView with a test Device
            adRequest = new AdRequest.Builder()
                    .addTestDevice("292B3A7F1C24FD371D0C86BFCE4A8F18")
                    .build();
        }else {
            // Request without a testDevice
            adRequest = new AdRequest.Builder()
                    .build();
        }

        // The listener reports ad events under this screen's log prefix.
        mAdView.setAdListener(new PokeAdListener(pokeLogger,logPrefix));
        mAdView.loadAd(adRequest);
    }

    /**
     * Opens the info screen with request code 2. onActivityResult has no branch for that code, so
     * its result falls through to the forwarding path.
     */
    public void showInfo(View view) {
        pokeLogger.logEvent(logPrefix + "Info_Tapped",null);

        Intent intent = new Intent(StatActivity.this, InfoActivity.class);

        // Bring up the second activity
        startActivityForResult(intent, 2);
    }

    /**
     * Always finishes with RESULT_OK. A practice battle returns the whole battle as a SETUP
     * message, and a challenge answer returns only the challenger as a CHALLENGE message. Any
     * other type returns an intent without a message.
     */
    public void returnFromView(View view) {
        pokeLogger.logEvent(logPrefix + "Back_Tapped",null);

        // Return data (the player info)
        Intent returnIntent = new Intent();

        Message message = null;
        if(receivedMessageType == Message.Type.PRACTICE_BATTLE)
            message = new Message(battleData.toJson(), Message.Type.SETUP);
        else if(receivedMessageType == Message.Type.CHALLENGE_BATTLE)
            message = new Message(battleData.challenger.toJson(), Message.Type.CHALLENGE);

        if(message != null)
            returnIntent.putExtra(SplashActivity.MESSAGE_EXTRA, message.toString());

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Creates and sets a valid FB share button based on the battle data
     */
    void updateBattleButtonLink() {
         // The share content is built once at startup from the current battle data.
         ShareLinkContent shareLinkContent = createBattleShareLinkContent();

        // Set link
        SendButton sendButton = (SendButton) findViewById(R.id.fb_send_button);
        sendButton.setShareContent(shareLinkContent);

        // Set callback
        sendButton.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                pokeLogger.logEvent(logPrefix + "SendLink_Returned",null);
            }

            @Override
            public void onCancel() {
                pokeLogger.logEvent(logPrefix + "SendLink_Cancel",null);
            }

            @Override
            public void onError(FacebookException error) {
                Bundle bundle = new Bundle();
                bundle.putString("ErrorMsg",error.getMessage());
                pokeLogger.logEvent(logPrefix + "SendLink_Error",bundle);
            }
        });
    }

    /**
     * Creates the share content for the battle
     */
    ShareLinkContent createBattleShareLinkContent() {
        // Get data as strings
        String chStr = battleData.challenger.name + " (" + String.valueOf(battleData.challenger.cp) + ")";
        String defStr = battleData.defender.name + " (" + String.valueOf(battleData.defender.cp) + ")";

        // Build strings
        String contentDescription = "See " + chStr + " versus " + defStr + "!\n\n(PokeChallenge is free, click this link to open or install)";

        // Create the link
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(createBattleUrlString()))
                .setContentTitle(createBattleLinkTitle())
                .setContentDescription(contentDescription)
                .setImageUrl(Uri.parse(SplashActivity.POKE_CHALLENGE_LOGO_URL))
                .build();

        return shareLinkContent;
    }

    /**
     * Creates the title of the battle link. If it's a challenge, it says "challenge answered!"
     */
    public String createBattleLinkTitle() {
        String contentTitle = "Battle Calculation";
        if(receivedMessageType == Message.Type.CHALLENGE_BATTLE) {
            contentTitle = "Challenge answered!";
        }
        return contentTitle;
    }

    /**
     * Creates the URL of the battle, with challenger and defender as query parameters
     */
    public String createBattleUrlString() {
        // Create battle calculation url
        Map<String,String> params = battleData.toStringMap("ch_","def_",true);

        // The encoded pairs become the query of a link on the battle link host, so opening the
        // link can rebuild the same battle.
        String queryString = Message.mapToQueryString(params);

        return "http://" + SplashActivity.BATTLE_BRANCH_LINK + "?" + queryString;
    }

    /**
     * Finishes with RESULT_OK and no extras, unlike returnFromView, which can return the battle or
     * the challenger.
     */
    public void startNew(View view) {
        pokeLogger.logEvent(logPrefix + "NewBattle_Tapped",null);

        Intent returnIntent = new Intent();

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Use native share
        if(requestCode == CombinedActivity.NATIVE_SHARE_ID) {
            if(resultCode == RESULT_OK)
                pokeLogger.logEvent(logPrefix + "NativeShare_Successful",battleData != null ? battleData.getAsBundle() : null);
            else
                pokeLogger.logEvent(logPrefix + "NativeShare_Returned",battleData != null ? battleData.getAsBundle() : null);
        }else {
            // Registers result for the facebook send button
            super.onActivityResult(requestCode, resultCode, data);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * When we tap the native send button
     */
    public void sendNativeTapped(View view) {
        pokeLogger.logEvent(logPrefix + "NativeShare_Tapped",null);

        // Shares plain text: the battle title as the subject and the battle URL as the body.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, createBattleLinkTitle());
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, createBattleUrlString());
        // The chooser is started for a result so that onActivityResult can log, under
        // NATIVE_SHARE_ID, whether sharing finished.
        startActivityForResult(Intent.createChooser(sharingIntent, "Share via"),CombinedActivity.NATIVE_SHARE_ID);
    }
}
