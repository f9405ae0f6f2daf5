/*
 * Shows the no_profile_view layout and, when the identification is authenticated, the same logout
 * panel as the member profile screen. It starts no loader, so the layout alone is the content.
 */
package com.zenmebex.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenmebex.android.Fragment;
import com.zenmebex.android.Identification;
import com.zenmebex.android.R;
import com.zenmebex.android.activities.MainActivity;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.util.UI;

public class NoProfileFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.no_profile_view, container, false);

        // The panel is revealed and wired only when authenticated. Otherwise the layout's own
        // visibility applies and the button has no listener.
        if(getGDApplication().getIdentification().isAuthenticated()) {
            View logoutView = view.findViewById(R.id.logout_button);
            logoutView.setVisibility(View.VISIBLE);

            TextView valueTextView = (TextView) view.findViewById(R.id.value);
            UI.setTextColor(getGatheringDesign().getColors(), valueTextView, ColorMap.TextColor.BODY);
            Identification identification = getGDApplication().getIdentification();
            String loginIdentification = identification.getLogin();
            String value = "Logged in as: \n"+loginIdentification;
            valueTextView.setText(value);
            valueTextView.setGravity(Gravity.CENTER_VERTICAL);
            final Button button = (Button) view.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the identification before restarting at MainActivity. Finishing this
                    // activity afterwards keeps Back from returning here.
                    getGDApplication().resignIdentification();
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                }
            });
	}

        return view;
	}
}
