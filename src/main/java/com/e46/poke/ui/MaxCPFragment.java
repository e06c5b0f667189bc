/*
 * Lets the user pick a trainer level on a seek bar and an appraisal band from a spinner, and turns
 * the two into a maximum CP via Pokedex.getMaxCP. The bar's progress is the level minus 10, and
 * levels the user picks are stored in shared preferences so later screens start from them. Each
 * change of either control runs updateMaxCpLabel, which shows the value and passes it to the host
 * through MaxCPInputDelegate. The host must implement that interface and call setLogger first. It
 * calls setContextPoke only once the view exists, since updateInitial reads views and logs events.
 */
package com.e46.poke.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.e46.poke.CombinedActivity;
import com.e46.poke.MonsterData;
import com.e46.poke.PokeIV;
import com.e46.poke.PokeLogger;
import com.e46.poke.Pokedex;
import com.e46.poke.R;

public class MaxCPFragment extends Fragment {

    /**
     * Static, so it is shared by every instance in the process: the saved level is logged at most
     * once until setLastTrainerLevel stores a new level and clears it.
     */
    static boolean isLastLevelLogged = false;

    /**
     * Preference key for the last trainer level in the CombinedActivity.PREFERENCES_NAME file.
     */
    String LAST_TRAINER = "LastTrainerLevel";

    /**
     * Host activity cast in onAttach; receives every newly computed maximum CP.
     */
    MaxCPInputDelegate maxCPListener;
    PokeLogger pokeLogger;
    String logPrefix;

    MonsterData poke;

    public MaxCPFragment() {

    }

    public interface MaxCPInputDelegate {
        void onMaxCPChanged(int maxCP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_maxcp_input, container, false);
    }

    /**
     * Stores the monster and rebuilds the controls for it; getView() must already return the
     * inflated layout.
     */
    public void setContextPoke(MonsterData poke) {
        this.poke = poke;

        updateInitial();
    }

    public void updateInitial() {

        TextView maxcpTitle = (TextView)getView().findViewById(R.id.maxcp_input_title);
        // Only a monster outside a gym is called "your" monster in the title.
        if (!poke.isInGym) {
            maxcpTitle.setText("Maximum CP your " + poke.name + " can reach");
        } else {
            maxcpTitle.setText("Maximum CP " + poke.name + " can reach");
        }

        final SeekBar trainerSeekBar = (SeekBar)getView().findViewById(R.id.trainerLevelSeek);
        trainerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
                TextView trainerLevel = (TextView) getView().findViewById(R.id.trainerLevel);
                // Progress 0 is level 10; e.g. progress 20 shows 30.
                int level = trainerSeekBar.getProgress() + 10;
                trainerLevel.setText(String.valueOf(level));

                MaxCPFragment.this.updateMaxCpLabel();
                if (fromUser) {
                    setLastTrainerLevel(level);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });

        int color = getResources().getColor(R.color.fbBlue);
        trainerSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        trainerSeekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Reports the stored level once, before this screen can overwrite it.
        logLastTrainerLevel();

        // set last-used trainer level if it's greater than est trainer
        // level, or if no est trainer level is available.
        int lastTrainerLevel = getLastTrainerLevel();
        // The int cast drops any fraction of the estimate, e.g. 29.5 becomes 29; strong IVs are
        // assumed for the estimate.
        int estimatedTrainerLevel =
                (int)Pokedex.sharedInstance.estimateLevelFromCp(
                        poke.name, poke.cp, PokeIV.STRONG_IV);

        int initialLevel = Math.max(lastTrainerLevel, estimatedTrainerLevel);
        // E.g. a saved level of 25 and an estimate of 30 start at level 30, which is progress 20;
        // SeekBar clamps progress outside its range.
        trainerSeekBar.setProgress(initialLevel - 10);

        setupAppraiseSpinner();
    }

    /**
     * A host that does not implement MaxCPInputDelegate fails here with a ClassCastException
     * naming the context, rather than at the first label update.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            maxCPListener = (MaxCPInputDelegate) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement MaxCPInputDelegate");
        }
    }

    public void setLogger(PokeLogger logger, String logPrefix) {
        this.pokeLogger = logger;
        this.logPrefix = logPrefix;
    }

    /**
     * Progress set from code reaches the listener with fromUser false, so the new level is stored
     * here; progress never passes the bar's max.
     */
    public void plusClicked(View view) {
        SeekBar trainerSeekBar = (SeekBar)getView().findViewById(R.id.trainerLevelSeek);
        int newProgress = Math.min(trainerSeekBar.getProgress() + 1, trainerSeekBar.getMax());
        trainerSeekBar.setProgress(newProgress);
        setLastTrainerLevel(newProgress + 10);
        System.out.println("plusClicked");
        updateMaxCpLabel();
    }

    public void minusClicked(View view) {
        SeekBar trainerSeekBar = (SeekBar)getView().findViewById(R.id.trainerLevelSeek);
        // Clamped at progress 0, so the lowest level is 10.
        int newProgress = Math.max(trainerSeekBar.getProgress() - 1, 0);
        trainerSeekBar.setProgress(newProgress);
        setLastTrainerLevel(newProgress + 10);
        System.out.println("minusClicked");
        updateMaxCpLabel();
    }

    private int getLastTrainerLevel() {
        SharedPreferences prefs = this.getContext().getSharedPreferences(CombinedActivity.PREFERENCES_NAME, 0);
        // Returns 25 when nothing has been saved yet.
        int lastLevel = prefs.getInt(LAST_TRAINER, 25);
        return lastLevel;
    }

    private void setLastTrainerLevel(int level) {
        SharedPreferences prefs = this.getContext().getSharedPreferences(CombinedActivity.PREFERENCES_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(LAST_TRAINER, level);
        // commit writes synchronously; clearing the flag lets the next logLastTrainerLevel report
        // the new level.
        editor.commit();
        isLastLevelLogged = false;
    }

    private void logLastTrainerLevel() {
        SharedPreferences prefs = this.getContext().getSharedPreferences(CombinedActivity.PREFERENCES_NAME, 0);
        // Logs only when a level was saved before, so a first run using the default 25 sends no
        // event.
        if (prefs.contains(LAST_TRAINER) && !isLastLevelLogged) {
            int lastLevel = prefs.getInt(LAST_TRAINER, 25);
            Bundle params = new Bundle();
            params.putInt("level", lastLevel);
            pokeLogger.logEvent(logPrefix + "SavedTrLevel", params);
            isLastLevelLogged = true;
        }
    }

    /**
     * Builds the four appraisal choices; their order must stay in step with the position switches
     * in onItemSelected and getMaxCp.
     */
    void setupAppraiseSpinner() {
        final Spinner spinner = (Spinner) getView().findViewById(R.id.appraiseSpinner);

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int spinnerResId = R.layout.spinner_layout;
        // Screens under 480 pixels wide get the small-text spinner layout.
        if (metrics.widthPixels < 480) {
            spinnerResId = R.layout.spinner_layout_smalltext;
        }

        ArrayAdapter<String> adapter = new
                ArrayAdapter<String>(
                this.getContext(),
                spinnerResId,
                new String[] {
                        "Wonder / Amazing / Best\n(IV 82% - 100%)",
                        "Caught attention / Strong\n(IV 67% - 80%)",
                        "Above avg / Decent\n(IV 51% - 64%)",
                        "Below average in battle\n(IV 0% - 49%)",
                });

        adapter.setDropDownViewResource(R.layout.centered_spinner_layout);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Bundle params = new Bundle();
                String ivStr;
                // Maps the chosen position to the logged name: 0 Amazing, 1 Strong, 2 Decent, any
                // other NotGood.
                switch (position) {
                    case 0:
                        ivStr = "Amazing";
                        break;
                    case 1:
                        ivStr = "Strong";
                        break;
                    case 2:
                        ivStr = "Decent";
                        break;
                    default:
                        ivStr = "NotGood";
                        break;
                }
                params.putString("AppraiseLevel", ivStr);
                pokeLogger.logEvent(logPrefix + "IvSelected", params);

                updateMaxCpLabel();
            }

            @Override
            public void onNothingSelected(AdapterView<?> selectedItemView) {
            }
        });
        // Starts on the Strong band, the same STRONG_IV assumption used to estimate the starting
        // level.
        spinner.setSelection(1);
    }

    public int getMaxCp() {
        SeekBar trainerSeekBar = (SeekBar)getView().findViewById(R.id.trainerLevelSeek);

        // Reads the level straight from the bar, so the result follows the controls, not the
        // stored preference.
        int level = trainerSeekBar.getProgress() + 10;

        final Spinner spinner = (Spinner) getView().findViewById(R.id.appraiseSpinner);
        PokeIV appraise;
        // Positions 0 to 2 pick MAX_IV, STRONG_IV and DECENT_IV; any other position, including
        // none selected, uses NOT_GOOD_IV.
        switch (spinner.getSelectedItemPosition()) {
            case 0:
                appraise = PokeIV.MAX_IV;
                break;
            case 1:
                appraise = PokeIV.STRONG_IV;
                break;
            case 2:
                appraise = PokeIV.DECENT_IV;
                break;
            default:
                appraise = PokeIV.NOT_GOOD_IV;
                break;
        }

        int maxCp = Pokedex.sharedInstance.getMaxCP(poke.name, level, appraise);
        return maxCp;
    }

    private void updateMaxCpLabel() {
        int maxCp = getMaxCp();
        TextView label = (TextView)getView().findViewById(R.id.maxCp);
        label.setText(String.valueOf(maxCp));

        // Called on every refresh, including ones caused by code, so the host may receive the same
        // value more than once.
        maxCPListener.onMaxCPChanged(maxCp);
    }
}
