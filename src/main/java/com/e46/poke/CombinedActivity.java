/*
 * Drives the main battle screen: the user enters a challenger and a defender (name with
 * autocomplete, CP or level, fast and charge move), switches between pokedex, gym and 1 vs 1
 * modes, and launches background battle calculations whose results open other activities. onCreate
 * picks the mode from an incoming CHALLENGE or SETUP message or from the last saved mode, loads
 * the two MonsterData models, and registers a one-shot layout listener that applies that mode's
 * layout once views have been measured. Text watchers, spinner listeners and the selector toggle
 * handlers keep challenger, defender and their movesets in step with the inputs, clamping CP to
 * between 10 and the monster's max CP. The tap handlers validate the models, dim and disable the
 * screen, and start tasks that report back through the delegate callbacks. For two-part jobs,
 * asyncTaskResult collects the partial results, and the result screen opens only once both halves
 * have arrived.
 */
package com.e46.poke;

import android.content.Context;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.e46.poke.battle.AsyncOperationResult;
import com.e46.poke.battle.BattleCalculation;
import com.e46.poke.battle.BattleData;
import com.e46.poke.battle.BattleHelper;
import com.e46.poke.battle.BattleResultDelegate;
import com.e46.poke.battle.BattleTask;
import com.e46.poke.battle.BattleTaskResult;
import com.e46.poke.battle.BenchResultDelegate;
import com.e46.poke.battle.BenchmarkBattleTask;
import com.e46.poke.battle.BenchmarkResult;
import com.e46.poke.battle.BestAttackerPerMovesetResult;
import com.e46.poke.battle.BestMatchupDelegate;
import com.e46.poke.battle.BestMatchupResult;
import com.e46.poke.battle.BestMatchupTask;
import com.e46.poke.battle.BestMoveResult;
import com.e46.poke.battle.BestTrainerPerMovesetResult;
import com.e46.poke.battle.BreakdownResult;
import com.e46.poke.battle.CanPrestigeMatchupResult;
import com.e46.poke.battle.FindMatchupDelegate;
import com.e46.poke.battle.FindMatchupTask;
import com.e46.poke.battle.GymAttackMatchupResult;
import com.e46.poke.battle.MoveIvAggregateResult;
import com.e46.poke.battle.MoveIvDelegate;
import com.e46.poke.battle.MoveIvResult;
import com.e46.poke.battle.MoveIvTask;
import com.e46.poke.battle.SimpleMatchupResult;
import com.e46.poke.battle.TrainingMatchupTask;
import com.e46.poke.battle.WorstAttackerPerMovesetResult;
import com.e46.poke.ui.MoveListAdapter;
import com.e46.poke.ui.PokeNameAdapter;
import com.e46.poke.ui.PokeScrollView;
import com.e46.poke.ui.SelectorFragment;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.SendButton;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CombinedActivity extends PokeActivity implements BattleResultDelegate,
	BenchResultDelegate, BestMatchupDelegate, FindMatchupDelegate, MoveIvDelegate, SelectorFragment.SelectorDelegate {
	
	/**
	 * Request code for the image chooser started by pickImage; onActivityResult matches it
	 * together with RESULT_OK before reading the picked URI and handing the image to processImage.
	 */
	private static final int IMAGE_PICK_ACTION_ID = 1;
	/**
	 * Header selector whose options getSelectorOptions labels POKEDEX, GYM and 1 VS 1;
	 * refreshBottomInstruction reads its index to decide whether the challenger (index 1) or the
	 * defender (index 2) drives the tip text.
	 */
	SelectorFragment selectorFragment;
	/**
	 * CP selectors for each side, labelled Avg, CP and Max; the toggle handlers turn Avg into a
	 * level-20 CP, Max into a level-40 CP with MAX_IV, and CP into manual typing in the CP field.
	 */
	SelectorFragment chCpSelector;
	SelectorFragment defCpSelector;
	/**
	 * Selector for GYM BATTLE versus EVEN BATTLE; its choice is kept only as defender.isInGym and
	 * in the practice-mode bottom text and gym image.
	 */
	SelectorFragment gymSelector;	
	/**
	 * Filled only from a SETUP message payload; its two monsters become challenger and defender.
	 */
	BattleData battleData;
	/**
	 * Collector for the background job in flight. Each delegate callback casts it to the type that
	 * the matching tap handler stored before launching, and two-part jobs check it for both
	 * halves, so it must be set before the tasks start.
	 */
	AsyncOperationResult asyncTaskResult;
	/**
	 * Request code for the system share chooser; its result is only logged.
	 */
	public static final int NATIVE_SHARE_ID = 435;
	/**
	 * Shared spinner entries. When no valid name is present, each move spinner lists the
	 * placeholder at position 0 and the instruction at position 1. Selecting position 1 stores a
	 * move name only if Pokedex.isKnownMove accepts the entry's text.
	 */
	private static DisplayedMove FAST_PLACEHOLDER = new DisplayedMove("Choose Fast");
	private static DisplayedMove CHARGE_PLACEHOLDER = new DisplayedMove("Choose Charge");
	private static DisplayedMove FAST_INSTRUCTION = new DisplayedMove("Select name first");
	private static DisplayedMove CHARGE_INSTRUCTION = new DisplayedMove("Select name first");
	private static DisplayedMove FAST_UNKNOWN = new DisplayedMove("Not specified");
	private static DisplayedMove CHARGE_UNKNOWN = new DisplayedMove("Not specified");
	public static final String POKE_BATTLE = "com.e64.pokebattle";	
	/**
	 * Name of the private preferences file where the last chosen mode is kept under LAST_MODE.
	 */
	public static String PREFERENCES_NAME = "PokeSettings";
		
	/**
	 * Moveset lookups for the current names, replaced on every name change; the PokeFull methods
	 * use their raw name lists to turn a stored move name back into a spinner position.
	 */
	MovesetSet chMovesets = new MovesetSet();
	MovesetSet defMovesets = new MovesetSet();
	
	/**
	 * Prepended to every analytics event name logged by this screen.
	 */
	private String logPrefix = "PokeView_";
	private PokeLogger pokeLogger;
	/**
	 * Read from the intent; when set, updateUIInitial hides the local send button.
	 */
	private boolean isInReplyFlow = false;
	/**
	 * Parsed from the intent extra, and null on a plain launch; the ANSWER branch of the layout
	 * listener parses its payload again.
	 */
	private Message message = null;	
	/**
	 * Horizontal screen position of the challenger image's centre, captured once after the first
	 * layout; both slide animations measure their distance from it.
	 */
	private int chImageOrigX = 0;
	/**
	 * The initial GYM value survives onCreate only when an incoming message is neither CHALLENGE
	 * nor SETUP; every other path assigns a mode.
	 */
	private PokeViewMode pokeViewMode = PokeViewMode.GYM;
	/**
	 * The live models edited by the inputs. Background tasks are given clone() results, while
	 * onBattleCalculationsDone and the share link read these fields directly.
	 */
	MonsterData challenger;
	MonsterData defender;
	/**
	 * Receives results forwarded from onActivityResult for request codes this screen does not
	 * handle itself, and is registered with the send button's callback.
	 */
	CallbackManager callbackManager;
	/**
	 * Density source used to turn dp sizes into pixels for the gym selector's layout parameters.
	 */
	DisplayMetrics metrics;
	/**
	 * Set just before a timed job starts and read by finishAsyncTask to log the elapsed time;
	 * reset to 0 afterwards.
	 */
	long taskStartTime = 0;
	/**
	 * Preference key holding the name of the last chosen mode enum constant.
	 */
	String LAST_MODE = "LastPokeViewMode";
	private String FB_LINK_VARIANT = "tipsV";
	
	/**
	 * Builds the screen in a fixed order: SDK and layout, fragment lookups, logger and Pokedex,
	 * then the challenger and defender from the intent or from empty defaults, a one-shot layout
	 * listener, updateUIInitial and the ad. Pokedex.init has to come before the message branches,
	 * which use Pokedex.sharedInstance straight away.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The SDK is initialised before setContentView, as the inflated layout contains its
		// SendButton widget.
		FacebookSdk.sdkInitialize(getApplicationContext());
		setContentView(R.layout.activity_combined);
		
		// The fragments are declared in the layout, so they can only be found after setContentView
		// has inflated it.
		selectorFragment = (SelectorFragment)getSupportFragmentManager().findFragmentById(R.id.selector_fragment);
		chCpSelector = (SelectorFragment)getSupportFragmentManager().findFragmentById(R.id.chCpSelector);
		defCpSelector = (SelectorFragment)getSupportFragmentManager().findFragmentById(R.id.defCpSelector);
		gymSelector = (SelectorFragment)getSupportFragmentManager().findFragmentById(R.id.gymSelector);
		
		pokeLogger = new PokeLogger(this);
		
		Pokedex.init(this);
		
		metrics = getResources().getDisplayMetrics();
		callbackManager = CallbackManager.Factory.create();
		
		Intent intent = getIntent();
		
		// check whether message has arrived through intent
		String messageStr = intent.getStringExtra(SplashActivity.MESSAGE_EXTRA);
		message = messageStr != null ? new Message(messageStr) : null;
		isInReplyFlow = intent.getBooleanExtra(SplashActivity.REPLY_FLOW, false);
		
		// A CHALLENGE message opens answer mode with the received challenger locked in place, and
		// a SETUP message opens practice mode with both monsters filled in; a message of any other
		// type leaves the defaults.
		if (message != null) {
			if (message.getType() == Message.Type.CHALLENGE) {
				pokeViewMode = PokeViewMode.ANSWER;				
				// A payload that fails to parse is logged and onCreate returns, which skips the
				// layout listener, updateUIInitial and the ad setup.
				MonsterData receivedChallenger = MonsterData.fromJsonString(message.getPayloadAsString());				
				if (receivedChallenger == null) {
					Bundle bundle = new Bundle();
					bundle.putString("ErrorMsg", "Error deserializing testedPoke: " + message);
					pokeLogger.logEvent(logPrefix + "Load_Error", bundle);
					return;
				}				
				challenger = receivedChallenger;
				// The resource name is only checked for existence; a challenger whose name has no
				// image is logged and loading stops the same way as after a parse failure.
				String chResName = Pokedex.sharedInstance.getResourceName(challenger.name);
				if (chResName == null) {
					Bundle bundle = new Bundle();
					bundle.putString("ErrorMsg", "Cannot find image for : " + challenger.name);
					bundle.putAll(challenger.getAsBundle("Challenger"));
					pokeLogger.logEvent(logPrefix + "Load_Error", bundle);
					return;					
				}
				// The defender starts empty, and updateDefenderPokeFull then pushes that empty
				// state through the same setup path that a loaded defender takes.
				defender = new MonsterData();
				updateChallengerPokeFull(true); // true in case of answer. in challenge/pratice the cp value is not used
				updateDefenderPokeFull(); // somewhat hacky use of full data for setup spinners and such because user won't fill defender fields anyway
				setupSpinnerWithEmptyData(R.id.defMonsterFast, true); // we now that user can specifically select placeholder fast/charge, so we use the real empty data
				setupSpinnerWithEmptyData(R.id.defMonsterCharge, false); // we now that user can specifically select placeholder fast/charge, so we use the real empty data								
				pokeLogger.logEvent(logPrefix + "LoadedChallenge", challenger.getAsBundle("Challenger"));
			} else if (message.getType() == Message.Type.SETUP) {
				pokeViewMode = PokeViewMode.PRACTICE;
				// Unlike the challenge case, both sides come from the payload, and the
				// challenger's CP is shown without the "CP: " prefix.
				battleData = BattleData.fromJsonString(message.getPayloadAsString());				
				if (battleData == null) {
					Bundle bundle = new Bundle();
					bundle.putString("ErrorMsg", "Error deserializing battle: " + message.getPayloadAsString());
					pokeLogger.logEvent(logPrefix + "Load_Error", bundle);					
					return;
				}
				challenger = battleData.challenger;
				defender = battleData.defender;
				updateChallengerPokeFull(false);
				updateDefenderPokeFull();
				pokeLogger.logEvent(logPrefix + "LoadedPracticeSetup", challenger.getAsBundle("Challenger"));
			}			
		} else {
			// Without a message, the last mode saved by a header toggle is restored, and BENCHMARK
			// is used when nothing valid was saved.
			PokeViewMode lastPokeViewMode = getLastSavedMode();
			if (lastPokeViewMode == null) {
				pokeViewMode = PokeViewMode.BENCHMARK;				
			} else {
				pokeViewMode = lastPokeViewMode;
			}			
			pokeLogger.logEvent(logPrefix + "Loaded", new Bundle());
			
			challenger = new MonsterData();
			defender = new MonsterData();
			// Each of the four move spinners gets the two-entry placeholder list before any name
			// is typed.
			setupSpinnerWithEmptyData(R.id.challangerMonsterFast, true);
			setupSpinnerWithEmptyData(R.id.challangerMonsterCharge, false);
			setupSpinnerWithEmptyData(R.id.defMonsterFast, true);
			setupSpinnerWithEmptyData(R.id.defMonsterCharge, false);
		}
		
		// need to do after layout init is complete
		final View rootView = findViewById(R.id.rootView).getRootView();
		// Widths and positions are zero until layout, so the image centre is read inside the
		// listener: an image with absolute left 40 px and width 120 px gives 40 + 60 = 100.
		ViewTreeObserver vto = rootView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				ImageView iv = (ImageView)findViewById(R.id.challengerImageView);
				chImageOrigX = getAbsoluteLeft(iv) + (iv.getWidth() / 2);
				
				// Restores the UI for the mode picked in onCreate. CHALLENGE falls through to
				// default here and gets no mode UI from this listener.
				switch(pokeViewMode) {
				case ANSWER:
					// updateUIInitial reset the received challenger, and the name field's listener
					// puts the Avg CP and level in place of its own. So it is filled in again, its
					// own CP is written over them with no level and no X, and it is then taken as
					// received.
					challenger = MonsterData.fromJsonString(message.getPayloadAsString());
					int receivedCp = challenger.cp;
					updateChallengerPokeFull(true);
					((TextView) findViewById(R.id.challangerMonsterCp)).setText("CP: " + receivedCp);
					((TextView) findViewById(R.id.chMonsterLevel)).setText("");
					findViewById(R.id.chDelete).setVisibility(View.INVISIBLE);
					challenger = MonsterData.fromJsonString(message.getPayloadAsString());
					updateToAnswerUI();
					break;
				case PRACTICE:
					// The fragment's own toggle is called with a null view, so the activity's
					// toggle handlers, which read the view's tag and save the mode, do not run;
					// the mode chosen in onCreate is applied as it is.
					selectorFragment.toggle3Clicked(null);
					updateToPracticeUI();
					break;
				case GYM:
					selectorFragment.toggle2Clicked(null);
					updateToGymTestUI();
					break;
				case BENCHMARK:
					selectorFragment.toggle1Clicked(null);
					updateToPokedexUI();
					break;
				default:
					break;
				}
				
				// Removing the listener keeps it to one run; later layout passes, such as the
				// keyboard opening, would otherwise reapply the mode layout and measure
				// chImageOrigX again.
				rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} 
		});
		
		// updateUIInitial runs before the first layout pass, so the listener above starts from the
		// state it leaves and replaces the visibility choices it made.
		updateUIInitial();
		initAdView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	void initAdView() {
		AdRequest adRequest;
		// Builds whose fingerprint contains "generic", as emulator images report, register a test
		// device with the ad request.
		if (Build.FINGERPRINT.contains("generic")) {
			adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID_PLACEHOLDER").build();
		} else {
			adRequest = new AdRequest.Builder().build();
		}
		// Create an ad.
		AdView mAdView = (AdView)findViewById(R.id.AnswerAdView);
		// The ad listener shares the logger and prefix, so ad events land under the same event
		// naming as the rest of this screen.
		mAdView.setAdListener(new PokeAdListener(pokeLogger, logPrefix));

		// Start loading the ad in the background.
		mAdView.loadAd(adRequest);		
	}
	
	/**
	 * Shows the share controls (native send and the SDK send button) with the defender, gym image
	 * and local send button hidden, then refreshes the share content for the current challenger.
	 */
	void updateToChallengeUI() {		
		TextView topInstruction = (TextView) findViewById(R.id.topInstruction);
		topInstruction.setText(R.string.combined_top_challenge);
		
		TextView bottomInstruction = (TextView) findViewById(R.id.bottomInstruction);
		bottomInstruction.setText(R.string.combined_bottom_challenge);
		
    	TextView headerTitleLabel = (TextView)findViewById(R.id.headerTitleLabel);
    	headerTitleLabel.setVisibility(View.INVISIBLE);
    	
    	showDefenderMonster(View.INVISIBLE);
    	
    	View button = findViewById(R.id.sendLocalButton);
    	button.setVisibility(View.INVISIBLE);
    	
    	View nativeSendButton = findViewById(R.id.sendNativeButton);
    	nativeSendButton.setVisibility(View.VISIBLE);
    	    	
    	View nativeSendIcon = findViewById(R.id.nativeSendIconView);
    	nativeSendIcon.setVisibility(View.VISIBLE);
    	    	
    	SendButton sendButton = (SendButton) findViewById(R.id.fb_send_button);
    	sendButton.setVisibility(View.VISIBLE);

    	updateShareButtonLink();
    	
    	View gymImageView = findViewById(R.id.gymImage);
    	gymImageView.setVisibility(View.INVISIBLE);    	
	}
	
	/**
	 * Layout for 1 VS 1 mode: both monsters, no side menus, a Calculate button, and the gym
	 * selector shown at full height.
	 */
	void updateToPracticeUI() {
		TextView topInstruction = (TextView) findViewById(R.id.topInstruction);
		topInstruction.setText(R.string.combined_top_practice);
		
    	TextView headerTitleLabel = (TextView)findViewById(R.id.headerTitleLabel);
    	headerTitleLabel.setVisibility(View.INVISIBLE);
    	
    	Button calcButton = (Button)findViewById(R.id.sendLocalButton);
    	calcButton.setVisibility(View.VISIBLE);
    	calcButton.setText("Calculate");
    	
    	View nativeSendButton = findViewById(R.id.sendNativeButton);
    	nativeSendButton.setVisibility(View.INVISIBLE);    	    	
    	
    	View nativeSendIcon = findViewById(R.id.nativeSendIconView);
    	nativeSendIcon.setVisibility(View.INVISIBLE);
    	
    	SendButton sendButton = (SendButton)findViewById(R.id.fb_send_button);
    	sendButton.setVisibility(View.INVISIBLE);    	    	

    	showChallengerMenu(View.INVISIBLE);
    	showDefenderMenu(View.INVISIBLE);
    	
    	showChallengerMonster(View.VISIBLE);    	
    	
    	View gym_selector = findViewById(R.id.gymSelector);
    	gym_selector.setVisibility(View.VISIBLE);
    	// The gym selector gets 220 dp width and wrapped height here, while the gym and pokedex
    	// layouts give it 200 dp and zero height as well as hiding it; at density 2.0 this is 440
    	// px wide.
    	gym_selector.setLayoutParams(new FrameLayout.LayoutParams((int)(220 * metrics.density), FrameLayout.LayoutParams.WRAP_CONTENT, 0));
    	
    	showGetInTouchRow(false);
    	
    	// The bottom text and gym image follow the gym selector: index 1 gives the gym text and
    	// image, index 2 the even-battle text with the image hidden, and any other index leaves
    	// both untouched.
    	if (gymSelector.getCurrentToggleIdx() == 1) {
    		TextView bottomInstruction = (TextView) findViewById(R.id.bottomInstruction);
    		bottomInstruction.setText(R.string.combined_bottom_gym);
    		View gymImageView = findViewById(R.id.gymImage);
        	gymImageView.setVisibility(View.VISIBLE);
    	} else if (gymSelector.getCurrentToggleIdx() == 2) {
    		TextView bottomInstruction = (TextView) findViewById(R.id.bottomInstruction);
    		bottomInstruction.setText(R.string.combined_bottom_even);
    		View gymImageView = findViewById(R.id.gymImage);
        	gymImageView.setVisibility(View.INVISIBLE);
    	}
	}
	
	/**
	 * Layout for gym mode: only the defender with its menu, the gym image, and the get-in-touch
	 * row in place of the bottom instruction.
	 */
	void updateToGymTestUI() {
		TextView topInstruction = (TextView) findViewById(R.id.topInstruction);
		topInstruction.setText(R.string.combined_top_gym);
		
		// The tip text is refreshed even though showGetInTouchRow(true) hides it below, so it is
		// current when another mode shows it again.
		refreshBottomInstruction();
		
    	findViewById(R.id.headerTitleLabel).setVisibility(View.INVISIBLE);

    	findViewById(R.id.sendLocalButton).setVisibility(View.INVISIBLE);
		
    	findViewById(R.id.sendNativeButton).setVisibility(View.INVISIBLE);
    	findViewById(R.id.nativeSendIconView).setVisibility(View.INVISIBLE);
    	
    	findViewById(R.id.fb_send_button).setVisibility(View.INVISIBLE);    	    	
		
		findViewById(R.id.gymImage).setVisibility(View.VISIBLE);
		findViewById(R.id.vsLabel).setVisibility(View.INVISIBLE);
		showChallengerMenu(View.INVISIBLE);
    	showDefenderMenu(View.VISIBLE);
		showDefenderMonster(View.VISIBLE);
    	showChallengerMonster(View.INVISIBLE);
    	
    	View gym_selector = findViewById(R.id.gymSelector);
    	gym_selector.setVisibility(View.INVISIBLE);
    	gym_selector.setLayoutParams(new FrameLayout.LayoutParams((int)(200 * metrics.density), 0, 0));
    	
    	showGetInTouchRow(true);
	}
	
	/**
	 * The bottom instruction and the get-in-touch row take turns: exactly one of the two is
	 * visible after each call.
	 */
	void showGetInTouchRow(boolean shouldShow) {
    	View bottomInstruction = findViewById(R.id.bottomInstruction);
    	View getInTouchRow = findViewById(R.id.getInTouchRow);
    	if (shouldShow) {
    		bottomInstruction.setVisibility(View.INVISIBLE);
    		getInTouchRow.setVisibility(View.VISIBLE);
    	} else {
    		bottomInstruction.setVisibility(View.VISIBLE);
    		getInTouchRow.setVisibility(View.INVISIBLE);
    	}
	}

	/**
	 * Layout for pokedex mode: only the challenger with its menu, with no send buttons, gym image
	 * or gym selector.
	 */
	void updateToPokedexUI() {
		TextView topInstruction = (TextView) findViewById(R.id.topInstruction);
		topInstruction.setText(R.string.combined_top_bench);
		
		refreshBottomInstruction();
		
    	findViewById(R.id.headerTitleLabel).setVisibility(View.INVISIBLE);
		
    	showChallengerMonster(View.VISIBLE);
		showDefenderMonster(View.INVISIBLE);
		showChallengerMenu(View.VISIBLE);
    	showDefenderMenu(View.INVISIBLE);

    	findViewById(R.id.sendLocalButton).setVisibility(View.INVISIBLE);
		
    	findViewById(R.id.sendNativeButton).setVisibility(View.INVISIBLE);

    	findViewById(R.id.nativeSendIconView).setVisibility(View.INVISIBLE);
    	
    	findViewById(R.id.fb_send_button).setVisibility(View.INVISIBLE);
				
		findViewById(R.id.gymImage).setVisibility(View.INVISIBLE);
		findViewById(R.id.vsLabel).setVisibility(View.INVISIBLE);		
		
		View gym_selector = findViewById(R.id.gymSelector);
    	gym_selector.setVisibility(View.INVISIBLE);
    	gym_selector.setLayoutParams(new FrameLayout.LayoutParams((int)(200 * metrics.density), 0, 0));
    	showGetInTouchRow(true);
	}
	
	/**
	 * Picks the bottom tip from the header index: 1 looks at the challenger, 2 at the defender. A
	 * valid name gets one of three tips chosen at random with equal chance, no valid name gets the
	 * matching no-monster text, and any other index leaves the text as it is.
	 */
	void refreshBottomInstruction() {
		TextView bottomInstruction = (TextView) findViewById(R.id.bottomInstruction);
    	if (selectorFragment.getCurrentToggleIdx() == 1) {
    		if (challenger.isNameValid()) {
    			Random rand = new Random();
    			switch(rand.nextInt(3)) {
    			case 0:
    				bottomInstruction.setText(R.string.combined_bottom_moves);
    				break;
    			case 1:
    				bottomInstruction.setText(R.string.combined_bottom_hp);
    				break;
    			case 2:
    				bottomInstruction.setText(R.string.combined_bottom_calculator);
    				break;
    			}
    		} else {
    			bottomInstruction.setText(R.string.combined_bottom_bench_nopoke);
    		}
    	} else if (selectorFragment.getCurrentToggleIdx() == 2) {
    		if (defender.isNameValid()) {
    			Random rand = new Random();
    			switch(rand.nextInt(3)) {
    			case 0:
    				bottomInstruction.setText(R.string.combined_bottom_moves);
    				break;
    			case 1:
    				bottomInstruction.setText(R.string.combined_bottom_hp);
    				break;
    			case 2:
    				bottomInstruction.setText(R.string.combined_bottom_calculator);
    				break;
    			}   			
    		} else {
    			bottomInstruction.setText(R.string.combined_bottom_gym_nopoke);
    		}
    	}
	}	
	
	/**
	 * Locks the received challenger for answer mode: its image, question mark, name, CP and move
	 * spinners are disabled and greyed, and the mode selector is hidden so the user cannot switch
	 * modes.
	 */
	void updateToAnswerUI() {
		TextView topInstruction = (TextView) findViewById(R.id.topInstruction);
		topInstruction.setText(R.string.combined_top_answer);		
		
    	TextView bottomInstruction = (TextView) findViewById(R.id.bottomInstruction);
    	bottomInstruction.setText(R.string.combined_bottom_answer);
    	
    	TextView headerTitleLabel = (TextView)findViewById(R.id.headerTitleLabel);
    	headerTitleLabel.setVisibility(View.VISIBLE);
    	headerTitleLabel.setText("You've been challenged!");
		
		showChallengerMonster(View.VISIBLE);
		showDefenderMonster(View.VISIBLE);
		showChallengerMenu(View.INVISIBLE);
    	showDefenderMenu(View.INVISIBLE);
    	
    	SendButton sendButton = (SendButton)findViewById(R.id.fb_send_button);
    	sendButton.setVisibility(View.INVISIBLE);    	    	
    	
    	View button = findViewById(R.id.sendLocalButton);
    	button.setVisibility(View.VISIBLE);
    	
    	View nativeSendButton = findViewById(R.id.sendNativeButton);
    	nativeSendButton.setVisibility(View.INVISIBLE);    	    	
    	
    	View nativeSendIcon = findViewById(R.id.nativeSendIconView);
    	nativeSendIcon.setVisibility(View.INVISIBLE);
    	
    	View modeSelector = findViewById(R.id.modeSelector);
    	modeSelector.setVisibility(View.INVISIBLE);
    	    	
    	View gymImageView = findViewById(R.id.gymImage);
    	gymImageView.setVisibility(View.INVISIBLE);
    	
		// challenger part
		ImageView challengerImageView = (ImageView)findViewById(R.id.challengerImageView);
		View chQMark = findViewById(R.id.chQMark);
		EditText challengerNameText = (EditText)findViewById(R.id.challangerMonsterName);
		EditText challengerCpText = (EditText)findViewById(R.id.challangerMonsterCp);
		Spinner challengerFastSpinner = (Spinner)findViewById(R.id.challangerMonsterFast);
		Spinner challengerChargeSpinner = (Spinner)findViewById(R.id.challangerMonsterCharge);
		
		challengerImageView.setEnabled(false);
		chQMark.setEnabled(false);
		setLocked(challengerNameText);
		setLocked(challengerCpText);
		setLocked(challengerFastSpinner);
		setLocked(challengerChargeSpinner);		
		
		// A received challenger without a fast or charge move gets an empty adapter for that
		// spinner, so it shows nothing rather than a move-count header.
		if (challenger.fastAttackName == null) {
			ArrayAdapter<DisplayedMove> adapter = new MoveListAdapter(this, R.layout.spinner_layout, new DisplayedMove[] {});
			adapter.setDropDownViewResource(R.layout.poke_move_layout);
			challengerFastSpinner.setAdapter(adapter);				
		}
		
		if (challenger.chargeAttackName == null) {
			ArrayAdapter<DisplayedMove> adapter = new MoveListAdapter(this, R.layout.spinner_layout, new DisplayedMove[] {});
			adapter.setDropDownViewResource(R.layout.poke_move_layout);
			challengerChargeSpinner.setAdapter(adapter);				
		}				
	}
	
	/**
	 * Reduces a type-to-count map to what the two display slots can show: an empty or null map
	 * hides everything, one or two types are shown with their counts, and three or more collapse
	 * to "Various" with count 1. With two types, their order follows the map's key iteration
	 * order.
	 */
	void updateTypeUI(int rootViewId, Map<String,Integer> types) {
		if (types == null || types.size() == 0) {
			updateTypeUI(rootViewId, null, 0, null, 0);
		} else {
			Iterator<String> iter = types.keySet().iterator();
			if (types.size() == 1) {
				String type1 = iter.next();
				int type1Count = types.get(type1);
				updateTypeUI(rootViewId, type1, type1Count, null, 0);
			} else if (types.size() == 2) {
				String type1 = iter.next();
				String type2 = iter.next();
				int type1Count = types.get(type1);
				int type2Count = types.get(type2);
				updateTypeUI(rootViewId, type1, type1Count, type2, type2Count);
			} else {
				// more than two distinct types
				updateTypeUI(rootViewId, "Various", 1, null, 0);
			}
		}		
	}
	
	/**
	 * Both types null hides all three type views; a non-null second type uses the dual pair;
	 * otherwise the single view is used. A count label appears only above 1, so a count of 3 reads
	 * " 3x " and a count of 1 is blank.
	 */
	void updateTypeUI(int rootViewId, String type1, int type1Count, String type2, int type2Count) {
		View rootView = findViewById(rootViewId);
		if (type1 == null && type2 == null) {
			// no types selected
			rootView.findViewById(R.id.singeTypeText).setVisibility(View.INVISIBLE);
    		rootView.findViewById(R.id.typeCount).setVisibility(View.INVISIBLE);
        	rootView.findViewById(R.id.dualTypeTexts).setVisibility(View.INVISIBLE);		        			
		} else {
			if (type2 != null) {
				rootView.findViewById(R.id.singeTypeText).setVisibility(View.INVISIBLE);
        		rootView.findViewById(R.id.typeCount).setVisibility(View.INVISIBLE);
	        	rootView.findViewById(R.id.dualTypeTexts).setVisibility(View.VISIBLE);
	        			        	
	        	TextView type1View = (TextView)rootView.findViewById(R.id.dualTypeText1);
	        	type1View.setText(type1);        		
	        	// Pokedex maps the type name to a drawable id that becomes the label's background.
	        	type1View.setBackground(getResources().getDrawable(Pokedex.sharedInstance.getDrawableNameForType(type1, this)));
	        	
	        	TextView type2View = (TextView)rootView.findViewById(R.id.dualTypeText2);
	        	type2View.setText(type2);        		
	        	type2View.setBackground(getResources().getDrawable(Pokedex.sharedInstance.getDrawableNameForType(type2, this)));

	        	((TextView)rootView.findViewById(R.id.type1Count)).setText(type1Count > 1 ? " " + type1Count + "x " : "");
	        	((TextView)rootView.findViewById(R.id.type2Count)).setText(type2Count > 1 ? " " + type2Count + "x " : "");
	        		        			
			} else {
				rootView.findViewById(R.id.dualTypeTexts).setVisibility(View.INVISIBLE);
				TextView type1View = (TextView)rootView.findViewById(R.id.singeTypeText);
	        	type1View.setVisibility(View.VISIBLE);
	        	type1View.setText(type1);        		
	        	type1View.setBackground(getResources().getDrawable(Pokedex.sharedInstance.getDrawableNameForType(type1, this)));
	        	TextView countView = (TextView)rootView.findViewById(R.id.typeCount);
	        	countView.setVisibility(View.VISIBLE);
	        	countView.setText(type1Count > 1 ? " " + type1Count + "x " : "");
			}
		}
	}
	
	/**
	 * Disables the view and swaps its background for the locked look; used for every challenger
	 * input in answer mode.
	 */
	void setLocked(View view) {
		view.setEnabled(false);
		view.setBackgroundResource(R.drawable.lockedtextrect);
	}
	
	void setMandatoryVisual(EditText editText) {
		editText.setEnabled(true);
		editText.setBackgroundResource(R.drawable.mandatorytextrect);		
	}

	void setOptionalVisual(EditText editText) {
		editText.setEnabled(true);
		editText.setBackgroundResource(R.drawable.nonmandatorytextrect);		
	}
	
	/**
	 * The gym container shares the defender's visibility, so hiding the defender also hides the
	 * gym visuals.
	 */
	void showDefenderMonster(int visibility) {
		View view = findViewById(R.id.defenderContainer);
		view.setVisibility(visibility);
		findViewById(R.id.gymContainer).setVisibility(visibility);
	}
	
	void showChallengerMonster(int visibility) {
		View view = findViewById(R.id.challengerContainer);
		view.setVisibility(visibility);		
	}

	void showChallengerMenu(int visibility) {
		View view = findViewById(R.id.challengerMenu);
		view.setVisibility(visibility);		
	}

	void showDefenderMenu(int visibility) {
		View view = findViewById(R.id.defenderMenu);
		view.setVisibility(visibility);		
	}

	/**
	 * One-time setup of the input controls, run from onCreate after the challenger and defender
	 * exist: resets both sides, sizes the share buttons, installs watchers on the name and CP
	 * fields, and attaches listeners to the four move spinners.
	 */
	void updateUIInitial() {		
		// by default all challenger stats set to invalid values
		updateChallengerPoke(null);
		updateDefenderPoke(null);
		
    	DisplayMetrics metrics = getResources().getDisplayMetrics();		
		// Narrow screens shrink the three share controls to 138 dp. At density 2.0 the threshold
		// is 316 × 2 + 20 = 652 px, so a screen 640 px wide qualifies and each control becomes 276
		// px wide.
		if (metrics.widthPixels <= 316 * metrics.density + 20) {
			int reducedWidth = (int)(138 * metrics.density);
			View fbOverlay = findViewById(R.id.fbOverlay);
			fbOverlay.getLayoutParams().width = reducedWidth;				
			View sendNative = findViewById(R.id.sendNativeButton);
			sendNative.getLayoutParams().width = reducedWidth;
			View fbSendNative = findViewById(R.id.fb_send_button);
			fbSendNative.getLayoutParams().width = reducedWidth;
		}
		
		findViewById(R.id.chDelete).setVisibility(View.INVISIBLE);
		findViewById(R.id.defDelete).setVisibility(View.INVISIBLE);
		
		PokeScrollView pokeScrollView = (PokeScrollView)findViewById(R.id.scrollView);
		pokeScrollView.setCurrentActivity(this);
    	
		ImageView spinnerImage = (ImageView)findViewById(R.id.spinnerImageView);
		spinnerImage.setVisibility(View.INVISIBLE);
		View spinnerText = findViewById(R.id.spinnerText);
		spinnerText.setVisibility(View.INVISIBLE);
		
		if (!challenger.isNameValid()) { // if there is no valid challenger name - show empty types
			updateTypeUI(R.id.chTypeList, null);
		} else { // there is a valid challenger - show its type up top
    		PokeData pokeData = Pokedex.sharedInstance.getPokeData(challenger.name);
    		updateTypeUI(R.id.chTypeList, pokeData.type1, 1, pokeData.type2, 1);
		}
		
		if (!defender.isNameValid()) { // if there is no valid defender name - show empty types
			updateTypeUI(R.id.defTypeList, null);
		} else { // there is a valid defender - show its type up top
    		PokeData pokeData = Pokedex.sharedInstance.getPokeData(defender.name);
    		updateTypeUI(R.id.defTypeList, pokeData.type1, 1, pokeData.type2, 1);
		}

		// Each selector's own view is passed so that its tag routes the call. The CP selectors
		// start on Avg. The gym selector starts on GYM BATTLE, which sets defender.isInGym and
		// applies the practice layout until the layout listener applies the real mode.
		toggle1Clicked(findViewById(R.id.chCpSelector));
		toggle1Clicked(findViewById(R.id.defCpSelector));
		toggle1Clicked(findViewById(R.id.gymSelector));
		
		if (isInReplyFlow) {
			findViewById(R.id.sendLocalButton).setVisibility(View.INVISIBLE);
		}
		
		// Each name field gets its own adapter, because an ArrayAdapter keeps the filter state of
		// the field that types into it.
		ArrayAdapter<String> chAdapter = new PokeNameAdapter(this, R.layout.autocomplete_poke_layout, Pokedex.sharedInstance.getAllPokeNames());
		ArrayAdapter<String> defAdapter = new PokeNameAdapter(this, R.layout.autocomplete_poke_layout, Pokedex.sharedInstance.getAllPokeNames());
		
		final AutoCompleteTextView chMonsterNameField = (AutoCompleteTextView)findViewById(R.id.challangerMonsterName);
		final EditText chCpView = (EditText)findViewById(R.id.challangerMonsterCp);
		chMonsterNameField.setAdapter(chAdapter);
    	chMonsterNameField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count,
					int after) {				
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before,
					int count) {
			}	

			@Override
			public void afterTextChanged(Editable editable) {
				// Every edit identifies the name again. Once it matches, the CP selector is reset
				// to Avg, which writes the level-20 CP into the CP field; the CP watcher then runs
				// while the field has no focus, so it stores that CP without switching to manual.
				updateChallengerPoke(editable.toString());
				if (challenger.isNameValid()) {
					pokeLogger.logEvent(logPrefix + "Challenger_Selected", challenger.getAsBundle("Challenger"));					
					toggle1Clicked(findViewById(R.id.chCpSelector));
				}
			}
    	});
    	
    	chMonsterNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Only gaining focus with an empty field matters: the suggestion list is posted to
				// open after 200 ms instead of inside the focus callback, and the keyboard is
				// requested.
				if (!hasFocus) return;
				
				if (chMonsterNameField.getText() == null || chMonsterNameField.getText().length() == 0) {
		    	   Handler handler = new Handler();
		    	   handler.postDelayed(new Runnable() {
		    	      @Override
		    	      public void run() {
		    	    	  chMonsterNameField.showDropDown();
		    	      }
		    	   }, 200);
		    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.showSoftInput(chMonsterNameField, InputMethodManager.SHOW_IMPLICIT);
				}
			}			
		});
    	
    	chMonsterNameField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				// Tapping an already focused field does not change focus, so the click listener
				// reopens the suggestion list itself.
				nameFieldClicked(v);	     
			}
	    });
    	
    	final AutoCompleteTextView defMonsterNameField = (AutoCompleteTextView)findViewById(R.id.defMonsterName);
		final EditText defCpView = (EditText)findViewById(R.id.defMonsterCp);
    	defMonsterNameField.setAdapter(defAdapter);
    	defMonsterNameField.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count,
					int after) {				
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before,
					int count) {
			}	

			@Override
			public void afterTextChanged(Editable editable) {
				// Same flow as the challenger's name watcher, logged as a defender selection and
				// resetting the defender's CP selector.
				updateDefenderPoke(editable.toString());
				if (defender.isNameValid()) {
					pokeLogger.logEvent(logPrefix + "Defender_Selected", defender.getAsBundle("Defender"));
					toggle1Clicked(findViewById(R.id.defCpSelector));
				}
			}
    	});
    	
    	defMonsterNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) return;
				
				if (defMonsterNameField.getText() == null || defMonsterNameField.getText().length() == 0) {
		    	   Handler handler = new Handler();
		    	   handler.postDelayed(new Runnable() {
		    	      @Override
		    	      public void run() {
		    	    	  defMonsterNameField.showDropDown();
		    	      }
		    	   }, 200);
		    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.showSoftInput(defMonsterNameField, InputMethodManager.SHOW_IMPLICIT);
				}
			}			
		});
    	
    	defMonsterNameField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				nameFieldClicked(v);	     
			}
	    });    	
    	    	
    	chCpView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start,
					int count, int after) {				
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start,
					int before, int count) {
				
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Only typing while the CP field has focus switches the selector to manual CP; the
				// Avg, Max and level buttons clear focus before writing, so their values do not
				// flip the selector.
				if (getCurrentFocus() == chCpView && chCpSelector.getCurrentToggleIdx() != 2) {
					toggle2Clicked(findViewById(R.id.chCpSelector));
				}
				
				try {
					// The typed value is clamped to between 10 and the monster's max CP without
					// rewriting the field: with a max of 2000, 2500 is stored as 2000 and 3 as 10.
					// An empty or non-numeric field marks the CP as not set.
					int origCp = Integer.parseInt(chCpView.getText().toString());
					int cp = origCp;
					int maxCp = Pokedex.sharedInstance.getMaxCP(challenger.name);
					cp = Math.max(Math.min(cp, maxCp), 10);
					
					challenger.setCpValid(cp);
					
					// The level is estimated from the clamped CP assuming STRONG_IV and is shown
					// as a decimal such as 20.5.
					double level = Pokedex.sharedInstance.estimateLevelFromCp(challenger.name, cp, PokeIV.STRONG_IV);
					TextView chMonsterLevel = (TextView)findViewById(R.id.chMonsterLevel);
					chMonsterLevel.setText(String.valueOf(level));
				} catch(NumberFormatException nfe) {
					challenger.setCpCandidate(0, 1, "Not set");
				}
				
				// Only the challenger side refreshes the share link, because the link builder
				// reads the challenger directly.
				updateShareButtonLink();
			}
    	});
    	
    	chCpView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Leaving the field in manual mode writes back the clamped value. With a max of
				// 2000, typing 2500 leaves 2000 in the field and moves the selector to Max, which
				// rewrites the field with the level-40 MAX_IV CP. Unparseable text marks the CP as
				// not set and returns the selector to Avg.
				if (!hasFocus) {
					if (chCpSelector.getCurrentToggleIdx() != 2)
						return;  // this is about cleaning up the manual input
					
					// focus quit input field to just make sure that we have valid/adjusted values
					try {						
						if (challenger.isNameValid()) {
							int origCp = Integer.parseInt(chCpView.getText().toString());
							int cp = origCp;
							int maxCp = Pokedex.sharedInstance.getMaxCP(challenger.name);
							cp = Math.max(Math.min(cp, maxCp), 10);
							
							challenger.setCpValid(cp);

					    	double level = Pokedex.sharedInstance.estimateLevelFromCp(challenger.name, cp, PokeIV.STRONG_IV);
							TextView chMonsterLevel = (TextView)findViewById(R.id.chMonsterLevel);
							chMonsterLevel.setText(String.valueOf(level));
							
							if (cp != origCp) {
								// The field is rewritten after focus has gone, so its watcher runs
								// again without switching the selector.
								chCpView.setText(String.valueOf(cp));
								
					    		if (cp == maxCp) toggle3Clicked(findViewById(R.id.chCpSelector));
							}
						}
					} catch(NumberFormatException nfe) {
						challenger.setCpCandidate(0, 1, "Not set");
						toggle1Clicked(findViewById(R.id.chCpSelector));
					}

					updateShareButtonLink();
				}
			}			
		});
    	
    	chCpView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    	    @Override
    	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	        boolean handled = false;
    	        
    	        // Search, done or a hardware enter key-down hides the keyboard and clears focus,
    	        // which runs the focus-loss clean-up above; returning true consumes the action.
    	        boolean isDone = actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE;
    	        boolean isEnterPressed = event != null &&
    	            event.getAction() == KeyEvent.ACTION_DOWN &&
    	            event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
    	        
    	        if (isDone || isEnterPressed) {    	        	
    	        	closeCurrentInput();    	        	
                    chCpView.clearFocus();
                    
    	            handled = true;
    	        }
    	        
    	        return handled;
    	    }
    	});
    	
    	// defender part
    	defCpView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start,
					int count, int after) {				
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start,
					int before, int count) {
				
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Mirrors the challenger's CP watcher for the defender, except that no share link
				// is refreshed.
				if (getCurrentFocus() == defCpView && defCpSelector.getCurrentToggleIdx() != 2) {
					toggle2Clicked(findViewById(R.id.defCpSelector));
				}
				
				try {
					int origCp = Integer.parseInt(defCpView.getText().toString());
					int cp = origCp;
					int maxCp = Pokedex.sharedInstance.getMaxCP(defender.name);
					cp = Math.max(Math.min(cp, maxCp), 10);
					
					defender.setCpValid(cp);

					double level = Pokedex.sharedInstance.estimateLevelFromCp(defender.name, cp, PokeIV.STRONG_IV);
					TextView monsterLevel = (TextView)findViewById(R.id.defMonsterLevel);
					monsterLevel.setText(String.valueOf(level));					
				} catch(NumberFormatException nfe) {
					defender.setCpCandidate(0, 1, "Not set");
				}				
			}
    	});
    	
    	defCpView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Same clamp-and-write-back as the challenger's CP field; reaching the max CP
				// moves the defender's selector to Max.
				if (!hasFocus) {
					if (defCpSelector.getCurrentToggleIdx() != 2)
						return;  // this is about cleaning up the manual input
					
					// focus quit input field to just make sure that we have valid/adjusted values
					try {
						if (defender.isNameValid()) {
							int origCp = Integer.parseInt(defCpView.getText().toString());
							int cp = origCp;
							int maxCp = Pokedex.sharedInstance.getMaxCP(defender.name);
							cp = Math.max(Math.min(cp, maxCp), 10);
							
							defender.setCpValid(cp);

					    	double level = Pokedex.sharedInstance.estimateLevelFromCp(defender.name, cp, PokeIV.STRONG_IV);
							TextView monsterLevel = (TextView)findViewById(R.id.defMonsterLevel);
							monsterLevel.setText(String.valueOf(level));
							
							if (cp != origCp) {
								defCpView.setText(String.valueOf(cp));
								
					    		if (cp == maxCp) toggle3Clicked(findViewById(R.id.defCpSelector));
							}

						}
					} catch(NumberFormatException nfe) {
						defender.setCpCandidate(0, 1, "Not set");
						toggle1Clicked(findViewById(R.id.defCpSelector));
					}					
				}
			}			
		});
    	
    	defCpView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    	    @Override
    	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	        boolean handled = false;
    	        
    	        boolean isDone = actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE;
    	        boolean isEnterPressed = event != null &&
    	            event.getAction() == KeyEvent.ACTION_DOWN &&
    	            event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
    	        
    	        if (isDone || isEnterPressed) {    	        	
    	        	closeCurrentInput();    	        	
                    defCpView.clearFocus();
                    
    	            handled = true;
    	        }
    	        
    	        return handled;
    	    }
    	});
    	
    	// general part
    	setupSpinner(R.id.challangerMonsterFast, true, true);    	
    	setupSpinner(R.id.challangerMonsterCharge, false, true);
    	setupSpinner(R.id.defMonsterFast, true, false);    	
    	setupSpinner(R.id.defMonsterCharge, false, false);
    	
    	updateFBLinkAccordingToVariant();
	}
		
	/**
	 * getFBLinkVariant returns 1, so the label reads "Follow us"; the other texts are picked only
	 * for other return values.
	 */
	void updateFBLinkAccordingToVariant() {
		int fbLinkVariant = getFBLinkVariant();
		
		TextView fbLinkText = (TextView)findViewById(R.id.fbText);
		
		switch(fbLinkVariant) {
		case 0:
			fbLinkText.setText("Like us");
			break;
		case 1:
			fbLinkText.setText("Follow us");
			break;
		case 2:
			fbLinkText.setText("Get tips");
			break;
		case 3:
			fbLinkText.setText("Get updates");
			break;
		default:
			fbLinkText.setText("Tips & news");
			break;
		}
	}
	
	/**
	 * The view must be an AutoCompleteTextView; its suggestion list is opened 200 ms later rather
	 * than during the click.
	 */
	public void nameFieldClicked(View view) {
		final View finalView = view;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
			((AutoCompleteTextView)finalView).showDropDown();
		  }
		}, 200);			
	}
	
	/**
	 * One listener per spinner, set up by move kind and side, keeps the matching move name on the
	 * challenger or defender and the matching type row in step with the selection.
	 */
	void setupSpinner(int resourceId, final boolean isFast, final boolean isChallenger) {
		final DisplayedMove emptyMove = isFast ? FAST_INSTRUCTION : CHARGE_INSTRUCTION;
		
		Spinner spinner = (Spinner)findViewById(resourceId);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            	// Position 0 is always the header entry, either the move-count text or the
            	// placeholder, and means no move: the name is cleared and the type row shows the
            	// types of every move in the current moveset, or nothing when there is no valid
            	// name.
            	DisplayedMove selectedMove = (DisplayedMove)adapterView.getSelectedItem();
            	String moveName = null;
            	if (position == 0) {
            		// Selecting position 0 again keeps the header shown after it was picked.
            		adapterView.setSelection(0);
            		
            		if (isFast && isChallenger) {            			
            			challenger.fastAttackName = null;
            			if (challenger.isNameValid()) {
                			List<DisplayedMove> moves = chMovesets.getFastNames(challenger.name);
                			updateTypeUI(R.id.chFastTypeList, Pokedex.sharedInstance.getMoveTypes(moves));            				
            			} else {
            				updateTypeUI(R.id.chFastTypeList, null, 0, null, 0);            				
            			}
            		} else if (isFast && !isChallenger) {
            			defender.fastAttackName = null;
            			if (defender.isNameValid()) {
                			List<DisplayedMove> moves = defMovesets.getFastNames(defender.name);
                			updateTypeUI(R.id.defFastTypeList, Pokedex.sharedInstance.getMoveTypes(moves));                       
            			} else {
            				updateTypeUI(R.id.defFastTypeList, null, 0, null, 0);            				                   
            			}
            		} else if (!isFast && isChallenger) {
            			challenger.chargeAttackName = null;            			
            			if (challenger.isNameValid()) {
                			List<DisplayedMove> moves = chMovesets.getChargeNames(challenger.name);
                			updateTypeUI(R.id.chChargeTypeList, Pokedex.sharedInstance.getMoveTypes(moves));                       
            			} else {
            				updateTypeUI(R.id.chChargeTypeList, null, 0, null, 0);            				                   
            			}
            		} else {
            			defender.chargeAttackName = null;
            			if (defender.isNameValid()) {
                			List<DisplayedMove> moves = defMovesets.getChargeNames(defender.name);
                			updateTypeUI(R.id.defChargeTypeList, Pokedex.sharedInstance.getMoveTypes(moves));                    
            			} else {
            				updateTypeUI(R.id.defChargeTypeList, null, 0, null, 0);            				                    
            			}
            		}
            	} else {
        			// Other positions store the entry's name only when Pokedex knows it as a move,
        			// so an entry that is not a real move stores null. With three fast moves,
        			// positions 1 to 3 are the moves, and picking position 2 stores the second
        			// move and shows only its type.
        			if (Pokedex.sharedInstance.isKnownMove(selectedMove.name)) moveName = selectedMove.name;

        			if (isFast && isChallenger) {
            			challenger.fastAttackName = moveName;  
            			updateTypeUI(R.id.chFastTypeList, Pokedex.sharedInstance.getMoveTypesForNames(Collections.singletonList(challenger.fastAttackName)));        				
        			} else if (isFast && !isChallenger) {
            			defender.fastAttackName = moveName;   
            			updateTypeUI(R.id.defFastTypeList, Pokedex.sharedInstance.getMoveTypesForNames(Collections.singletonList(defender.fastAttackName)));        				
        			} else if (!isFast && isChallenger) {
            			challenger.chargeAttackName = moveName;    
            			updateTypeUI(R.id.chChargeTypeList, Pokedex.sharedInstance.getMoveTypesForNames(Collections.singletonList(challenger.chargeAttackName)));        				
        			} else {
            			defender.chargeAttackName = moveName;
            			updateTypeUI(R.id.defChargeTypeList, Pokedex.sharedInstance.getMoveTypesForNames(Collections.singletonList(defender.chargeAttackName)));        				
        			}
            	}
            	
            	// Only challenger changes affect the share link.
            	if (isChallenger) updateShareButtonLink();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
	}	
	
	/**
	 * Gives the spinner the two-entry list of placeholder and instruction that is used before a
	 * valid name exists.
	 */
	void setupSpinnerWithEmptyData(int resourceId, final boolean isFast) {
		DisplayedMove placeholderText = isFast ? FAST_PLACEHOLDER : CHARGE_PLACEHOLDER;
		DisplayedMove emptyMove = isFast ? FAST_INSTRUCTION : CHARGE_INSTRUCTION;
		
		Spinner spinner = (Spinner)findViewById(resourceId);

		ArrayAdapter<DisplayedMove> adapter = new MoveListAdapter(this, R.layout.spinner_layout, new DisplayedMove[] { placeholderText, emptyMove });
        adapter.setDropDownViewResource(R.layout.poke_move_layout);
        spinner.setAdapter(adapter);
	}
	
	/**
	 * Rebuilds the challenger side from a typed name. A recognised name becomes the challenger's
	 * name with fresh movesets, move lists and type rows, while anything else is stored as an
	 * unknown candidate with placeholder lists and the move area hidden. The image, type header
	 * and tip text are updated in both cases.
	 */
	void updateChallengerPoke(String candidate) {
    	String pokeName = Pokedex.sharedInstance.identifyNameSimple(candidate);
		
		List<DisplayedMove> chFastNames = new LinkedList<DisplayedMove>();
		List<DisplayedMove> chChargeNames = new LinkedList<DisplayedMove>();
		
		// see if name match found or not
		if (pokeName != null) { // set up valid fast/charge/type components
			challenger.setNameValid(pokeName);
			
			chMovesets = Pokedex.sharedInstance.getMovesForPoke(pokeName, true);
			
			List<DisplayedMove> fastMoves = chMovesets.getFastNames(pokeName);
			List<DisplayedMove> chargeMoves = chMovesets.getChargeNames(pokeName);
			
			// add header strings
			chFastNames.add(new DisplayedMove(fastMoves.size() + " fast move" + (fastMoves.size() > 1 ? "s" : "")));
			chChargeNames.add(new DisplayedMove(chargeMoves.size() + " charge move" + (chargeMoves.size() > 1 ? "s" : "")));			
			chFastNames.addAll(fastMoves);
			chChargeNames.addAll(chargeMoves);
			
			updateTypeUI(R.id.chFastTypeList, Pokedex.sharedInstance.getMoveTypes(fastMoves));
			updateTypeUI(R.id.chChargeTypeList, Pokedex.sharedInstance.getMoveTypes(chargeMoves));
						
			// A newly valid challenger may now make the share link valid.
			updateShareButtonLink();
			findViewById(R.id.chBottomContainer).setVisibility(View.VISIBLE);
		} else { // this is invalid poke, set the emtpy/invalid stats
			// Empty movesets stop the PokeFull methods and the spinner listener from using the
			// moves of a previous name.
			chMovesets = new MovesetSet();	

			if (challenger.isValid()) {
				// if challenger was previously valid - need to take off the green light from share button
				challenger.setNameCandidate(candidate, 1, "Unkown monster");
				updateShareButtonLink();
			} else {
				challenger.setNameCandidate(candidate, 1, "Unkown monster");
			}
			
			chFastNames.add(FAST_PLACEHOLDER);
			chChargeNames.add(CHARGE_PLACEHOLDER);
			
			chFastNames.add(FAST_INSTRUCTION);
			chChargeNames.add(CHARGE_INSTRUCTION);
			
			updateTypeUI(R.id.chFastTypeList, null, 0, null, 0);
			updateTypeUI(R.id.chChargeTypeList, null, 0, null, 0);
			
			findViewById(R.id.chBottomContainer).setVisibility(View.INVISIBLE);
		}
		
		// Fresh adapters replace the old lists, so an earlier move selection is not kept;
		// updateChallengerPokeFull selects the stored moves again afterwards.
		setAdapterValuesForView(R.id.challangerMonsterFast, chFastNames.toArray(new DisplayedMove[chFastNames.size()]));
		setAdapterValuesForView(R.id.challangerMonsterCharge, chChargeNames.toArray(new DisplayedMove[chChargeNames.size()]));
		
		// A null name shows the grey placeholder image with the question mark; a recognised name
		// shows its image and the delete button.
		updatePokeImage(pokeName, R.id.challengerImageView, R.id.chQMark, R.id.chDelete);
		
		if (!challenger.isNameValid()) { // if there is no valid challenger name - show empty types
			updateTypeUI(R.id.chTypeList, null, 0, null, 0);
		} else { // there is a valid challenger - show its type up top
    		PokeData pokeData = Pokedex.sharedInstance.getPokeData(challenger.name);
    		updateTypeUI(R.id.chTypeList, pokeData.type1, 1, pokeData.type2, 1);
		}
				
		refreshBottomInstruction();
	}
	
	/**
	 * Same rebuild as updateChallengerPoke for the defender side, except that the share link is
	 * never refreshed and an unrecognised name is always stored as a candidate in one step.
	 */
	void updateDefenderPoke(String candidate) {
    	String pokeName = Pokedex.sharedInstance.identifyNameSimple(candidate);
		
		List<DisplayedMove> fastNames = new LinkedList<DisplayedMove>();
		List<DisplayedMove> chargeNames = new LinkedList<DisplayedMove>();
		
		// see if name match found or not
		if (pokeName != null) { // set up valid fast/charge/type components
			defender.setNameValid(pokeName);
			
			defMovesets = Pokedex.sharedInstance.getMovesForPoke(pokeName, true);
			
			List<DisplayedMove> fastMoves = defMovesets.getFastNames(pokeName);
			List<DisplayedMove> chargeMoves = defMovesets.getChargeNames(pokeName);
			
			// add header strings
			fastNames.add(new DisplayedMove(fastMoves.size() + " fast move" + (fastMoves.size() > 1 ? "s" : "")));
			chargeNames.add(new DisplayedMove(chargeMoves.size() + " charge move" + (chargeMoves.size() > 1 ? "s" : "")));			
			fastNames.addAll(fastMoves);
			chargeNames.addAll(chargeMoves);		
			
			updateTypeUI(R.id.defFastTypeList, Pokedex.sharedInstance.getMoveTypes(fastMoves));
			updateTypeUI(R.id.defChargeTypeList, Pokedex.sharedInstance.getMoveTypes(chargeMoves));
			
			findViewById(R.id.defBottomContainer).setVisibility(View.VISIBLE);
		} else { // this is invalid poke, set the emtpy/invalid stats
			defMovesets = new MovesetSet();
			
			defender.setNameCandidate(candidate, 1, "Unkown monster");
			
			fastNames.add(FAST_PLACEHOLDER);
			chargeNames.add(CHARGE_PLACEHOLDER);
			
			fastNames.add(FAST_INSTRUCTION);
			chargeNames.add(CHARGE_INSTRUCTION);
			
			updateTypeUI(R.id.defFastTypeList, null, 0, null, 0);
			updateTypeUI(R.id.defChargeTypeList, null, 0, null, 0);
			
			findViewById(R.id.defBottomContainer).setVisibility(View.INVISIBLE);
		}
		
		setAdapterValuesForView(R.id.defMonsterFast, fastNames.toArray(new DisplayedMove[fastNames.size()]));
		setAdapterValuesForView(R.id.defMonsterCharge, chargeNames.toArray(new DisplayedMove[chargeNames.size()]));
		
		updatePokeImage(pokeName, R.id.defImageView, R.id.defQMark, R.id.defDelete);
		
		if (!defender.isNameValid()) { // if there is no valid defender name - show empty types
			updateTypeUI(R.id.defTypeList, null, 0, null, 0);
		} else { // there is a valid defender - show its type up top
    		PokeData pokeData = Pokedex.sharedInstance.getPokeData(defender.name);
    		updateTypeUI(R.id.defTypeList, pokeData.type1, 1, pokeData.type2, 1);
		}		
		
		refreshBottomInstruction();
	}	
	
	/**
	 * A new adapter is built from the given array on every call rather than updating the old one.
	 */
	void setAdapterValuesForView(int resourceId, DisplayedMove[] values) {
		final ArrayAdapter<DisplayedMove> adapter = new MoveListAdapter(this, R.layout.spinner_layout, values);
        adapter.setDropDownViewResource(R.layout.poke_move_layout);

        Spinner spinner = (Spinner)findViewById(resourceId);
        spinner.setAdapter(adapter);           
        adapter.notifyDataSetChanged();
	}
	
	void updatePokeImage(String pokeName, int imageViewResId, int qmarkResId, int deleteResId) {
		ImageView imageView = (ImageView)findViewById(imageViewResId);
		View qmark = findViewById(qmarkResId);
		View delete = findViewById(deleteResId);		
		
		if (pokeName == null) {		
			imageView.setImageResource(R.drawable.p133eevee_grey);
			qmark.setVisibility(View.VISIBLE);
			delete.setVisibility(View.INVISIBLE);
		} else {
			// The image is looked up in this app's package by the resource name that Pokedex
			// gives; getIdentifier returns 0 when no drawable has that name.
			String resName = Pokedex.sharedInstance.getResourceName(pokeName);
			int resourceId = getResources().getIdentifier(resName, "drawable", "com.e46.poke");
			imageView.setImageResource(resourceId);
			qmark.setVisibility(View.INVISIBLE);
			delete.setVisibility(View.VISIBLE);			
		}       
	}
	
	/**
	 * Restores a whole challenger from its stored fields. updateChallengerPoke runs first so that
	 * chMovesets matches the name. Setting the name text then fires the name watcher, which
	 * rebuilds again and resets the CP selector, and only afterwards is challenger.cp, as it
	 * stands at that point, written to the CP field.
	 */
	void updateChallengerPokeFull(boolean isInAnswer) {
		updateChallengerPoke(challenger.name);
		TextView nameView = (TextView)findViewById(R.id.challangerMonsterName);
		nameView.setText(challenger.name);
		TextView cpView = (TextView)findViewById(R.id.challangerMonsterCp);
		// In answer mode the CP is shown with a "CP: " prefix; elsewhere the bare number is
		// written, so the CP watcher can parse it.
		cpView.setText((isInAnswer ? "CP: " : "") + String.valueOf(challenger.cp));
		if (challenger.fastAttackName != null) {
			Spinner spinner = (Spinner)findViewById(R.id.challangerMonsterFast);
			List<String> fastMoves = chMovesets.getFastNamesRaw(challenger.name);
			// Spinner positions are offset by the header: with raw fast names [A, B] and B stored,
			// indexOf gives 1 and position 2 is selected. A name missing from the list gives
			// indexOf -1, which selects the header at position 0.
			spinner.setSelection(fastMoves.indexOf(challenger.fastAttackName) + 1, true);
		}
		if (challenger.chargeAttackName != null) {
			Spinner spinner = (Spinner)findViewById(R.id.challangerMonsterCharge);
			List<String> chargeMoves = chMovesets.getChargeNamesRaw(challenger.name);
			spinner.setSelection(chargeMoves.indexOf(challenger.chargeAttackName) + 1, true);
		}
	}
	
	/**
	 * Defender counterpart of updateChallengerPokeFull, which always writes the bare CP.
	 */
	void updateDefenderPokeFull() {
		updateDefenderPoke(defender.name);
		TextView nameView = (TextView)findViewById(R.id.defMonsterName);
		nameView.setText(defender.name);
		TextView cpView = (TextView)findViewById(R.id.defMonsterCp);
		cpView.setText(String.valueOf(defender.cp));
		if (defender.fastAttackName != null) {
			Spinner spinner = (Spinner)findViewById(R.id.defMonsterFast);
			List<String> fastMoves = defMovesets.getFastNamesRaw(defender.name);
			spinner.setSelection(fastMoves.indexOf(defender.fastAttackName) + 1, true);
		}
		if (defender.chargeAttackName != null) {
			Spinner spinner = (Spinner)findViewById(R.id.defMonsterCharge);
			List<String> chargeMoves = defMovesets.getChargeNamesRaw(defender.name);
			spinner.setSelection(chargeMoves.indexOf(defender.chargeAttackName) + 1, true);
		}
	}
	
    /**
     * Emulator builds load a bundled drawable through setImageLocal instead of opening the image
     * chooser.
     */
    public void uploadImage(View view) {
    	pokeLogger.logEvent(logPrefix + "Upload_Tapped", challenger.getAsBundle("Challenger"));
    	
    	if (Build.FINGERPRINT.contains("generic")) {
	    	setImageLocal(R.id.imageView, R.drawable.drowzee);
    	} else {
    		pickImage();
    	}
    }
    
    /**
     * Forwards to sendMessage with forceLocal set to true.
     */
    public void sendLocalTapped(View view) {
    	sendMessage(view, true);
    }

    /**
     * Slides the challenger container from its original spot to the centre of the input area, then
     * makes the move permanent through layout weights. With the centre at 360 px and chImageOrigX
     * at 100, the slide is 260 px to the right.
     */
    void switchToCenterLayout(int durationMs) {
    	final View chContainer = findViewById(R.id.challengerContainer);
    	
    	View layoutView = findViewById(R.id.inputControlLayout);        	
    	int layoutCenterX = getAbsoluteLeft(layoutView) + (layoutView.getWidth() / 2);
    	int deltaX = layoutCenterX - chImageOrigX;
        TranslateAnimation anim = new TranslateAnimation(0, deltaX, 0, 0);        	
        anim.setDuration(durationMs);
        // fillAfter holds the end position until the new weights are applied; clearAnimation then
        // drops the translation, so it is not added on top of the new layout.
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
            	FrameLayout chContainerPush = (FrameLayout)findViewById(R.id.leftSideContainerLeftPush);
            	// Side weights of 29 with a centre weight of 0 place the challenger container in
            	// the middle.
            	LinearLayout.LayoutParams pushParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 29);            	
            	chContainerPush.setLayoutParams(pushParams);                	
            	FrameLayout centerSpace = (FrameLayout)findViewById(R.id.centerSpace);
            	LinearLayout.LayoutParams pushParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0);            	
            	centerSpace.setLayoutParams(pushParams1);	               	
            	FrameLayout defContainer = (FrameLayout)findViewById(R.id.rightSideContainer);
            	LinearLayout.LayoutParams pushParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 29);            	
            	defContainer.setLayoutParams(pushParams2);
            	
            	chContainer.clearAnimation();
            }
            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {}
        });
        anim.setRepeatCount(0);
        chContainer.startAnimation(anim);
    }
    
    /**
     * Reverse of switchToCenterLayout: slides back by chImageOrigX minus the centre, then sets
     * weights 0, 16 and 42 and shows both monsters with the vs label.
     */
    void switchToTwoSideLayout(int durationMs) {
    	final View chContainer = findViewById(R.id.challengerContainer);
    	
    	View layoutView = findViewById(R.id.inputControlLayout);        	
    	int layoutCenterX = getAbsoluteLeft(layoutView) + (layoutView.getWidth() / 2);        	
        TranslateAnimation anim = new TranslateAnimation(0, -layoutCenterX + chImageOrigX, 0, 0);        	
        anim.setDuration(durationMs);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
            	FrameLayout chContainerPush = (FrameLayout)findViewById(R.id.leftSideContainerLeftPush);
            	
            	LinearLayout.LayoutParams pushParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0);            	
            	chContainerPush.setLayoutParams(pushParams);                	
            	FrameLayout centerSpace = (FrameLayout)findViewById(R.id.centerSpace);
            	LinearLayout.LayoutParams pushParams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 16);            	
            	centerSpace.setLayoutParams(pushParams1);	               	
            	FrameLayout defContainer = (FrameLayout)findViewById(R.id.rightSideContainer);
            	LinearLayout.LayoutParams pushParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 42);            	
            	defContainer.setLayoutParams(pushParams2);
            	
            	chContainer.clearAnimation();
            	
            	showDefenderMonster(View.VISIBLE);
            	showChallengerMonster(View.VISIBLE);
            	
            	findViewById(R.id.vsLabel).setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {}
        });
        anim.setRepeatCount(0);
        chContainer.startAnimation(anim);
	}
    
    /**
     * Adds each view's left edge within its parent, walking up until the parent is the root view,
     * whose own offset is not added. A view at left 10 inside a parent at left 30, whose parent is
     * the root, gives 40. Only layout positions are summed, so scrolling and running translations
     * are not included.
     */
    private int getAbsoluteLeft(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getAbsoluteLeft((View) myView.getParent());
    }
    
    /**
     * Vertical counterpart of getAbsoluteLeft.
     */
    private int getAbsoluteTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getAbsoluteTop((View) myView.getParent());
    }
    
    /**
     * Loading state while an uploaded screenshot is read: the screenshot is made half transparent,
     * the defender's image, name and CP are cleared, and the spinner turns.
     */
    void updateUILoading() {
    	ImageView screenshotView = (ImageView)findViewById(R.id.imageView);
    	screenshotView.setVisibility(View.VISIBLE);
    	screenshotView.setAlpha(0.5f);
		TextView topInstruction = (TextView) findViewById(R.id.topInstruction);
		topInstruction.setText(R.string.combined_top_loading);
		TextView bottomInstruction = (TextView) findViewById(R.id.bottomInstruction);
		bottomInstruction.setText(R.string.combined_bottom_loading);
		
    	ImageView defImageView = (ImageView)findViewById(R.id.defImageView);
    	defImageView.setImageBitmap(null);    	
    	TextView defMonsterName = (TextView)findViewById(R.id.defMonsterName);
    	defMonsterName.setText("");
    	TextView defMonsterCp = (TextView)findViewById(R.id.defMonsterCp);
    	defMonsterCp.setText("");
    	
    	ImageView spinnerImage = (ImageView)findViewById(R.id.spinnerImageView);
    	spinnerImage.setVisibility(View.VISIBLE);
    	startSpinner(spinnerImage);
    }
    
    void startSpinner(ImageView spinner) {
    	// The pivot is the image centre in pixels, so a 48 px image pivots at 24, 24; one turn
    	// takes 2 seconds at constant speed and repeats until clearAnimation is called.
    	RotateAnimation anim = new RotateAnimation(0, 360, spinner.getWidth() / 2, spinner.getHeight() / 2);
    	anim.setDuration(2000);
    	anim.setInterpolator(new LinearInterpolator());
    	anim.setRepeatCount(Animation.INFINITE);
    	spinner.startAnimation(anim);
    }
	    	
	/**
	 * Receives the monster read from an uploaded image. The defender is replaced before the check,
	 * so a null or invalid result also replaces it. An invalid result shows the error text in red,
	 * and a valid one fills the defender views. In both cases the screenshot returns to full
	 * opacity and the spinner stops.
	 */
	public void onMonsterIdentified(MonsterData monster) {
		defender = monster;
		if (defender == null || !defender.isValid()) {
			pokeLogger.logEvent(logPrefix + "Upload_Error", challenger.getAsBundle("Challenger"));

			TextView topInstruction = (TextView) findViewById(R.id.topInstruction);
			topInstruction.setText(R.string.combined_top_error);
			topInstruction.setTextColor(Color.RED);
			TextView bottomInstruction = (TextView) findViewById(R.id.bottomInstruction);
			bottomInstruction.setText(R.string.combined_bottom_error);
		} else {
			pokeLogger.logEvent(logPrefix + "Upload_Success", defender.getAsBundle("Defender"));
			
			updateUIWithDefenderStats();
		}

    	ImageView screenshotView = (ImageView)findViewById(R.id.imageView);
    	screenshotView.setAlpha(1.0f);
    	
    	ImageView spinner = (ImageView)findViewById(R.id.spinnerImageView);
    	spinner.clearAnimation();
    	spinner.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows the identified defender's decoded image, name and CP, and relabels the upload button
	 * for a replacement upload.
	 */
	void updateUIWithDefenderStats() {
		Bitmap bmp = decodeMonsterImage(defender.name);
		ImageView defImageView = (ImageView)findViewById(R.id.defImageView);
    	defImageView.setImageBitmap(bmp);
    	
    	TextView nameView = (TextView)findViewById(R.id.defMonsterName);
    	nameView.setText(defender.name);
    	TextView cpView = (TextView)findViewById(R.id.defMonsterCp);
    	cpView.setText("CP: " + defender.cp);

    	Button uploadButton = (Button)findViewById(R.id.uploadImageButton);
    	uploadButton.setText(R.string.button_replace);
	}
	
	void pickImage() {
	  Intent intent = new Intent();
	  intent.setType("image/*");
	  intent.setAction(Intent.ACTION_GET_CONTENT);
	  startActivityForResult(Intent.createChooser(intent, "Select Picture"), IMAGE_PICK_ACTION_ID);
	}

	/**
	 * Routes results by request code. A picked image is shown and processed, and the share chooser
	 * result is logged. Returns from the stat screen (127) and from the benchmark-style screens
	 * (129) may offer the rating dialog. Everything else, including 128 and 130, goes to the
	 * superclass and the Facebook callback manager.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == IMAGE_PICK_ACTION_ID && resultCode == RESULT_OK) {
	       Uri selectedImageUri = data.getData();
	       try {
	           // MediaStore reads the full bitmap from the content URI; an IOException is only
	           // printed and the image view is left unchanged.
	           Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
	           ImageView iv = (ImageView)findViewById(R.id.imageView);
	           iv.setImageBitmap(bitmap);
	           uploadedImageUri = selectedImageUri;
	           processImage(iv);
	       } catch(IOException ioe) {
	    	   System.out.println("Error picking image: " + ioe.getMessage());
	       }
	    } else if (requestCode == NATIVE_SHARE_ID) {
	    	if (resultCode == RESULT_OK) {
	    		pokeLogger.logEvent(logPrefix + "NativeShare_Successful",  challenger.getAsBundle("Challenger"));
	    	} else {
	    		pokeLogger.logEvent(logPrefix + "NativeShare_Returned",  challenger.getAsBundle("Challenger"));
	    	}
	    } else if (requestCode == 127 || requestCode == 129) {
	    	pokeLogger.logEvent(logPrefix + "Loaded_BackButton", null);
	        if (PokeRate.sharedInstance(this).shouldShowDialog(this)) {
	        	PokeRate.sharedInstance(this).showDialog(this);
	        }
	    } else {
		   // from someplace else
	       super.onActivityResult(requestCode, resultCode, data);
	       
	       // call into facebook sdk
	       callbackManager.onActivityResult(requestCode, resultCode, data);
	    }
	}
		
	/**
	 * Runs the calculation for the current mode. The challenger must be valid, and the defender
	 * too unless the mode is BENCHMARK. BENCHMARK starts an attack and a defense benchmark side by
	 * side, collected in a BenchmarkResult; every other mode runs a single BattleTask on clones of
	 * both monsters. Invalid input only logs and shows a dialog.
	 */
	public void sendMessage(View view, boolean forceLocal) {
		if (challenger.isValid() && (pokeViewMode == PokeViewMode.BENCHMARK || defender.isValid())) {
			// valid, can send
	
			Bundle bundle = challenger.getAsBundle("Challenger");
			bundle.putAll(defender.getAsBundle("Defender"));

			if (pokeViewMode == PokeViewMode.CHALLENGE) {
				pokeLogger.logEvent(logPrefix + "SendLink_Tapped_Err", bundle);
			} else if (pokeViewMode == PokeViewMode.ANSWER) {
				pokeLogger.logEvent(logPrefix + "CalcAnswer_Tapped", bundle);
			} else if (pokeViewMode == PokeViewMode.PRACTICE) {
				pokeLogger.logEvent(logPrefix + "CalcPractice_Tapped", bundle);
			} else if (pokeViewMode == PokeViewMode.BENCHMARK) {
				pokeLogger.logEvent(logPrefix + "CalcBench_Tapped", bundle);
				// A second event marks benchmark runs in which both moves were chosen.
				if (challenger.fastAttackName != null && challenger.chargeAttackName != null) {
					pokeLogger.logEvent(logPrefix + "CalcBench_Tapped_WM", bundle);	
				}
			} else {
				pokeLogger.logEvent(logPrefix + "CalcGym_Tapped", bundle);
			}
	    	
	    	// The screen is dimmed and disabled before any task starts, so a second tap cannot
	    	// launch another job.
	    	startSpinnerAnimation();
	    	
	    	if (pokeViewMode == PokeViewMode.BENCHMARK) {				
				taskStartTime = System.currentTimeMillis();
				
				// The collector must exist before either task can report back, since both
				// callbacks cast it and fill it.
				asyncTaskResult = new BenchmarkResult();				
				launchAttackTest();
				launchDefenseTest();
	    	} else {
	    		// The single battle result arrives through onBattleCalculationsDone, which does
	    		// not read the collector, so the collector is cleared.
	    		asyncTaskResult = null;
				BattleTask task = new BattleTask(this);
				task.setLogger(pokeLogger);
				task.execute(new MonsterData[] { challenger.clone(), defender.clone() });
	    	}
		} else {
			if (pokeViewMode == PokeViewMode.CHALLENGE) {
				pokeLogger.logEvent(logPrefix + "SendLink_Dis_Tap_Err", null);
			} else if (pokeViewMode == PokeViewMode.ANSWER) {
				pokeLogger.logEvent(logPrefix + "CalcAnswer_Dis_Tap", null);
			} else if (pokeViewMode == PokeViewMode.PRACTICE) {
				pokeLogger.logEvent(logPrefix + "CalcPractice_Dis_Tap", null);
			} else if (pokeViewMode == PokeViewMode.BENCHMARK) {
				pokeLogger.logEvent(logPrefix + "CalcBench_Dis_Tap", null);
			} else {
				pokeLogger.logEvent(logPrefix + "CalcGym_Dis_Tap", null);
			}
			
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.stats_missing_header))
			.setMessage(getString(R.string.stats_missing_battle))
			.setPositiveButton(R.string.gotit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					pokeLogger.logEvent(logPrefix + "SendDisabledGotIt_Tapped", null);
				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
		}		
	}
	
	/**
	 * Clearing focus first runs any CP field's focus-loss clean-up, so the challenger's CP is
	 * clamped before its validity is checked.
	 */
	public void bestMoveTapped(View view) {
    	if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
		
		if (challenger.isValid()) {
			Bundle bundle = challenger.getAsBundle("Challenger");
			pokeLogger.logEvent(logPrefix + "BestMove_Tapped", bundle);	
			startSpinnerAnimation();
			
			taskStartTime = System.currentTimeMillis();
			
			// Two MoveIvTask runs, one for attack and one for defense, fill this aggregate through
			// onMoveIvDone.
			MoveIvAggregateResult moveIvAggregateResult = new MoveIvAggregateResult();
			asyncTaskResult = moveIvAggregateResult;
			launchMoveIvAttackTest();
			launchMoveIvDefenseTest();			
		} else {		
			pokeLogger.logEvent(logPrefix + "BestMove_Dis_Tap", null);	
			showMissingStatDialog(getString(R.string.stats_missing_message));
		}
	}
	
	/**
	 * Runs one FindMatchupTask with the gym-attack strategy on a challenger clone; the result
	 * comes back through onFindMatchupDone, which replaces the cleared collector.
	 */
	public void gymAttackTapped(View view) {
    	if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
		
		if (challenger.isValid()) {
			Bundle bundle = challenger.getAsBundle("Challenger");
			pokeLogger.logEvent(logPrefix + "GymAttack_Tapped", bundle);	
			startSpinnerAnimation();
			
			taskStartTime = System.currentTimeMillis();
			
			asyncTaskResult = null;
			launchGymAttackTestSimpleMatchup();
		} else {		
			pokeLogger.logEvent(logPrefix + "GymAttack_Dis_Tap", null);	
			showMissingStatDialog(getString(R.string.stats_missing_message));
		}
	}	
	
	/**
	 * Needs a valid defender instead of a challenger; the search runs on a clone of the defender
	 * marked as in a gym.
	 */
	public void bestAttackTapped(View view) {
    	if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
		
		if (defender.isValid()) {
			Bundle bundle = defender.getAsBundle("Defender");
			pokeLogger.logEvent(logPrefix + "BestAtt_Tapped", bundle);
			startSpinnerAnimation();
			
			taskStartTime = System.currentTimeMillis();

			asyncTaskResult = null;
			launchBestAttackerTestSimpleMatchup();
		} else {		
			pokeLogger.logEvent(logPrefix + "BestAtt_Dis_Tap", null);	
			showMissingStatDialog(getString(R.string.stats_missing_message));
		}
	}
	
	/**
	 * Same as bestAttackTapped but with the worst-attacker strategy and findBest off.
	 */
	public void worstAttackTapped(View view) {
    	if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
		
		if (defender.isValid()) {
			Bundle bundle = defender.getAsBundle("Defender");
			pokeLogger.logEvent(logPrefix + "WorstAtt_Tapped", bundle);
			startSpinnerAnimation();
			
			taskStartTime = System.currentTimeMillis();

			asyncTaskResult = null;
			launchWorstAttackerTestSimpleMatchup();
		} else {		
			pokeLogger.logEvent(logPrefix + "WorstAtt_Dis_Tap", null);	
			showMissingStatDialog(getString(R.string.stats_missing_message));
		}
	}
	
	/**
	 * Runs one BestMatchupTask on the challenger; onBestMatchupDone fills the BestMatchupResult
	 * created here.
	 */
	public void bestMatchupTapped(View view) {
    	if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
		
		if (challenger.isValid()) {
			Bundle bundle = challenger.getAsBundle("Challenger");
			pokeLogger.logEvent(logPrefix + "BestMatchup_Tapped", bundle);	
			startSpinnerAnimation();
			
			taskStartTime = System.currentTimeMillis();
			
			asyncTaskResult = new BestMatchupResult();
			launchBestMatchTest();
		} else {		
			pokeLogger.logEvent(logPrefix + "BestMatchup_Dis_Tap", null);	
			showMissingStatDialog(getString(R.string.stats_missing_message));
		}
	}
	
	/**
	 * Shared "stats missing" dialog; its Got it button only logs.
	 */
	protected void showMissingStatDialog(String message) {
		new AlertDialog.Builder(CombinedActivity.this)
		.setTitle(getString(R.string.stats_missing_header))
		.setMessage(message)
		.setPositiveButton(R.string.gotit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				pokeLogger.logEvent(logPrefix + "SendDisabledGotIt_Tapped", null);
			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}
	
	
	/**
	 * Builds the attack benchmark. The challenger clone goes first, followed by one MonsterData
	 * per name in POPULAR_DEFENDERS, each built with the fixed arguments (name, 100, 0) and marked
	 * as in a gym. The ATTACK_TASK_NAME tag is how the callback knows which half finished.
	 */
	protected void launchAttackTest() {
		// System.gc only asks the runtime for a collection before the heavy task starts; the
		// runtime treats it as a hint.
		System.gc();

		BenchmarkBattleTask task = new BenchmarkBattleTask(this);
		task.setLogger(pokeLogger);
		
		String[] benchmarkList = BattleHelper.POPULAR_DEFENDERS;
		
		ArrayList<MonsterData> monsters = new ArrayList<MonsterData>();
		monsters.add(challenger.clone());
		
		for (String name : benchmarkList) {
			MonsterData defender = new MonsterData(name, 100, 0);
			defender.isInGym = true;
			monsters.add(defender);
		}
		
		task.setName(BenchmarkBattleTask.ATTACK_TASK_NAME);
		task.execute(monsters.toArray(new MonsterData[monsters.size()]));
	}
	
	/**
	 * Same list as launchAttackTest but for a MoveIvTask with no name tag; onMoveIvDone tells this
	 * half from the defense half by the isInGym flag of the first defender in its result.
	 */
	protected void launchMoveIvAttackTest() {
		System.gc();

		MoveIvTask task = new MoveIvTask(this);
		task.setLogger(pokeLogger);
		
		String[] benchmarkList = BattleHelper.POPULAR_DEFENDERS;
		
		ArrayList<MonsterData> monsters = new ArrayList<MonsterData>();
		monsters.add(challenger.clone());
		
		for (String name : benchmarkList) {
			MonsterData defender = new MonsterData(name, 100, 0);
			defender.isInGym = true;
			monsters.add(defender);
		}
				
		task.execute(monsters.toArray(new MonsterData[monsters.size()]));
	}	
	
	/**
	 * The challenger clone is the only element handed to the task; what it is matched against is
	 * left to the task and its strategy.
	 */
	protected void launchGymAttackTestSimpleMatchup() {
		System.gc();
		FindMatchupTask task = new FindMatchupTask(this, 150);
		task.setLogger(pokeLogger);
		task.setShouldFindBest(false);
		task.setStrategy(new GymAttackMatchupResult());
				
		ArrayList<MonsterData> monsters = new ArrayList<MonsterData>();
		monsters.add(challenger.clone());

		task.setName(BenchmarkBattleTask.ATTACK_TASK_NAME);
		task.execute(monsters.toArray(new MonsterData[monsters.size()]));
	}	
	
	/**
	 * Same as the gym-attack search, but with the prestige strategy and a different constructor
	 * argument.
	 */
	protected void launchPrestigeAttackTestSimpleMatchup() {
		System.gc();
		FindMatchupTask task = new FindMatchupTask(this, 140);
		task.setLogger(pokeLogger);
		task.setShouldFindBest(false);
		task.setStrategy(new CanPrestigeMatchupResult());
				
		ArrayList<MonsterData> monsters = new ArrayList<MonsterData>();
		monsters.add(challenger.clone());

		task.setName(BenchmarkBattleTask.ATTACK_TASK_NAME);
		task.execute(monsters.toArray(new MonsterData[monsters.size()]));
	}	
	
	/**
	 * Only the clone is marked as in a gym, so the live defender's flag, which the gym selector
	 * controls, is left alone.
	 */
	protected void launchBestAttackerTestSimpleMatchup() {
		System.gc();
		FindMatchupTask task = new FindMatchupTask(this, 30);
		task.setLogger(pokeLogger);
		task.setShouldFindBest(true);
		task.setStrategy(new BestAttackerPerMovesetResult(true));
				
		ArrayList<MonsterData> monsters = new ArrayList<MonsterData>();
		MonsterData clone = defender.clone();
		clone.isInGym = true;
		monsters.add(clone);
		
		task.setName(BenchmarkBattleTask.ATTACK_TASK_NAME);
		task.execute(monsters.toArray(new MonsterData[monsters.size()]));
	}
	
	protected void launchWorstAttackerTestSimpleMatchup() {
		System.gc();
		FindMatchupTask task = new FindMatchupTask(this, 30);
		task.setLogger(pokeLogger);
		task.setShouldFindBest(false);
		task.setStrategy(new WorstAttackerPerMovesetResult(false, 2500));
				
		ArrayList<MonsterData> monsters = new ArrayList<MonsterData>();
		MonsterData clone = defender.clone();
		clone.isInGym = true;
		monsters.add(clone);
		
		task.setName(BenchmarkBattleTask.ATTACK_TASK_NAME);
		task.execute(monsters.toArray(new MonsterData[monsters.size()]));
	}
	
	/**
	 * Uses the TrainingMatchupTask subclass with the best-trainer strategy on a defender clone
	 * marked as in a gym.
	 */
	protected void launchBestTrainerTestSimpleMatchup() {
		System.gc();
		FindMatchupTask task = new TrainingMatchupTask(this, 30);
		task.setLogger(pokeLogger);
		task.setShouldFindBest(true);
		task.setStrategy(new BestTrainerPerMovesetResult());
				
		ArrayList<MonsterData> monsters = new ArrayList<MonsterData>();
		MonsterData clone = defender.clone();
		clone.isInGym = true;
		monsters.add(clone);
		
		task.setName(BenchmarkBattleTask.ATTACK_TASK_NAME);
		task.execute(monsters.toArray(new MonsterData[monsters.size()]));
	}	
		
	/**
	 * Defense benchmark with the roles swapped: the challenger clone is marked as in a gym, each
	 * POPULAR_ATTACKERS entry is added unmarked, and the task is tagged DEFENSE_TASK_NAME.
	 */
	protected void launchDefenseTest() {
		System.gc();

		BenchmarkBattleTask task = new BenchmarkBattleTask(this);
		task.setLogger(pokeLogger);
		
		String[] benchmarkList = BattleHelper.POPULAR_ATTACKERS;
		
		ArrayList<MonsterData> monsters = new ArrayList<MonsterData>();
		MonsterData ch = challenger.clone();
		ch.isInGym = true;
		monsters.add(ch);
		
		for (String name : benchmarkList) {
			MonsterData defender = new MonsterData(name, 100, 0);
			monsters.add(defender);
		}
		
		task.setName(BenchmarkBattleTask.DEFENSE_TASK_NAME);
		task.execute(monsters.toArray(new MonsterData[monsters.size()]));
	}
	
	/**
	 * Defense half of the move-IV job: here the gym flag sits on the challenger clone, which is
	 * what onMoveIvDone checks.
	 */
	protected void launchMoveIvDefenseTest() {
		System.gc();

		MoveIvTask task = new MoveIvTask(this);
		task.setLogger(pokeLogger);
		
		String[] benchmarkList = BattleHelper.POPULAR_ATTACKERS;
		
		ArrayList<MonsterData> monsters = new ArrayList<MonsterData>();
		MonsterData ch = challenger.clone();
		ch.isInGym = true;
		monsters.add(ch);
		
		for (String name : benchmarkList) {
			MonsterData defender = new MonsterData(name, 100, 0);
			monsters.add(defender);
		}
				
		task.execute(monsters.toArray(new MonsterData[monsters.size()]));
	}	
	
	/**
	 * Wraps the challenger clone for a BestMatchupTask with findBest off, tagged ATTACK_TASK_NAME.
	 */
	protected void launchBestMatchTest() {
		System.gc();

		BestMatchupTask task = new BestMatchupTask(this);
		task.setShouldFindBest(false);
		task.setLogger(pokeLogger);
		
		ArrayList<MonsterData> monsters = new ArrayList<MonsterData>();
		monsters.add(challenger.clone());
		
		task.setName(BestMatchupTask.ATTACK_TASK_NAME);
		task.execute(monsters.toArray(new MonsterData[monsters.size()]));
	}	
	
	/**
	 * Defender-side variant with findBest on and the DEFENSE_TASK_NAME tag.
	 */
	protected void launchBestAttackersTest() {
		BestMatchupTask task = new BestMatchupTask(this);
		task.setShouldFindBest(true);
		task.setLogger(pokeLogger);
				
		ArrayList<MonsterData> monsters = new ArrayList<MonsterData>();
		MonsterData clone = defender.clone();
		clone.isInGym = true;
		monsters.add(clone);
		
		task.setName(BestMatchupTask.DEFENSE_TASK_NAME);
		task.execute(monsters.toArray(new MonsterData[monsters.size()]));
	}	
	
	/**
	 * Unless the challenger asks to optimize, all calculations are merged into one, seeded with a
	 * battle built from the live challenger and defender, and shown in StatActivity; otherwise the
	 * whole list goes to ResultListActivity.
	 */
	@Override
	public void onBattleCalculationsDone(ArrayList<BattleCalculation> battleCalculations) {
		stopSpinnerAnimation();
		
		if (!challenger.asksToOptimize()) {
			Intent intent = new Intent(this, StatActivity.class);
			BattleData aggregatedBattleData = BattleHelper.generateBattle(challenger, defender);
			BattleCalculation finalCalc = new BattleCalculation(aggregatedBattleData);			
			for (BattleCalculation calc : battleCalculations) finalCalc.mergeInPlace(calc);
			intent.putExtra(SplashActivity.BATTLE_CALC_EXTRA, finalCalc);
			startActivityForResult(intent, 127);
		} else {
			Intent intent = new Intent(this, ResultListActivity.class);
			intent.putExtra(SplashActivity.BATTLE_LIST_EXTRA, battleCalculations);
			startActivityForResult(intent, 128);
		}
	}
	
	/**
	 * The collector's type picks the handler: a BestMoveResult goes to the best-move path, and
	 * anything else is treated as a BenchmarkResult.
	 */
	@Override
	public void onBenchCalculationsDone(BreakdownResult result) {
		if (asyncTaskResult instanceof BestMoveResult) onBestMoveCalculationsDone(result);
		else onTestInGymCalculationsDone(result);		
	}
	
	/**
	 * Stores a benchmark half by its task name; an unknown name is printed and stored nowhere.
	 * Whichever half arrives second opens the result screen.
	 */
	public void onTestInGymCalculationsDone(BreakdownResult result) {
		BenchmarkResult typedResult = (BenchmarkResult)asyncTaskResult;
		if (result.name.equals(BenchmarkBattleTask.ATTACK_TASK_NAME)) {
			typedResult.attackTest = result;
		} else if (result.name.equals(BenchmarkBattleTask.DEFENSE_TASK_NAME)) {
			typedResult.defenseTest = result;
		} else {
			System.out.println("[error] unkown benchmark task");
		}
		startBenchActivityIfCompleted();
	}
	
	/**
	 * Best-move counterpart, with the same name dispatch and completion check.
	 */
	public void onBestMoveCalculationsDone(BreakdownResult result) {
		BestMoveResult typedResult = (BestMoveResult)asyncTaskResult;
		if (result.name.equals(BenchmarkBattleTask.ATTACK_TASK_NAME)) {
			typedResult.attackTest = result;
		} else if (result.name.equals(BenchmarkBattleTask.DEFENSE_TASK_NAME)) {
			typedResult.defenseTest = result;
		} else {
			System.out.println("[error] unkown benchmark task");
		}
		startBestMoveActivityIfCompleted();
	}	
	
	/**
	 * Stores the result by task name and opens the screen; an unknown name is printed and nothing
	 * opens.
	 */
	@Override
	public void onBestMatchupDone(BattleTaskResult taskResult) {
		BestMatchupResult benchResult = (BestMatchupResult)asyncTaskResult;
		
		if (taskResult.name.equals(BenchmarkBattleTask.ATTACK_TASK_NAME)) {
			benchResult.attackTest = taskResult;
			startBestMatchupActivityIfCompleted();
		} else if (taskResult.name.equals(BenchmarkBattleTask.DEFENSE_TASK_NAME)) {
			benchResult.defenderTest = taskResult;
			startBestMatchupActivityIfCompleted();
		} else {
			System.out.println("[error] unkown benchmark task");
		}		
	}
	
	/**
	 * A single result completes this job, so it replaces the collector and the screen opens at
	 * once.
	 */
	@Override
	public void onFindMatchupDone(SimpleMatchupResult taskResult) {
		asyncTaskResult = taskResult;
		startSimpleMatchupActivityIfCompleted();
	}		
	
	/**
	 * Attack results carry defenders marked as in a gym and defense results do not, which decides
	 * the slot this half fills.
	 */
	@Override
	public void onMoveIvDone(MoveIvResult taskResult) {
		MoveIvAggregateResult typedResult = (MoveIvAggregateResult)asyncTaskResult;
		if (taskResult.defenders.get(0).isInGym) {
			typedResult.attackTest = taskResult;
		} else {
			typedResult.defenseTest = taskResult;
		}
		startMoveIvActivityIfCompleted();		
	}	
	
	/**
	 * Logs the time since taskStartTime under the collector's log name, resets the start time and
	 * restores the screen; the collector must be non-null here.
	 */
	private void finishAsyncTask() {
		long elapsed = System.currentTimeMillis() - taskStartTime;    		
		logElapsedTime(elapsed, asyncTaskResult.getLogName() + "Elapsed");
		taskStartTime = 0;
		stopSpinnerAnimation();		    							
	}
	
	/**
	 * Opens the benchmark screen only when both halves are present; the whole collector travels as
	 * the intent extra.
	 */
	private void startBenchActivityIfCompleted() {
		BenchmarkResult typedResult = (BenchmarkResult)asyncTaskResult;
		if (typedResult.attackTest != null && typedResult.defenseTest != null) {
			finishAsyncTask();
			Intent intent = new Intent(this, BenchmarkActivity.class);
			intent.putExtra(SplashActivity.BENCHMARK_EXTRA, asyncTaskResult);
			startActivityForResult(intent, 129);			
		}			
	}	
	
	private void startBestMoveActivityIfCompleted() {
		BestMoveResult typedResult = (BestMoveResult)asyncTaskResult;
		if (typedResult.attackTest != null && typedResult.defenseTest != null) {
			finishAsyncTask();
			Intent intent = new Intent(this, BestMoveActivity.class);
			intent.putExtra(SplashActivity.BENCHMARK_EXTRA, asyncTaskResult);
			startActivityForResult(intent, 129);
		}			
	}
	
	private void startMoveIvActivityIfCompleted() {
		MoveIvAggregateResult typedResult = (MoveIvAggregateResult)asyncTaskResult;
		if (typedResult.attackTest != null && typedResult.defenseTest != null) {
			finishAsyncTask();
			
			// The aggregate is stripped before it is put into the intent.
			typedResult.stripForTransfer();
			
			Intent intent = new Intent(this, BestMoveActivity.class);
			intent.putExtra(SplashActivity.BENCHMARK_EXTRA, asyncTaskResult);
			startActivityForResult(intent, 129);			
		}			
	}	
	
	/**
	 * Either half alone completes this job, since each tap launches only one BestMatchupTask.
	 */
	private void startBestMatchupActivityIfCompleted() {
		BestMatchupResult typedResult = (BestMatchupResult)asyncTaskResult;
		if (typedResult.attackTest != null) {
			finishAsyncTask();
			Intent intent = new Intent(this, BestMatchupActivity.class);
			intent.putExtra(SplashActivity.BESTMATCHUP_EXTRA, asyncTaskResult);
			startActivityForResult(intent, 129);			
		} else if (typedResult.defenderTest != null) {
			finishAsyncTask();
			Intent intent = new Intent(this, BestMatchupActivity.class);
			intent.putExtra(SplashActivity.BESTMATCHUP_EXTRA, asyncTaskResult);
			startActivityForResult(intent, 129);			
		}		
	}	
	
	/**
	 * There is no completion check, because it is called once per find-matchup result.
	 */
	private void startSimpleMatchupActivityIfCompleted() {
		finishAsyncTask();
		Intent intent = new Intent(this, SimpleMatchupActivity.class);
		intent.putExtra(SplashActivity.BESTMATCHUP_EXTRA, asyncTaskResult);
		startActivityForResult(intent, 130);			
	}	
	
	/**
	 * Logs the raw time and then one bucket event, with inclusive upper bounds: 1000 ms goes to
	 * _0_1, 1500 ms to _1_2, and 25000 ms to _20_above.
	 */
	private void logElapsedTime(long elapsed, String eventName) {
		System.out.println("[debug] Benchmark total elapsed time: " + elapsed);
		Bundle params = new Bundle();
		params.putLong("ElapsedTime", elapsed);
		pokeLogger.logEvent(logPrefix + eventName, params);
		
		if (elapsed <= 1000) {
			pokeLogger.logEvent(logPrefix + eventName + "_0_1", null);
		} else if (elapsed <= 2000) {
			pokeLogger.logEvent(logPrefix + eventName + "_1_2", null);
		} else if (elapsed <= 3000) {
			pokeLogger.logEvent(logPrefix + eventName + "_2_3", null);
		} else if (elapsed <= 5000) {
			pokeLogger.logEvent(logPrefix + eventName + "_3_5", null);
		} else if (elapsed <= 10000) {
			pokeLogger.logEvent(logPrefix + eventName + "_5_10", null);
		} else if (elapsed <= 20000) {
			pokeLogger.logEvent(logPrefix + eventName + "_10_20", null);
		} else {
			pokeLogger.logEvent(logPrefix + eventName + "_20_above", null);
		}						
	}

	/**
	 * Progress text from the running task is shown under the spinner.
	 */
	@Override
	public void onProgress(String msg) {
		TextView spinnerText = (TextView)findViewById(R.id.spinnerText);
		spinnerText.setText(msg);
	}	
	
	/**
	 * Dims the main view to 20% and disables every view under it before showing the spinner, so no
	 * input reaches the form while a task runs.
	 */
	public void startSpinnerAnimation() {
		ViewGroup combinedView = (ViewGroup)findViewById(R.id.combinedView);
		combinedView.setAlpha(0.2f);
		setEnabledRecursive(combinedView, false);
		
		ImageView spinnerImage = (ImageView)findViewById(R.id.spinnerImageView);
		spinnerImage.setVisibility(View.VISIBLE);
		
		TextView spinnerText = (TextView)findViewById(R.id.spinnerText);
		spinnerText.setVisibility(View.VISIBLE);
		spinnerText.setText("");
		
		startSpinner(spinnerImage);					
	}
	
	/**
	 * Reverses startSpinnerAnimation, setting every view under the main view to enabled whatever
	 * its state was before.
	 */
	public void stopSpinnerAnimation() {
    	ImageView spinner = (ImageView)findViewById(R.id.spinnerImageView);
    	spinner.clearAnimation();
    	spinner.setVisibility(View.INVISIBLE);
    	TextView spinnerText = (TextView)findViewById(R.id.spinnerText);
    	spinnerText.setVisibility(View.INVISIBLE);
		ViewGroup combinedView = (ViewGroup)findViewById(R.id.combinedView);
		setEnabledRecursive(combinedView, true);
		combinedView.setAlpha(1f);								
	}
	
	/**
	 * Works depth-first: each group is set and then its children, and leaves are set directly.
	 */
	private void setEnabledRecursive(ViewGroup layout, boolean isEnabled){
	     layout.setEnabled(isEnabled);
	     for(int i = 0; i < layout.getChildCount(); i++){
	         View child = layout.getChildAt(i);
	         if(child instanceof ViewGroup){    
	        	 setEnabledRecursive((ViewGroup)child, isEnabled);
	         }
	         else{
	             child.setEnabled(isEnabled);
	         }
	     }       
	}	
	
	@Override
	public void showInfo(View view) {
		pokeLogger.logEvent(logPrefix + "Info_Tapped", null);
		super.showInfo(view);
	}
	
	/**
	 * The first tap focuses the name field, whose focus listener opens suggestions if it is empty;
	 * a tap while it already has focus shows the keyboard and reopens the suggestions after 200
	 * ms.
	 */
	public void chImageClicked(View view) {	     
     final AutoCompleteTextView chMonsterNameField = (AutoCompleteTextView)findViewById(R.id.challangerMonsterName);
     	chMonsterNameField.setFocusableInTouchMode(true);
		if (getCurrentFocus() != chMonsterNameField) {
			chMonsterNameField.requestFocus();
		} else {
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.showSoftInput(chMonsterNameField, InputMethodManager.SHOW_IMPLICIT);
    	    
    	    Handler handler = new Handler();
    	    handler.postDelayed(new Runnable() {
    	       @Override
    	       public void run() {
    	    	   chMonsterNameField.showDropDown();
    	       }
    	    }, 200);
		}
	}
	
	public void defImageClicked(View view) {
		// show vis cue
	     final AutoCompleteTextView defMonsterNameField = (AutoCompleteTextView)findViewById(R.id.defMonsterName);
	     defMonsterNameField.setFocusableInTouchMode(true);
			if (getCurrentFocus() != defMonsterNameField) {
				defMonsterNameField.requestFocus();
			} else {
	    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.showSoftInput(defMonsterNameField, InputMethodManager.SHOW_IMPLICIT);
	    	    
	    	    Handler handler = new Handler();
	    	    handler.postDelayed(new Runnable() {
	    	       @Override
	    	       public void run() {
	    	    	   defMonsterNameField.showDropDown();
	    	       }
	    	    }, 200);
			}		
	}
	
	/**
	 * Routed by the tag of the tapped view. The header tag switches to practice mode, only if it
	 * is not already active, and saves it. A CP selector tag selects Max and, for a valid name,
	 * writes the level-40 CP with MAX_IV. Focus is cleared before the write, so the CP watcher
	 * does not switch back to manual.
	 */
	public void toggle3Clicked(View view) {
		if ("header".equals(view.getTag())) {
			selectorFragment.toggle3Clicked(view);			
			if (pokeViewMode != PokeViewMode.PRACTICE) {
				pokeViewMode = PokeViewMode.PRACTICE;				
				showChallengerMonster(View.VISIBLE);
				showDefenderMonster(View.VISIBLE);		
				findViewById(R.id.vsLabel).setVisibility(View.VISIBLE);
				findViewById(R.id.gymImage).setVisibility(View.VISIBLE);
				updateToPracticeUI();
				setLastSavedMode(pokeViewMode);
			}
		} else if (view.getTag().equals("chCpSelector")) {
			chCpSelector.toggle3Clicked(view);
			closeCurrentInput();
			EditText text = (EditText)findViewById(R.id.challangerMonsterCp);
		    text.clearFocus();
			
		    if (challenger.isNameValid()) {
				updateChCpFromLevel(40, PokeIV.MAX_IV);				
		    }
		} else if (view.getTag().equals("defCpSelector")) {
			defCpSelector.toggle3Clicked(view);
			closeCurrentInput();
			EditText text = (EditText)findViewById(R.id.defMonsterCp);
		    text.clearFocus();
		    
		    if (defender.isNameValid()) {
				updateDefCpFromLevel(40, PokeIV.MAX_IV);				
		    }
		}
	}
	
	/**
	 * The header tag switches to gym mode. A CP selector tag selects manual CP, focuses that CP
	 * field, shows the keyboard and moves the cursor to the end of the text. The gym tag selects
	 * an even battle by clearing defender.isInGym.
	 */
	public void toggle2Clicked(View view) {
		if (view.getTag().equals("header")) {
			selectorFragment.toggle2Clicked(view);			
			if (pokeViewMode != PokeViewMode.GYM) {
				pokeViewMode = PokeViewMode.GYM;				
				showChallengerMonster(View.INVISIBLE);
				showDefenderMonster(View.VISIBLE);
				findViewById(R.id.vsLabel).setVisibility(View.INVISIBLE);
				findViewById(R.id.gymImage).setVisibility(View.VISIBLE);
				updateToGymTestUI();
				setLastSavedMode(pokeViewMode);
			}
		} else if (view.getTag().equals("chCpSelector") || view.getTag().equals("defCpSelector")) {
			if (view.getTag().equals("chCpSelector")) {
				chCpSelector.toggle2Clicked(view);
			} else {
				defCpSelector.toggle2Clicked(view);
			}
			
			EditText text = null;
			if (view.getTag().equals("chCpSelector")) {
				text = (EditText)findViewById(R.id.challangerMonsterCp);
			} else {
				text = (EditText)findViewById(R.id.defMonsterCp);
			}
			
			if (getCurrentFocus() != text) {
				text.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (getCurrentFocus() != null) {
					imm.showSoftInput(text, 0);
					final EditText cpView = text;
					Handler handler = new Handler(); 
					handler.postDelayed(new Runnable() { 
						public void run() { 
							// The cursor is moved in a runnable posted 1 ms later, after
							// requestFocus has returned.
							cpView.setSelection(cpView.getText().length());
						} 
					}, 1);				
				}				
			}
		} else if (view.getTag().equals("gym")) {
			gymSelector.toggle2Clicked(view);
			defender.isInGym = false;
			updateToPracticeUI();
		}
	}	
	
	/**
	 * The header tag switches to pokedex mode. A CP selector tag selects Avg, writing the level-20
	 * CP with STRONG_IV for a valid name. The gym tag selects a gym battle by setting
	 * defender.isInGym.
	 */
	public void toggle1Clicked(View view) {
		if (view.getTag().equals("header")) {
			selectorFragment.toggle1Clicked(view);
			
			if (pokeViewMode != PokeViewMode.BENCHMARK) {
				pokeViewMode = PokeViewMode.BENCHMARK;
				updateToPokedexUI();
				setLastSavedMode(pokeViewMode);
			}
		} else if (view.getTag().equals("chCpSelector")) {
			chCpSelector.toggle1Clicked(view);
			closeCurrentInput();
			EditText text = (EditText)findViewById(R.id.challangerMonsterCp);
		    text.clearFocus();
			
		    if (challenger.isNameValid()) {
		    	updateChCpFromLevel(20);
		    }
		} else if (view.getTag().equals("defCpSelector")) {
			defCpSelector.toggle1Clicked(view);
			closeCurrentInput();
			EditText text = (EditText)findViewById(R.id.defMonsterCp);
		    text.clearFocus();
		    
		    if (defender.isNameValid()) {
		    	updateDefCpFromLevel(20);		    	
		    }
		} else if (view.getTag().equals("gym")) {
			gymSelector.toggle1Clicked(view);
			defender.isInGym = true;
			updateToPracticeUI();
		}
	}
	
	/**
	 * Steps the shown level up by 0.5, up to 40: 20 becomes 20.5 with STRONG_IV, and 39.5 becomes
	 * 40 with MAX_IV. An empty level text does nothing. The fragment's own toggle is used, so the
	 * selector shows CP without focusing the field.
	 */
	public void chPlusClicked(View view) {
		TextView chMonsterLevel = (TextView)findViewById(R.id.chMonsterLevel);
		String levelText = chMonsterLevel.getText().toString();
		if (levelText == null || levelText.equals("")) return;

		double currentLevel = Double.parseDouble(chMonsterLevel.getText().toString());
		if (currentLevel < 40.0) {
			double level = currentLevel + 0.5;
			if (level == 40.0) {
				updateChCpFromLevel(level, PokeIV.MAX_IV);
			} else {
				updateChCpFromLevel(level);
			}
			
			chCpSelector.toggle2Clicked(view);
		}
	}
	
	/**
	 * Steps down by 0.5 while above 1.0: 1.5 becomes 1.0, and 1.0 stays. Stepping down always uses
	 * STRONG_IV, so 40 goes to 39.5 at STRONG_IV.
	 */
	public void chMinusClicked(View view) {
		TextView chMonsterLevel = (TextView)findViewById(R.id.chMonsterLevel);
		String levelText = chMonsterLevel.getText().toString();
		if (levelText == null || levelText.equals("")) return;

		double currentLevel = Double.parseDouble(chMonsterLevel.getText().toString());
		if (currentLevel > 1.0) {
			double level = currentLevel - 0.5;			
			updateChCpFromLevel(level);
			
			chCpSelector.toggle2Clicked(view);
		}
	}
	
	/**
	 * Defender counterpart of chPlusClicked.
	 */
	public void defPlusClicked(View view) {
		TextView monsterLevel = (TextView)findViewById(R.id.defMonsterLevel);
		String levelText = monsterLevel.getText().toString();
		if (levelText == null || levelText.equals("")) return;
		
		double currentLevel = Double.parseDouble(monsterLevel.getText().toString());
		if (currentLevel < 40.0) {
			double level = currentLevel + 0.5;
			if (level == 40.0) {
				updateDefCpFromLevel(level, PokeIV.MAX_IV);
			} else {
				updateDefCpFromLevel(level);
			}
			
			defCpSelector.toggle2Clicked(view);
		}
	}
	
	/**
	 * Defender counterpart of chMinusClicked.
	 */
	public void defMinusClicked(View view) {
		TextView monsterLevel = (TextView)findViewById(R.id.defMonsterLevel);
		String levelText = monsterLevel.getText().toString();
		if (levelText == null || levelText.equals("")) return;
		
		double currentLevel = Double.parseDouble(monsterLevel.getText().toString());
		if (currentLevel > 1.0) {
			double level = currentLevel - 0.5;
			updateDefCpFromLevel(level);
			
			defCpSelector.toggle2Clicked(view);
		}
	}

	/**
	 * Hides the keyboard for whichever view has focus; nothing happens when no view has focus.
	 */
	public void closeCurrentInput() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}			            			
	}
	
	/**
	 * STRONG_IV is the default IV set for level-based CP.
	 */
	public void updateChCpFromLevel(double level) {
		updateChCpFromLevel(level, PokeIV.STRONG_IV);
	}
	
	public void updateChCpFromLevel(double level, PokeIV iv) {
		int cp = Pokedex.sharedInstance.getMaxCPForPokeLevel(challenger.name, level, iv);
		EditText chCpView = (EditText)findViewById(R.id.challangerMonsterCp);
		// Writing the CP first runs the CP watcher, which writes an estimated level; the requested
		// level is written after it, so the stepped value is the one that stays shown.
		chCpView.setText(String.valueOf(cp));
		TextView chMonsterLevel = (TextView)findViewById(R.id.chMonsterLevel);
		chMonsterLevel.setText(String.valueOf(level));		
	}
	
	public void updateDefCpFromLevel(double level) {
		updateDefCpFromLevel(level, PokeIV.STRONG_IV);
	}
	
	public void updateDefCpFromLevel(double level, PokeIV iv) {
		int cp = Pokedex.sharedInstance.getMaxCPForPokeLevel(defender.name, level, iv);
		EditText cpView = (EditText)findViewById(R.id.defMonsterCp);
		cpView.setText(String.valueOf(cp));
		TextView monsterLevel = (TextView)findViewById(R.id.defMonsterLevel);
		monsterLevel.setText(String.valueOf(level));		
	}	
	
	public void goTo1vs1FromPokedex(View view) {
		Bundle bundle = challenger.getAsBundle("Challenger");
		pokeLogger.logEvent(logPrefix + "1vs1Poke_Tapped", bundle);
		goTo1vs1(view);
	}
	
	public void goTo1vs1FromGym(View view) {
		Bundle bundle = challenger.getAsBundle("Defender");
		pokeLogger.logEvent(logPrefix + "1vs1Gym_Tapped", bundle);
		goTo1vs1(view);
	}
	
	/**
	 * The tapped view's tag decides which toggle3Clicked branch runs. Afterwards the gym selector
	 * is set to GYM BATTLE, which marks the defender as in a gym and reapplies the practice
	 * layout.
	 */
	public void goTo1vs1(View view) {
    	if (getCurrentFocus() != null) getCurrentFocus().clearFocus();
		        
		toggle3Clicked(view);
		toggle1Clicked(gymSelector.getView());
	}

    ShareLinkContent createChallengeShareLinkContent() {
    	// The article depends on the first letter: a name starting with A gets "an", one starting
    	// with B gets "a". The challenger name must be non-empty.
    	boolean isVowel = (challenger.name.substring(0, 1).replaceAll("[aeiouAEIOU]", "").length() == 0);
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
	            .setContentUrl(Uri.parse(createChallengeUrlString()))
	            .setContentTitle("You've been challenged to compare Pokemon!")
	            .setContentDescription("Are you up for a battle with a" + (isVowel ? "n " : " ") + challenger.name + " (" + String.valueOf(challenger.cp) + ")?" + "\n\n(PokeChallenge is free, click this link to open or install)")
	            .setImageUrl(Uri.parse(SplashActivity.POKE_CHALLENGE_LOGO_URL))
	            .build();
        return shareLinkContent;
    }
    
    String createChallengeUrlString() {
        // The challenger's fields become the query string of the challenge link.
        Map<String, String> params = challenger.toStringMap("", true);
        String queryString = Message.mapToQueryString(params);
    	return "http://" + SplashActivity.CHALLENGE_BRANCH_LINK + "?" + queryString;        	
    }        
    
    /**
     * Placeholder content that lets the send button hold a valid link while the challenger is
     * incomplete; in that case the overlay is shown over the button.
     */
    ShareLinkContent createDummyValidLink() {
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
	            .setContentUrl(Uri.parse("http://facebook.com"))
	            .setContentTitle("Sample link")
	            .build();
        return shareLinkContent;
    }
    
    /**
     * Only CHALLENGE mode uses the send button. A valid challenger gets the real challenge link
     * and the overlay is hidden; otherwise the dummy link is set and the overlay covers the
     * button. The callback is registered on every call.
     */
    void updateShareButtonLink() {
    	if (pokeViewMode != PokeViewMode.CHALLENGE) return;
    	
    	View fbOverlay = findViewById(R.id.fbOverlay);
    	ShareLinkContent shareLinkContent;
        if (challenger.isValid()) {
        	shareLinkContent = createChallengeShareLinkContent();
        	fbOverlay.setVisibility(View.INVISIBLE);
        } else {
        	shareLinkContent = createDummyValidLink();
        	fbOverlay.setVisibility(View.VISIBLE);
        }
        
        SendButton sendButton = (SendButton)findViewById(R.id.fb_send_button);
        sendButton.setShareContent(shareLinkContent);
        sendButton.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
        	@Override
            public void onSuccess(Sharer.Result result) {
        		pokeLogger.logEvent(logPrefix + "SendLink_Returned", null);
            }

            @Override
            public void onCancel() { 
            	pokeLogger.logEvent(logPrefix + "SendLink_Cancel", null);
            }

            @Override
            public void onError(FacebookException error) {
            	Bundle bundle = new Bundle();            	
            	bundle.putString("ErrorMsg", error.getMessage());
            	pokeLogger.logEvent(logPrefix + "SendLink_Error", bundle);
            }
        });        
    }
    
    public void sendNativeTapped(View view) {
    	if (challenger.isValid()) {
    		pokeLogger.logEvent(logPrefix + "NativeShare_Tapped", challenger.getAsBundle("Challenger"));
    		
    		// The plain-text share carries only the challenge URL, with the challenge title as its
    		// subject.
    		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        	sharingIntent.setType("text/plain");        	
        	sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "You've been challenged to compare Pokemon!");
        	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, createChallengeUrlString());
        	startActivityForResult(Intent.createChooser(sharingIntent, "Share via"), NATIVE_SHARE_ID);
    	} else {
    		pokeLogger.logEvent(logPrefix + "NativeShare_Disabled_Tapped", challenger.getAsBundle("Challenger"));
    		
			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.stats_missing_header))
			.setMessage(getString(R.string.stats_missing_message))
			.setPositiveButton(R.string.gotit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					pokeLogger.logEvent(logPrefix + "SendDisabledGotIt_Tapped", null);
				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
    	}
    }
    
    /**
     * Resets the side through updateChallengerPoke(""). Clearing the name text then fires the name
     * watcher with the same empty text, and clearing the CP text leaves the CP not set. Focus is
     * cleared so that no suggestion list stays open.
     */
    public void chDeleteClicked(View view) {
    	pokeLogger.logEvent(logPrefix + "ChallengerReset_Tapped", null);
    	updateChallengerPoke(""); // reset whole challenger part
    	((TextView)findViewById(R.id.challangerMonsterName)).setText("");
    	((TextView)findViewById(R.id.challangerMonsterCp)).setText("");
    	closeCurrentInput();
    	// need to clear autocomplete dropdown or if dismiss them
		if (getCurrentFocus() != null) {
			getCurrentFocus().clearFocus();
		}			            			
    }
    
    public void defDeleteClicked(View view) {
    	pokeLogger.logEvent(logPrefix + "DefenderReset_Tapped", null);
    	updateDefenderPoke(""); // reset whole defender part
    	((TextView)findViewById(R.id.defMonsterName)).setText("");
    	((TextView)findViewById(R.id.defMonsterCp)).setText("");
    	closeCurrentInput();
    	// need to clear autocomplete dropdown or if dismiss them
		if (getCurrentFocus() != null) {
			getCurrentFocus().clearFocus();
		}			            			
    }
    
    /**
     * Only BENCHMARK, GYM and PRACTICE are restored, and a saved ANSWER or CHALLENGE gives null.
     * valueOf throws IllegalArgumentException for a string that names no constant.
     */
    private PokeViewMode getLastSavedMode() {
    	SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);    	
    	String lastSavedMode = prefs.getString(LAST_MODE, null);
    	PokeViewMode lastMode;
    	if (lastSavedMode == null) {
    		lastMode = null;
    	} else {
    		lastMode = PokeViewMode.valueOf(lastSavedMode);
    		if (lastMode != PokeViewMode.BENCHMARK && lastMode != PokeViewMode.GYM && lastMode != PokeViewMode.PRACTICE) {
    			lastMode = null;
    		} 
    	}
    	return lastMode;
    }
    
    private void setLastSavedMode(PokeViewMode pokeViewMode) {
    	SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(LAST_MODE, pokeViewMode.toString());
    	// commit writes synchronously, so the mode is stored before the call returns.
    	editor.commit();    	
    }
    
    /**
     * Options by tag: "header" gets the three mode labels, "gym" gets two battle labels with a
     * smaller font and bar, and any other tag gets the three CP labels.
     */
    @Override    
    public SelectorFragment.Options getSelectorOptions(String tag) {
    	SelectorFragment.Options options;
    	if (tag.equals("header")) {
    		options = new SelectorFragment.Options();
    		options.layoutId = R.layout.fragment_header_selector3;
    		options.optionLabels = new String[] { "POKEDEX", "GYM", "1 VS 1" };
    	} else if (tag.equals("gym")) {
    		options = new SelectorFragment.Options();
    		options.layoutId = R.layout.fragment_header_selector;
    		options.optionLabels = new String[] { "GYM BATTLE", "EVEN BATTLE" };
    		options.fontSize = 10;
    		options.barHeight = 3;
    	} else { // cp
    		options = new SelectorFragment.Options();
    		options.layoutId = R.layout.fragment_header_selector3;
    		options.fontSize = 10;
    		options.barHeight = 2;
    		options.optionLabels = new String[] { "Avg", "CP", "Max" };
    	}
    	return options;
    }
    
    /**
     * The rating prompt is deferred before leaving for the store; a missing handler for the store
     * URL is logged instead of crashing.
     */
    public void rateTapped(View view) {
		pokeLogger.logEvent(logPrefix + "GoToStore_Tapped", null);
        PokeRate.sharedInstance(this).showLater(this);
    	
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PokeRate.STORE_URL));
    	try {
    		startActivity(browserIntent);
    	} catch (ActivityNotFoundException e) {
    		pokeLogger.logEvent(logPrefix + "GoToStore_Error", null);
    	}
    }
    
    private int getFBLinkVariant() {
    	return 1;
    }
    
    /**
     * getFBLinkVariant returns 1, so the event name always ends in _1.
     */
    public void tipsTapped(View view) {
		pokeLogger.logEvent(logPrefix + "FBTapped_" + getFBLinkVariant(), null);
        PokeRate.sharedInstance(this).showLater(this);
    	
    	Intent intent = PokeRate.getIntentForFBLink(this);
    	startActivity(intent);
    }
    
    /**
     * Defers the rating prompt and starts the email feedback.
     */
    public void contactTapped(View view) {
    	pokeLogger.logEvent(logPrefix + "Feedback_Tapped", null);
        PokeRate.sharedInstance(this).showLater(this);

        Feedback f = new Feedback(this);
        f.sendEmailFeedback();
    }
}
