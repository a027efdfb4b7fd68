/*
 * Renders each Player as a list row with its display name and a check mark. Every getView call
 * inflates a new row and reads the player's isSelected flag, so the shown mark changes when that
 * flag is toggled and the list is redrawn.
 */
package com.brilenia.murlan.util.db.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilenia.murlan.R;
import com.brilenia.murlan.util.db.model.Player;

import java.util.List;

public class PlayersAdapter extends ArrayAdapter<Player> {

    public PlayersAdapter(Context context, int textViewResourceId, List<Player> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.player_row_layot, null);
        Player player = getItem(position);
        TextView label = row.findViewById(R.id.textViewName);
        ImageView checkedImg = row.findViewById(R.id.checkedImg);
        ImageView notCheckedImg = row.findViewById(R.id.notCheckedImg);



        label.setText(player.getDisplayName());
        row.setTag(player.getDisplayName());
        // Exactly one of the two images stays visible: a selected player shows checkedImg and any
        // other shows notCheckedImg. The other image is set to GONE so it takes no space in the
        // row.
        if (player.isSelected()) {
            notCheckedImg.setVisibility(View.GONE);
            checkedImg.setVisibility(View.VISIBLE);
        } else {
            checkedImg.setVisibility(View.GONE);
            notCheckedImg.setVisibility(View.VISIBLE);
        }

        return row;
    }
}
