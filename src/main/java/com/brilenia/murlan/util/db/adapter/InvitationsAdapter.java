/*
 * Builds one list row for each Invitation. Every call inflates a fresh row layout, writes the host
 * name into the label and gives the Invitation itself to the accept and decline views as their
 * tag. Before that, it stamps the row's position on the model.
 */
package com.brilenia.murlan.util.db.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilenia.murlan.R;
import com.brilenia.murlan.util.db.model.Invitation;

import java.util.List;

public class InvitationsAdapter extends ArrayAdapter<Invitation> {

    public InvitationsAdapter(Context context, int textViewResourceId, List<Invitation> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = layoutInflater.inflate(R.layout.invitation_row_layot, null);

        // getItem returns the model held in the list passed to the constructor, so setListPosition
        // changes that shared object; its position is written again each time the row is drawn.
        final Invitation currentInvitation = getItem(position);
        currentInvitation.setListPosition(position);

        TextView label = row.findViewById(R.id.invitationName);
        LinearLayout declineInvitationBtn = row.findViewById(R.id.declineInvitationBtn);
        LinearLayout acceptInvitationBtn = row.findViewById(R.id.acceptInvitationBtn);

        // Both views carry the same Invitation object, so whatever handles clicks on them can read
        // the invitation and its list position straight from the clicked view.
        declineInvitationBtn.setTag(currentInvitation);
        acceptInvitationBtn.setTag(currentInvitation);

        label.setText(currentInvitation.getInviteHostName());
        row.setTag(currentInvitation.getInviteHostName());
        return row;
    }
}
