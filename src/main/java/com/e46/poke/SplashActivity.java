/*
 * The launcher: initialises the Pokedex, starts the next screen and finishes. With no link the
 * next screen is CombinedActivity. A challenge link adds a challenge message, built from the
 * link's query parameters, to that intent. A battle link switches the target to StatActivity and
 * adds a battle message. A RuntimeException while reading the link is logged, and the launch goes
 * on with the intent as it stood when the exception was thrown.
 */
package com.e46.poke;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.e46.poke.battle.BattleData;

import java.util.Map;

/**
 * The launcher: loads the Pokedex and opens the main screen, or the screen that an opened
 * challenge or battle link asks for.
 */
public class SplashActivity extends AppCompatActivity {
    public static final String MESSAGE_EXTRA = "com.e46.poke.MESSAGE";
    public static final String REPLY_FLOW = "com.e46.poke.REPLY_FLOW";
    public static final String BATTLE_CALC_EXTRA = "com.e46.poke.BATTLE_CALC";
    public static final String BATTLE_LIST_EXTRA = "com.e46.poke.BATTLE_LIST";
    public static final String BENCHMARK_EXTRA = "com.e46.poke.BENCHMARK";
    public static final String BESTMATCHUP_EXTRA = "com.e46.poke.BESTMATCHUP";

    // Host and path of the app's own links, without the scheme.
    public static final String CHALLENGE_BRANCH_LINK = "poke.example.com/challenge";
    public static final String BATTLE_BRANCH_LINK = "poke.example.com/battle";
    public static final String POKE_CHALLENGE_LOGO_URL = "http://poke.example.com/logo.png";

    private String logPrefix = "SplashView_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Pokedex.init(this);

        Intent next = new Intent(this, CombinedActivity.class);
        Uri link = getIntent().getData();
        if (link != null) {
            // Host plus path leaves out the scheme and the query, so links with any scheme match
            // the constants; a link with no host yields text starting with null, which matches
            // neither.
            String target = link.getHost() + link.getPath();
            try {
                Map<String, String> params = Message.queryStringToMap(link.getQuery());
                if (target.equals(CHALLENGE_BRANCH_LINK)) {
                    MonsterData monster = MonsterData.fromStringMap(params, "");
                    next.putExtra(MESSAGE_EXTRA, new Message(monster.toJson(), Message.Type.CHALLENGE).toString());
                } else if (target.equals(BATTLE_BRANCH_LINK)) {
                    BattleData battleData = BattleData.fromStringMap(params, "ch_", "def_");
                    // Unlike a challenge, a battle replaces the destination itself rather than
                    // only adding an extra to the main screen's intent.
                    next = new Intent(this, StatActivity.class);
                    next.putExtra(MESSAGE_EXTRA, new Message(battleData.toJson(), Message.Type.BATTLE).toString());
                }
            } catch (RuntimeException e) {
                // The full link goes into the logged message so that failed parses can be seen.
                Bundle bundle = new Bundle();
                bundle.putString("ErrorMsg", "Error reading link: " + link);
                new PokeLogger(this).logEvent(logPrefix + "Load_Error", bundle);
            }
        }
        // Finishing right after the start keeps the splash screen out of the back stack.
        startActivity(next);
        finish();
    }
}
