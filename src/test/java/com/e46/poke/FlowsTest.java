/*
 * Robolectric tests that drive whole screens through the app. They cover deep links into
 * SplashActivity, the challenge and answer screens, battle replay, the info screen's rate, mail
 * and report actions, the rate prompt, and round-tripping of Message. setUp makes AsyncTask work
 * run inline and loads the Pokedex before any activity is built. Static helpers take the intent a
 * screen just started and turn it into a live activity, read TextViews, unwrap chooser intents,
 * and fetch the dialog that is showing. Each flow asserts on visible text and views rather than on
 * internal state, except where a test feeds a monster straight in.
 */
package com.e46.poke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FlowsTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() {
        // Running each task through Runnable::run makes background work finish on the calling
        // thread, so its results are ready once the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Pokedex.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Takes the next intent the source activity started and asserts that it targets the expected
     * class. It then builds that activity from the same intent, sets it up, makes it visible and
     * idles the main looper so posted UI work has run. The assertion fails if nothing was started.
     */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T screen = Robolectric.buildActivity(expected, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Sends the link to the splash screen as an ACTION_VIEW intent, the way a browser would open
     * it; where the splash screen routes is then checked with follow.
     */
    static SplashActivity openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(SplashActivity.class, view).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The next started intent must be a chooser, and the intent it wraps under EXTRA_INTENT is
     * returned.
     */
    static Intent chosen(Activity activity) {
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The most recent dialog must still be showing, and the cast fails if it is not a support
     * AlertDialog.
     */
    static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    @Test
    public void challengeLinkOpensAnswerModeAndCalculates() {
        // The challenge link carries the challenger's name, CP and numeric fast and charge move
        // fields as query parameters.
        SplashActivity splash = openLink("http://" + SplashActivity.CHALLENGE_BRANCH_LINK + "?name=Gyarados&cp=2300&fa=202&ca=279");
        CombinedActivity main = follow(splash, CombinedActivity.class);

        assertEquals("You've been challenged!", text(main, R.id.headerTitleLabel));
        assertEquals(main.getString(R.string.combined_top_answer), text(main, R.id.topInstruction));
        assertEquals("Gyarados", text(main, R.id.challangerMonsterName));
        assertFalse(main.findViewById(R.id.challangerMonsterName).isEnabled());
        // the received challenger is shown as it came: its CP, no level, and no X to clear it
        assertEquals("CP: 2300", text(main, R.id.challangerMonsterCp));
        assertEquals("", text(main, R.id.chMonsterLevel));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.chDelete).getVisibility());
        assertEquals("Bite", main.challenger.fastAttackName);

        ((TextView) main.findViewById(R.id.defMonsterName)).setText("Lapras");
        main.findViewById(R.id.sendLocalButton).performClick();
        ShadowLooper.idleMainLooper();
        StatActivity stat = follow(main, StatActivity.class);
        assertEquals("Gyarados", text(stat, R.id.challangerMonsterName));
        assertEquals("CP: 2300", text(stat, R.id.challangerMonsterCp));
        assertEquals("Lapras", text(stat, R.id.answerMonsterName));
        // fastNameRow is a row layout whose left cell shows the challenger's fast move, read
        // through the View overload of text.
        assertEquals("Bite", text(stat.findViewById(R.id.fastNameRow), R.id.left));
    }

    /**
     * Overload of text that searches inside a given view rather than a whole activity, needed for
     * cells of included rows.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void brokenLinkLeavesMainScreenUsable() {
        // The link lacks CP and moves. The splash screen must still open the main screen, with no
        // message extra and with the challenger menu shown.
        SplashActivity splash = openLink("http://" + SplashActivity.CHALLENGE_BRANCH_LINK + "?name=Dragonite");
        CombinedActivity main = follow(splash, CombinedActivity.class);
        assertNull(main.getIntent().getStringExtra(SplashActivity.MESSAGE_EXTRA));
        assertEquals(View.VISIBLE, main.findViewById(R.id.challengerMenu).getVisibility());
    }

    @Test
    public void battleLinkOpensItsOdds() {
        SplashActivity splash = openLink("http://" + SplashActivity.BATTLE_BRANCH_LINK
                + "?ch_name=Vaporeon&ch_cp=2000&ch_fa=230&ch_ca=107&def_name=Jolteon&def_cp=1900&def_fa=205&def_ca=79");
        StatActivity stat = follow(splash, StatActivity.class);
        // The "%" is stripped before parsing. The two chances must add to exactly 100, so their
        // rounding must keep them complementary.
        int ch = Integer.parseInt(text(stat, R.id.chChanceLabel).replace("%", ""));
        int def = Integer.parseInt(text(stat, R.id.defChanceLabel).replace("%", ""));
        assertEquals(100, ch + def);
        // The right cell of the fast-move row shows the defender's move.
        assertEquals("Thunder Shock", text(stat.findViewById(R.id.fastNameRow), R.id.right));

        // a battle that cannot be read closes its screen
        Intent unreadable = new Intent(RuntimeEnvironment.getApplication(), StatActivity.class);
        // A BATTLE message whose JSON payload is empty must make StatActivity finish during setup.
        unreadable.putExtra(SplashActivity.MESSAGE_EXTRA, new Message(new JSONObject(), Message.Type.BATTLE).toString());
        assertTrue(Robolectric.buildActivity(StatActivity.class, unreadable).setup().get().isFinishing());
    }

    @Test
    public void challengeScreenReadsScreenshotAndSends() {
        ChallengeActivity challenge = Robolectric.buildActivity(ChallengeActivity.class).setup().visible().get();
        challenge.findViewById(R.id.uploadImageButton).performClick();
        // The upload button starts a chooser for result that wraps a GET_CONTENT request. A
        // drawable bundled with the app is returned to it as the picked image.
        Intent picker = Shadows.shadowOf(challenge).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri picked = Uri.parse("android.resource://com.e46.poke/drawable/pidgeot");
        Shadows.shadowOf(challenge).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowLooper.idleMainLooper();
        // OCR is disabled, so the screenshot is not recognised
        assertEquals(challenge.getString(R.string.challenge_top_error), text(challenge, R.id.topInstruction));

        // Sending before any monster is known shows an error dialog instead of sharing.
        challenge.findViewById(R.id.included_fb_send_button).performClick();
        assertEquals("Please select a monster first that you will send to fight",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());

        MonsterData pidgeot = new MonsterData("Pidgeot", 1500, 130);
        challenge.onMonsterIdentified(pidgeot);
        // A second of looper time lets delayed UI updates run before the instruction text is
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(challenge.getString(R.string.challenge_top_send), text(challenge, R.id.topInstruction));
        challenge.findViewById(R.id.sendLocalButton).performClick();
        AnswerActivity answer = follow(challenge, AnswerActivity.class);
        assertEquals("Pidgeot", text(answer, R.id.challangerMonsterName));

        challenge.findViewById(R.id.included_fb_send_button).performClick();
        // Sharing sends the picked screenshot as an image stream, with a CHALLENGE message in the
        // text.
        Intent share = chosen(challenge);
        assertEquals("image/*", share.getType());
        assertEquals(picked, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Message.Type.CHALLENGE, new Message(share.getStringExtra(Intent.EXTRA_TEXT)).getType());
    }

    @Test
    public void answerSendsBattleThatIsReplayed() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnswerActivity.class);
        // AnswerActivity gets the challenger as JSON under POKE_CHALLENGE.
        intent.putExtra(ChallengeActivity.POKE_CHALLENGE, new MonsterData("Exeggutor", 2000, 150).toJsonString());
        AnswerActivity answer = Robolectric.buildActivity(AnswerActivity.class, intent).setup().visible().get();
        // Setting a local image starts recognition, which fails and shows the error instruction;
        // the defender is then set by hand.
        answer.setImageLocal(R.id.imageView, R.drawable.drowzee);
        ShadowLooper.idleMainLooper();
        assertEquals(answer.getString(R.string.answer_top_error), text(answer, R.id.topInstruction));
        answer.onMonsterIdentified(new MonsterData("Arcanine", 2100, 140));
        assertEquals("Arcanine", text(answer, R.id.answerMonsterName));

        answer.findViewById(R.id.sendLocalButton).performClick();
        BattleActivity battle = follow(answer, BattleActivity.class);
        assertEquals(View.INVISIBLE, battle.findViewById(R.id.returnButton).getVisibility());
        battle.findViewById(R.id.startBattle).performClick();
        // The battle replays in timed steps. Idling one second at a time for at most 500 rounds
        // bounds the test while waiting for the return button.
        for (int i = 0; i < 500 && battle.findViewById(R.id.returnButton).getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        assertEquals(View.VISIBLE, battle.findViewById(R.id.returnButton).getVisibility());
        String end = text(battle, R.id.subTitleLabelView);
        // The subtitle is passed as the assertion message so a failure shows what the battle ended
        // with.
        assertTrue(end, end.endsWith("wins the battle!") || end.endsWith("Draw!"));
        battle.findViewById(R.id.returnButton).performClick();
        assertTrue(battle.isFinishing());

        // a challenge that cannot be read closes its screen
        intent.putExtra(ChallengeActivity.POKE_CHALLENGE, "not json");
        assertTrue(Robolectric.buildActivity(AnswerActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void infoScreenRatesMailsAndReportsBattles() throws Exception {
        // The poke.storage.dir property points storage writes at the temporary folder, so the sent
        // report can be read back as a file.
        System.setProperty("poke.storage.dir", storage.getRoot().getPath());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().visible().get();
        CalculatorsTest.findButton(info.getWindow().getDecorView(), "Rate us").performClick();
        assertEquals(Uri.parse(PokeRate.STORE_URL), Shadows.shadowOf(info).getNextStartedActivity().getData());
        CalculatorsTest.findButton(info.getWindow().getDecorView(), "Send feedback").performClick();
        assertEquals(Intent.ACTION_SEND, chosen(info).getAction());

        CalculatorsTest.findButton(info.getWindow().getDecorView(), "Report a weird battle").performClick();
        AlertDialog report = latestDialog();
        findEditText(report.getWindow().getDecorView()).setText("Snorlax beat Dragonite");
        // The positive button sends the report. Exactly one file must then exist in the bucket
        // subfolder, named with a "Weird-" prefix and holding exactly the typed text.
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Your message has been successfully sent",
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        File[] stored = new File(storage.getRoot(), "YOUR_FIREBASE_STORAGE_BUCKET").listFiles();
        assertEquals(1, stored.length);
        assertTrue(stored[0].getName().startsWith("Weird-"));
        assertEquals("Snorlax beat Dragonite", new String(Files.readAllBytes(stored[0].toPath())));

        // with no app store to rate in, the screen stays
        Shadows.shadowOf(info.getApplication()).checkActivities(true);
        CalculatorsTest.findButton(info.getWindow().getDecorView(), "Rate us").performClick();
        CalculatorsTest.findButton(info.getWindow().getDecorView(), "Back").performClick();
        assertTrue(info.isFinishing());
    }

    /**
     * Depth-first search of the view tree that returns the first EditText found, or null when
     * there is none.
     */
    static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void getInTouchRowAndRatePrompt() {
        CombinedActivity main = StartTest.startFromLauncher();
        CalculatorsTest.findButton(main.findViewById(R.id.rootView), "Rate us").performClick();
        assertEquals(Uri.parse(PokeRate.STORE_URL), Shadows.shadowOf(main).getNextStartedActivity().getData());
        main.findViewById(R.id.fbText).performClick();
        assertEquals(Intent.ACTION_VIEW, Shadows.shadowOf(main).getNextStartedActivity().getAction());
        CalculatorsTest.findButton(main.findViewById(R.id.rootView), "Contact").performClick();
        assertEquals(Intent.ACTION_SEND, chosen(main).getAction());

        PokeRate rate = PokeRate.sharedInstance(main);
        // Four counted battles are not enough for the rate prompt to be due.
        for (int i = 0; i < 4; i++) {
            rate.incrementBattles(main);
        }
        assertFalse(rate.shouldShowDialog(main));
        // A fifth battle and a result with request code 127 bring up the prompt. The neutral
        // button must then stop it from being due.
        rate.incrementBattles(main);
        main.onActivityResult(127, Activity.RESULT_OK, null);
        AlertDialog prompt = latestDialog();
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(rate.shouldShowDialog(main));

        // After five more battles, a result with request code 129 brings up the prompt again.
        // Choosing the negative button must keep it from being due even after five further
        // battles.
        for (int i = 0; i < 5; i++) {
            rate.incrementBattles(main);
        }
        main.onActivityResult(129, Activity.RESULT_OK, null);
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 5; i++) {
            rate.incrementBattles(main);
        }
        assertFalse(rate.shouldShowDialog(main));
    }

    @Test
    public void messagesRoundTripTheirTypeAndPayload() {
        MonsterData monster = new MonsterData("Rhydon", 1800, 160);
        monster.fastAttackName = "Mud Slap";
        monster.chargeAttackName = "Earthquake";
        // A Message wraps a JSON payload with a type. Its string form must parse back to the same
        // type, the current version and the monster's CP.
        Message sent = new Message(monster.toJson(), Message.Type.CHALLENGE);
        Message received = new Message(sent.toString());
        assertEquals(Message.Type.CHALLENGE, received.getType());
        assertEquals(Message.CURRENT_VERSION, received.getVersion());
        MonsterData back = MonsterData.fromJsonString(received.getPayloadAsString());
        assertEquals(1800, back.cp);
        // the battle setup takes the received moveset alone
        assertEquals(1, back.inflateToAllPossible(true).size());

        // A GYM_BATTLE message reads back as UNKNOWN from getType.
        assertEquals(Message.Type.UNKNOWN, new Message(monster.toJson(), Message.Type.GYM_BATTLE).getType());
        // Text that is not JSON gives a Message with an error set rather than a thrown exception.
        assertNotNull(new Message("not json").getError());
    }
}
