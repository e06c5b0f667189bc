package com.e46.poke.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.e46.poke.R;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * Fragment showing a segmented selector of two or three options. onAttach requires the host
 * context to implement SelectorDelegate and fetches Options for this fragment's tag. onCreateView
 * uses those options to inflate the layout and set labels, text size and bar height. The public
 * toggle methods check the chosen button, clear its background, highlight only its bar and record
 * a one-based index. Options must be set before onCreateView, and the toggle methods need the
 * created view, since they call getView.
 */
public class SelectorFragment extends Fragment {
    /**
     * Starts at 1, so getCurrentToggleIdx reports the first option until a toggle method runs.
     */
    int currentToggleIdx = 1;
    SelectorDelegate delegate;
    Options options;

    // Provides configurability to the Selector component.
    public static class Options {
        /**
         * The inflated layout must contain modeSelector, toggle1, toggle2 and their bars, plus
         * toggle3 and toggle3bar when three labels are given.
         */
        public int layoutId;

        // Label for the one of the options.
        public String[] optionLabels;

        // Defaults to 12
        public int fontSize = 12;

        /**
         * In dp; onCreateView converts it to pixels using the display density.
         */
        public int barHeight = 5;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            delegate = (SelectorDelegate) context;
            // The fragment's tag lets one host return different options for several selectors.
            options = delegate.getSelectorOptions(getTag());
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SelectorDelegate");
        }
    }

    public interface SelectorDelegate {
        Options getSelectorOptions(String selectorTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(options.layoutId, container, false);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Casting truncates: 5 dp at density 2.0 gives 10 px, and at density 1.5 gives 7.5, stored
        // as 7.
        int barHeight = (int) (options.barHeight * metrics.density);

        RadioButton toggle1 = (RadioButton)rootView.findViewById(R.id.toggle1);
        toggle1.setText(options.optionLabels[0]);
        toggle1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, options.fontSize);
        // Buttons and bars carry this fragment's tag, so code that receives one of these views can
        // tell which selector it came from.
        toggle1.setTag(this.getTag());
        View bar = rootView.findViewById(R.id.toggle1bar);
        // Keeps the width from the layout and replaces the height; every bar gets the same weight
        // of 33, so the bars share the row's width evenly.
        bar.setLayoutParams(new LinearLayout.LayoutParams(bar.getLayoutParams().width, barHeight, 33.0f));
        bar.setTag(this.getTag());

        RadioButton toggle2 = (RadioButton)rootView.findViewById(R.id.toggle2);
        toggle2.setText(options.optionLabels[1]);
        toggle2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, options.fontSize);
        toggle2.setTag(this.getTag());
        bar = rootView.findViewById(R.id.toggle2bar);
        bar.setLayoutParams(new LinearLayout.LayoutParams(bar.getLayoutParams().width, barHeight, 33.0f));
        bar.setTag(this.getTag());

        if (options.optionLabels.length > 2) {
            RadioButton toggle3 = (RadioButton)rootView.findViewById(R.id.toggle3);
            toggle3.setText(options.optionLabels[2]);
            toggle3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, options.fontSize);
            toggle3.setTag(this.getTag());
            bar = rootView.findViewById(R.id.toggle3bar);
            bar.setLayoutParams(new LinearLayout.LayoutParams(bar.getLayoutParams().width, barHeight, 33.0f));
            bar.setTag(this.getTag());
        }

        return rootView;
    }

    private void checkToggle(int toggleId, int toggleBarId) {
        // getView is null before onCreateView, so toggles must not be checked before the view
        // exists.
        SegmentedGroup modeSelector = (SegmentedGroup) getView().findViewById(R.id.modeSelector);
        modeSelector.check(toggleId);
        // Make background transparent
        View toggleView = getView().findViewById(toggleId);
        toggleView.setBackgroundColor(getResources().getColor(R.color.transparent));

        checkTogglebar(toggleBarId);
    }

    /**
     * Clearing every bar before colouring the selected one leaves exactly one bar highlighted,
     * whichever was highlighted before.
     */
    private void checkTogglebar(int toggleBarId) {
        View bar = getView().findViewById(R.id.toggle1bar);
        bar.setBackgroundColor(getResources().getColor(R.color.transparent));

        bar = getView().findViewById(R.id.toggle2bar);
        bar.setBackgroundColor(getResources().getColor(R.color.transparent));

        if (options.optionLabels.length > 2) {
            bar = getView().findViewById(R.id.toggle3bar);
            bar.setBackgroundColor(getResources().getColor(R.color.transparent));
        }

        View selectedBar = getView().findViewById(toggleBarId);
        selectedBar.setBackgroundColor(getResources().getColor(R.color.fbBlue));
    }

    public void toggle1Clicked(View view) {
        checkToggle(R.id.toggle1, R.id.toggle1bar);

        currentToggleIdx = 1;
    }

    public void toggle2Clicked(View view) {
        checkToggle(R.id.toggle2, R.id.toggle2bar);

        currentToggleIdx = 2;
    }

    public void toggle3Clicked(View view) {
        checkToggle(R.id.toggle3, R.id.toggle3bar);

        currentToggleIdx = 3;
    }

    // Selector output is one-based.
    public int getCurrentToggleIdx() { return currentToggleIdx; }
}
