/*
 * Static UI helpers. One sizes a ListView to the full height of all its rows. The others format
 * levels and percentages so that whole numbers print without a decimal part.
 */
package com.e46.poke.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class UIHelper {
    /**
     * Assumes every row is as tall as the first. For example, 4 rows of 50 px with a 2 px divider
     * give 200 + 3 × 2 = 206. An empty adapter gives height 0, and the adapter must already be set
     * on the list.
     */
    public static void setListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int totalHeight = 0;
        int itemCount = adapter.getCount();
        if (itemCount > 0) {
            View item = adapter.getView(0, null, listView);
            // A measure spec of 0 is UNSPECIFIED with size 0, so the row reports its natural size
            // without parent constraints.
            item.measure(0, 0);

            int itemHeight = item.getMeasuredHeight();
            totalHeight = itemHeight * itemCount;

            // Add div heights too
            totalHeight += listView.getDividerHeight() * (itemCount - 1);
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;

        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Whole levels drop the fraction, 30.0 gives "30", while 30.5 gives "30.5".
     */
    public static String pokeLevelToString(double level) {
        String levelText = (level == (int) level) ? String.valueOf((int)level) : String.valueOf(level);
        return levelText;
    }

    public static String formatPercent(double percent) {
        return formatPercent(percent, 1, true);
    }

    public static String formatPercent(double percent, int decimalsCount) {
        return formatPercent(percent, decimalsCount, true);
    }

    /**
     * The input is a fraction scaled by 100. With one decimal, 0.12345 becomes round(123.45) =
     * 123, then 12.3, shown as "12.3%", while 0.5 becomes 50.0, shown as "50%". A false
     * percentSign drops the "%".
     */
    public static String formatPercent(double percent, int decimalsCount, boolean percentSign) {
        double correctionFactor = Math.pow(10.0, decimalsCount);

        // Round to decimalsCount decimals
        percent = Math.round(percent * 100 * correctionFactor) / correctionFactor;

        String postFix = percentSign ? "%" : "";

        String percentLabel = (percent == (int)percent) ? String.valueOf((int) percent) + postFix : String.valueOf(percent) + postFix;

        return percentLabel;
    }
}
