/*
 * Lists the battle calculations passed under BATTLE_LIST_EXTRA, one row each. Tapping a row opens
 * StatActivity with that calculation. Each opening counts toward the rating prompt.
 */
package com.e46.poke;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.e46.poke.battle.BattleCalculation;
import com.e46.poke.ui.ResultListAdapter;

import java.util.ArrayList;

/**
 * Lists the battles of a calculation that tried every move; a row opens its statistics.
 */
public class ResultListActivity extends PokeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resultlist);
        Pokedex.init(this);

        // The cast is unchecked; the list is final so the click listener indexes the same list the
        // adapter shows.
        final ArrayList<BattleCalculation> calcs =
                (ArrayList<BattleCalculation>) getIntent().getSerializableExtra(SplashActivity.BATTLE_LIST_EXTRA);
        ListView resultList = (ListView) findViewById(R.id.resultList);
        resultList.setAdapter(new ResultListAdapter(this, R.layout.result_list_item, calcs));
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ResultListActivity.this, StatActivity.class);
                intent.putExtra(SplashActivity.BATTLE_CALC_EXTRA, calcs.get(position));
                // Uses request code 127, the same code SimpleMatchupActivity uses to open
                // StatActivity.
                startActivityForResult(intent, 127);
            }
        });
        PokeRate.sharedInstance(this).incrementBattles(this);
    }
}
