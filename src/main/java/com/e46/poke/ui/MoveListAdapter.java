/*
 * Drop-down adapter for moves. The constructors record the row layout and setDropDownViewResource
 * records the drop-down layout. getDropDownView inflates that layout, or reuses a recycled view,
 * and fills it with the move's displayed name. It then looks the move up in the shared Pokedex to
 * show its type label on a type-specific background.
 */
package com.e46.poke.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.e46.poke.DisplayedMove;
import com.e46.poke.MoveData;
import com.e46.poke.Pokedex;
import com.e46.poke.R;

import java.util.List;

public class MoveListAdapter extends ArrayAdapter<DisplayedMove> {
    
    int layoutResourceId;
    /**
     * Stays 0 until setDropDownViewResource is called, and getDropDownView inflates it, so the
     * setter must run before the drop-down is first shown.
     */
    int dropDownResourceId;

    public MoveListAdapter(Context context, int resource, DisplayedMove[] items) {
        super(context, resource, items);
        layoutResourceId = resource;
    }

    public MoveListAdapter(Context context, int resource, List<DisplayedMove> items) {
        super(context, resource, items);
        layoutResourceId = resource;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
        dropDownResourceId = resource;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(dropDownResourceId, null);
        }
        DisplayedMove dMove = getItem(position);
        TextView nameView = (TextView) v.findViewById(R.id.moveName);
        nameView.setText(dMove.getDisplayedName());

        TextView typeView = (TextView) v.findViewById(R.id.moveType);
        MoveData moveData = Pokedex.sharedInstance.getMoveData(dMove.name);
        // Both branches set visibility because a recycled row may have been hidden for an earlier
        // move. INVISIBLE, unlike GONE, keeps the label's layout space when no move data is found.
        if (moveData != null) {
            typeView.setVisibility(View.VISIBLE);
            typeView.setText(moveData.type);
            typeView.setBackground(getContext().getResources().getDrawable(Pokedex.sharedInstance.getDrawableNameForType(moveData.type, getContext())));
        } else {
            typeView.setVisibility(View.INVISIBLE);
        }

        return v;
    }
}
