/*
 * Replays a battle received as a JSON string in the starting intent, one event at a time, with
 * animated HP bars and a subtitle announcer. onCreate deserializes the data, regenerates the
 * battle from its two Pokemon, builds a BattleSim and fills the screen. startBattle then calls
 * stepBattle, which shows one event and starts an empty timing animation; that animation's end
 * calls onAnimationEnd, which calls stepBattle again, so events chain until the list runs out.
 * eventIdx, the lazily captured bar heights and the HP text views are the shared state. The HP
 * text views double as the running HP record that decides the winner.
 */
package com.e46.poke;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.e46.poke.battle.BasicAnnouncer;
import com.e46.poke.battle.BattleData;
import com.e46.poke.battle.BattleEvent;
import com.e46.poke.battle.BattleHelper;
import com.e46.poke.battle.BattleSim;
import com.e46.poke.battle.BattleSim2;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;

/**
 * Listens to its own round-timing animation, which is the only Animation given this listener, so
 * each animation end advances the replay by exactly one event.
 */
public class BattleActivity  extends AppCompatActivity implements Animation.AnimationListener {
    BattleData battleData;
    BattleSim battleSim;
    BasicAnnouncer announcer;
    /**
     * Pixel heights of the two HP bars at full health, captured once by setupAnimations and used
     * to turn an HP fraction into a downward offset.
     */
    float chHpBarOrigHeight;
    float defHpBarOrigHeight;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Read from the intent; only picks the label of the return button shown at the end.
     */
    private boolean isInReplyFlow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battle);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Intent intent = getIntent();
        // get the intent that started up the activity (that contains our data)
        String message = intent.getStringExtra(AnswerActivity.POKE_BATTLE);

        isInReplyFlow = intent.getBooleanExtra(SplashActivity.REPLY_FLOW, false);

        // deserialize the incoming battle
        battleData = BattleData.fromJsonString(message);
        // On a failed parse, only an error event is logged and no views are filled, so startBattle
        // must not run in that case because it reads battleData.
        if(battleData != null) {
            firebaseAnalytics.logEvent(logPrefix + "_Loaded", battleData.getAsBundle());
            // Regenerated as StatActivity does, so the HPs are set, then simulated once to replay.
            battleData = BattleHelper.generateBattle(battleData.challenger, battleData.defender);
            // battleSim holds the event list that the replay walks. BattleSim2 is given that same
            // list object before simulate runs, so both refer to one list and stepBattle later
            // reads it through battleSim.
            battleSim = new BattleSim(battleData);
            BattleSim2 simulation = new BattleSim2(battleData);
            simulation.battleEvents = battleSim.battleEvents;
            simulation.simulate();

            // the challanger pokemon
            ImageView ivCh = (ImageView) findViewById(R.id.challengerImageView);
            String challengerResName = Pokedex.sharedInstance.getResourceName(battleData.challenger.name);
            int chResourceId = getResources().getIdentifier(challengerResName, "drawable",     "com.e46.poke");
            ivCh.setImageResource(chResourceId);

            TextView chName = (TextView) findViewById(R.id.challangerMonsterName);
            chName.setText(battleData.challenger.name);

            TextView chCp = (TextView) findViewById(R.id.challangerMonsterCp);
            chCp.setText("CP: "+ battleData.challenger.cp);

            TextView chHp = (TextView) findViewById(R.id.challangerMonsterHp);
            // The HP text starts at full HP; nextEvent overwrites it after each hit, and the end
            // of stepBattle parses it back to pick the winner.
            chHp.setText(String.valueOf(battleData.challenger.hp));


            //clear existing animations
            View chHpBar = findViewById(R.id.challengeHpRectangleView);
            // Drops any bar animation still attached to the view, so the bar is drawn at its full
            // layout size before the first hit.
            chHpBar.clearAnimation();

            // the defender (answer) pokemon
            ImageView ivDef = (ImageView) findViewById(R.id.answerImageView);
            String answerResName = Pokedex.sharedInstance.getResourceName(battleData.defender.name);
            int defResourceId = getResources().getIdentifier(answerResName, "drawable",     "com.e46.poke");
            ivDef.setImageResource(defResourceId);

            TextView defName = (TextView) findViewById(R.id.answerMonsterName);
            defName.setText(battleData.defender.name);

            TextView defCp = (TextView) findViewById(R.id.answerMonsterCp);
            defCp.setText("CP: "+ battleData.defender.cp);

            TextView defHp = (TextView) findViewById(R.id.answerMonsterHp);
            defHp.setText(String.valueOf(battleData.defender.hp));

            //clear existing animations
            View defHpBar = findViewById(R.id.answerHpRectangleView);
            defHpBar.clearAnimation();

            announcer = new BasicAnnouncer();
            battleSim.cacheHps();
            // The announcer plans its lines once from the sim here. nextEvent then asks it for the
            // line at each event index.
            announcer.planAnnounce(battleSim);

            Button returnButton = (Button) findViewById(R.id.returnButton);
            // Stays hidden until stepBattle runs past the last event.
            returnButton.setVisibility(View.INVISIBLE);
            if(isInReplyFlow)
                returnButton.setText(R.string.button_return_fb);
            else
                returnButton.setText(R.string.button_start_new_battle);
        }
        else{
            Bundle params = new Bundle();
            params.putString("ErrorMsg", "Error deserializing battle: "+ message);
            firebaseAnalytics.logEvent(logPrefix + "_Load_Error", params);

        }
    }

    public void startBattle(View v){
        firebaseAnalytics.logEvent(logPrefix + "_Start_Tapped", battleData.getAsBundle());

        View infoButton = findViewById(R.id.infoButton);
        // Hiding the start button keeps a second tap from starting a second chain of steps, which
        // would advance eventIdx twice per round.
        infoButton.setVisibility(View.INVISIBLE);
        View startBattleBtn = findViewById(R.id.startBattle);
        startBattleBtn.setVisibility(View.INVISIBLE);

        stepBattle();

    }

    /**
     * Starts at -1 so that the first increment in stepBattle points at event 0.
     */
    int eventIdx = -1;
    /**
     * Steps through one event in the battle simulation per call. Executes transition animations and changes the subtitle
     * pane based on the event
     */
    protected void stepBattle(){
        eventIdx++;
        // Once the index reaches the list size, no further timing animation is started, so the
        // chain of steps stops here.
        if (eventIdx < battleSim.battleEvents.size()) {
            nextEvent();
        }
        else {
            TextView chHpView = (TextView) findViewById(R.id.challangerMonsterHp);
            TextView defHpView = (TextView) findViewById(R.id.answerMonsterHp);
            // Reads back the last HP written by nextEvent, or the full HP if that side never took
            // damage.
            int chHp = Integer.parseInt( chHpView.getText().toString());
            int defHp = Integer.parseInt( defHpView.getText().toString());

            //announce winner
            TextView subTitleLabel = (TextView) findViewById(R.id.subTitleLabelView);

            // The side with more HP left wins. Because nextEvent floors HP at 1, two knocked-out
            // sides both read 1 and the result is a draw.
            if(defHp < chHp){
                subTitleLabel.setText(battleData.challenger.name + " wins the battle!");
                challengerWin();
            }
            else if(defHp >chHp) {
                subTitleLabel.setText(battleData.defender.name + " wins the battle!");
                defenderWin();
            }
            else {
                //draw!
                subTitleLabel.setText("Incredible! Both Pokemons are totally exhausted and cannot continue the fight. Draw!");
            }
            View infoButton = findViewById(R.id.infoButton);
            infoButton.setVisibility(View.VISIBLE);
            View returnButton = findViewById(R.id.returnButton);
            returnButton.setVisibility(View.VISIBLE);

            firebaseAnalytics.logEvent(logPrefix + "_Finished", battleData.getAsBundle());
        }
    }

    public void nextEvent(){
        BattleEvent event = battleSim.battleEvents.get(eventIdx);
        TextView subTitleLabel = (TextView) findViewById(R.id.subTitleLabelView);

        // A null result leaves the previous subtitle on screen.
        String newAnnounce = announcer.announceEvent(battleSim, eventIdx);

        if(newAnnounce != null){
            subTitleLabel.setText(newAnnounce);
        }


        // an empty animation that only times the round; its end triggers the next step
        Animation roundCtrlAnim;
        // Quick exchanges get a 500 ms round and all other event types get 1500 ms. The next event
        // starts only when this duration has passed.
        long roundDuration = event.type == BattleEvent.Type.QuickExchange ? QUICK_ROUND_DURATION : SPECIAL_ROUND_DURATION;
        roundCtrlAnim = new TranslateAnimation(0, 0, 0, 0);
        roundCtrlAnim.setDuration(roundDuration);
        // The empty TranslateAnimation moves nothing. It exists only so that its onAnimationEnd
        // calls stepBattle.
        roundCtrlAnim.setAnimationListener(this);

        roundCtrlAnim.setRepeatCount(0);
        subTitleLabel.startAnimation(roundCtrlAnim);

        // Despite their names, these are durations in ms. The challenger's bar drains slowly, over
        // 700 ms, only when the defender used a special move, and the same rule applies to the
        // defender's bar.
        int  damageOnCh = event.type == BattleEvent.Type.DefSpecial ? SPECIAL_DAMAGE_DURATION : QUICK_DAMAGE_DURATION;
        int  damageOnDef = event.type == BattleEvent.Type.ChSpecial ? SPECIAL_DAMAGE_DURATION : QUICK_DAMAGE_DURATION;

        // A special hit starts after a fixed 500 ms. A quick hit starts after a random 0, 100 or
        // 200 ms, so the two bars in one exchange do not move in lockstep.
        int  damageDelayOnCh = event.type == BattleEvent.Type.DefSpecial ? SPECIAL_START_DELAY : rand.nextInt(3) *100;
        int  damageDelayOnDef = event.type == BattleEvent.Type.ChSpecial ? SPECIAL_START_DELAY : rand.nextInt(3) *100;


        if (event.damageOnCh != 0) {
            // HP never drops below 1 on screen. For example, a start HP of 20 with 35 damage gives
            // 1, so the bar scale never reaches zero.
            int newHealth = Math.max(1, event.chStartHp - event.damageOnCh);
            AnimationSet anims = getDamageAnimation(event.chStartHp, newHealth, true, damageOnCh, damageDelayOnCh);
            View ch = findViewById(R.id.challengeHpRectangleView);
            ch.startAnimation(anims);

            // The colour change uses delay 0, so it begins immediately rather than after the bar's
            // start offset.
            colorAnimation(event.chStartHp, newHealth, true, damageOnCh, 0);

            TextView chHpView = (TextView) findViewById(R.id.challangerMonsterHp);
            chHpView.setText(String.valueOf(newHealth));
        }
        if (event.damageOnDef != 0) {
            int newHealth = Math.max(1, event.defStartHp - event.damageOnDef);
            AnimationSet anims = getDamageAnimation(event.defStartHp, newHealth, false, damageOnDef, damageDelayOnDef);
            View def = findViewById(R.id.answerHpRectangleView);
            def.startAnimation(anims);
            colorAnimation(event.defStartHp, newHealth, false, damageOnDef, 0);
            TextView defHpView = (TextView) findViewById(R.id.answerMonsterHp);
            defHpView.setText(String.valueOf(newHealth));
        }
    }

    /**
     * Timing constants in milliseconds, used for the round length, the bar-drain duration and the
     * special-move start offset.
     */
    private static int QUICK_ROUND_DURATION = 500;
    private static int SPECIAL_ROUND_DURATION = 1500;
    private static int QUICK_DAMAGE_DURATION = 300;
    private static int SPECIAL_DAMAGE_DURATION = 700;

    private static int SPECIAL_START_DELAY = 500;

    Random rand = new Random();

    /**
     * Guards setupAnimations so the full-height bar sizes are read only once. Later reads would
     * return the same layout height, because the animations do not change layout.
     */
    boolean isAnimationInited = false;
    /**
     * This runs from the first damage animation rather than from onCreate, because views are not
     * yet measured in onCreate and getHeight would return 0.
     */
    protected void setupAnimations(){
        if(!isAnimationInited){
            View chHpBar = findViewById(R.id.challengeHpRectangleView);
            chHpBarOrigHeight = chHpBar.getHeight();
            View defHpBar = findViewById(R.id.answerHpRectangleView);
            defHpBarOrigHeight = defHpBar.getHeight();
            isAnimationInited = true;
        }
    }
    protected AnimationSet getDamageAnimation(int hp, int newValue, boolean isChallanger, int duration, int startDelay){
        setupAnimations();

            // ScaleAnimation pivots on the top-left corner by default, so on its own it would
            // shrink the bar upward. For a 100 HP side going from 100 to 40, the Y scale runs from
            // 1 to 0.4.
            Animation a = new ScaleAnimation(
                    1, 1, // Start and end values for the X axis scaling
                    getYScaleForHp(hp, isChallanger), getYScaleForHp(newValue, isChallanger));// Start and end values for the Y axis scaling

            a.setDuration(duration);
            a.setStartOffset(startDelay);
            a.setRepeatCount(0);
            a.setInterpolator(new AccelerateDecelerateInterpolator());
            a.setFillAfter(true);
            a.setFillBefore(true);
            // shift the bar so it shrinks towards its bottom edge
            TranslateAnimation scaleYStart = new TranslateAnimation(0, 0, getYOffsetForHp(hp, isChallanger), getYOffsetForHp(newValue, isChallanger));
            scaleYStart.setDuration(duration);
            scaleYStart.setStartOffset(startDelay);
            scaleYStart.setRepeatCount(0);
            scaleYStart.setInterpolator(new AccelerateDecelerateInterpolator());
            scaleYStart.setFillAfter(true);
            scaleYStart.setFillBefore(true);


            // Fill-after keeps the bar at its reduced size between events. The next hit starts at
            // the scale for that event's chStartHp, so it continues from where the bar was left.
            AnimationSet set = new AnimationSet(true);
            set.setFillAfter(true);
            set.addAnimation(a);
            set.addAnimation(scaleYStart);
            return set;
    }

    /**
     * Scales HP against the side's full HP in battleData, so full HP gives 1.0 and 25 of 100 gives
     * 0.25.
     */
    float getYScaleForHp(int hp, boolean isChallanger){
        return isChallanger ? hp / (float) battleData.challenger.hp
            : hp / (float) battleData.defender.hp;
    }

    float getYOffsetForHp(int hp, boolean isChallanger){
        return isChallanger ? (1 - getYScaleForHp(hp, isChallanger)) * chHpBarOrigHeight
            : (1 - getYScaleForHp(hp, isChallanger)) * defHpBarOrigHeight;
    }


    void colorAnimation(int startHp, int endHp, boolean isChallanger, int duration, int delay){
        int startColor = getBarColorForHp(startHp, isChallanger);
        int endColor = getBarColorForHp(endHp, isChallanger);

        // This colour sits halfway between the start colour and white. The animation begins from
        // it instead of from the start colour, so the bar flashes pale and then settles on the
        // colour for the new HP.
        int blinkColor = interpolateColor(startColor, ContextCompat.getColor(this, R.color.white), 0.5f);

        View hpBar =  isChallanger ?  findViewById(R.id.challengeHpRectangleView) : findViewById(R.id.answerHpRectangleView);

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), blinkColor, endColor);
        colorAnimation.setDuration(duration);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // This assumes the bar background is a GradientDrawable. Recolouring it in place
                // avoids swapping the drawable on every frame.
                GradientDrawable d = (GradientDrawable) hpBar.getBackground();
                d.setColor((Integer) animator.getAnimatedValue());
            }

        });

        colorAnimation.setStartDelay(delay);
        colorAnimation.start();
    }

    /**
     * Maps the HP fraction onto a two-segment gradient: hpBarStart to hpBarMid above half health,
     * and hpBarMid to hpBarEnd at or below half. Since interpolateColor weights its first argument
     * by the factor, full HP gives hpBarStart, 0.75 gives the midpoint of hpBarStart and hpBarMid,
     * 0.5 gives hpBarMid and 0 gives hpBarEnd, with no jump at the boundary.
     */
    int getBarColorForHp(int hp, boolean isChallanger){
        int maxHp = isChallanger ? battleData.challenger.hp : battleData.defender.hp;
        float hpFraction = hp / (float) maxHp;

        int startColor;
        int endColor;
        float interpolFactor;
        if(hpFraction >0.5){
            startColor = ContextCompat.getColor(this, R.color.hpBarStart);
            endColor  = ContextCompat.getColor(this, R.color.hpBarMid);
            interpolFactor = 2 * (hpFraction - 0.5f);
        }
        else{
            startColor = ContextCompat.getColor(this, R.color.hpBarMid);
            endColor  = ContextCompat.getColor(this, R.color.hpBarEnd);
            interpolFactor = 2 * hpFraction;
        }

        return interpolateColor(startColor, endColor, interpolFactor);
    }
    /**
     * Blends ARGB colours channel by channel, giving factor weight to a and (1 − factor) to b, and
     * the int cast truncates. Example for red: aR 200, bR 100, factor 0.25 gives 200×0.25 +
     * 100×0.75 = 125.
     */
    int interpolateColor(int a, int b, float factor){
        float factorInv = 1f-factor;
        int aA = (a >> 24) & 0xff;
        int aR = (a >> 16) & 0xff;
        int aG = (a >> 8) & 0xff;
        int aB = a & 0xff;

        int bA = (b >> 24) & 0xff;
        int bR = (b >> 16) & 0xff;
        int bG = (b >> 8) & 0xff;
        int bB = b & 0xff;

        int result = ((int)(aA * factor + bA * factorInv))<<24
                | ((int)(aR * factor + bR * factorInv)) <<16
                | ((int)(aG * factor + bG * factorInv))<<8
                | (int)(aB * factor + bB * factorInv);

        return result;
    }

    /**
     * Moves the challenger's image and CP label toward the subtitle pane. It fades the defender
     * container to 40% alpha, and also sets the challenger's own HP bar, HP number and name to
     * that alpha.
     */
    void challengerWin(){
        ImageView winner = (ImageView) findViewById(R.id.challengerImageView);

        //move the winner to the top
        Animation moveWinner = getWinnerTranslateAnimation(winner,-winner.getHeight() /2);
        winner.startAnimation(moveWinner);

        //move the CP to right place
        View cp = findViewById(R.id.challangerMonsterCp);
        // The CP label is placed above the image's target by an extra half the image width plus 15
        // px. For a 200×200 image, the image offset is −100 and the CP offset is −215.
        Animation moveCp = getWinnerTranslateAnimation(cp, -winner.getHeight() /2 -winner.getWidth() / 2 -15);
        cp.startAnimation(moveCp);

        //defender fade
        View looserCont = findViewById(R.id.defenderContainer);
        looserCont.setAlpha(0.4f);

        View hp = findViewById(R.id.challengeHpRectangleView);
        hp.setAlpha(0.4f);

        View avgLooserHp = findViewById(R.id.challangerMonsterHp);
        avgLooserHp.setAlpha(0.4f);

        View looserName = findViewById(R.id.challangerMonsterName);
        looserName.setAlpha(0.4f);

        View topCont = findViewById(R.id.challangerContainer);
        topCont.setBackgroundResource(R.drawable.buttonrect_alpha);

    }

    /**
     * Mirrors challengerWin with the roles swapped: the defender moves up, and the challenger
     * container plus the defender's own HP bar, HP number and name are set to 40% alpha.
     */
    void defenderWin(){
        ImageView winner = (ImageView) findViewById(R.id.answerImageView);
        //move the winner to the top
        Animation moveWinner = getWinnerTranslateAnimation(winner, -winner.getHeight() /2);
        winner.startAnimation(moveWinner);

        //move the CP to right place
        View cp = findViewById(R.id.answerMonsterCp);
        Animation moveCp = getWinnerTranslateAnimation(cp, -winner.getWidth() / 2 - winner.getHeight() /2 -15);
        cp.startAnimation(moveCp);


        //challanger fade
        View looserCont = findViewById(R.id.challangerContainer);
        looserCont.setAlpha(0.4f);

        View hp = findViewById(R.id.answerHpRectangleView);
        hp.setAlpha(0.4f);

        View avgLooserHp = findViewById(R.id.answerMonsterHp);
        avgLooserHp.setAlpha(0.4f);

        View looserName = findViewById(R.id.answerMonsterName);
        looserName.setAlpha(0.4f);

        View topCont = findViewById(R.id.defenderContainer);
        topCont.setBackgroundResource(R.drawable.buttonrect_alpha);
    }

    /**
     * Builds a 1 s move that centres the view horizontally on the subtitle pane and places it a
     * third of the pane height above the pane's centre, plus offsetHeight. Example: pane centre y
     * 800, pane height 300, offset −100 gives a target of 600; an image centred at 400 moves by
     * +200. Fill-after only keeps the drawn position, so the layout position does not change.
     */
    TranslateAnimation getWinnerTranslateAnimation(View winner, int offsetHeight) {
        View textPane = findViewById(R.id.subTitleLabelView);
        int textXCenter = getAbsoluteLeft(textPane) + textPane.getWidth() / 2;
        int textYCenter = getAbsoluteTop(textPane) + textPane.getHeight() / 2;

        int imgXCenter = getAbsoluteLeft(winner) + winner.getWidth() / 2;
        int imgYCenter = getAbsoluteTop(winner) + winner.getHeight() / 2;

        int desiredYCenter = textYCenter - textPane.getHeight() / 3 + offsetHeight;

        TranslateAnimation move = new TranslateAnimation(0, textXCenter - imgXCenter, 0,
                desiredYCenter - imgYCenter);
        move.setDuration(1000);
        move.setRepeatCount(0);
        move.setFillAfter(true);
        return move;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Each round-timing animation's end advances the replay one event, which makes the round
        // durations set the pace.
        stepBattle();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
    /**
     * Sums getLeft of the view and each ancestor until the parent is the root view, which gives a
     * position in the root's coordinates so that views in different containers can be compared.
     */
    private int getAbsoluteLeft(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getAbsoluteLeft((View) myView.getParent());
    }

    /**
     * Same recursion as getAbsoluteLeft, summing getTop values instead.
     */
    private int getAbsoluteTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getAbsoluteTop((View) myView.getParent());
    }

    /**
     * Opens InfoActivity for a result, using request code 2.
     */
    public void showInfo(View view){
        Intent openInfo = new Intent(this, InfoActivity.class);
        startActivityForResult(openInfo, 2);
    }

    //this is the button we show at the end of the battle
    private String logPrefix = "BattleView_";
    /**
     * Returns RESULT_OK with an empty intent to whichever activity started this one for a result,
     * then closes the battle screen.
     */
    public void returnToMessenger(View view){
        //send resultCode back to the caller
        Intent returnIntent = new Intent();
        //make sure we return ok
        setResult(RESULT_OK,returnIntent);

        finish();

    }


}
