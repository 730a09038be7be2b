/*
 * Shows the current sport as a circular icon button. Tapping it opens SportListActivity, and the
 * circle is grey while pressed.
 */
package com.bralaza.runlogcom;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SportSelectorButtonFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View myInflatedView = inflater.inflate(R.layout.sport_selector_button_fragment,container,false);
        final CircledImageView iconView = ((CircledImageView)myInflatedView.findViewById(R.id.icon));
        // Publishes the icon view through a static field on MainActivity, so it stays reachable
        // from outside this fragment.
        MainActivity.sportButtonView = iconView;
        // Looks the drawable up by name from the sport type; for example, wType 3 resolves to
        // drawable/sport_3. getIdentifier returns 0 when no such drawable exists.
        iconView.setImageResource(getResources().getIdentifier("com.bralaza.runlogcom:drawable/sport_" + String.valueOf(DataS.wType), null, null));

        iconView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent myIntent = new Intent(getActivity(), SportListActivity.class);
                getActivity().startActivity(myIntent);
            }
        });
        iconView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Highlight the circle while pressed
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        iconView.setCircleColor(Color.parseColor("#aaaaaa"));
                        break;
                    }
                    // A drag that leaves the button cancels the gesture and restores the colour too.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        iconView.setCircleColor(Color.parseColor("#ff3291ff"));
                    }
                }
                // Returning false leaves the event unconsumed, so the click listener still fires
                // after the colour change.
                return false;
            }
        });
        return myInflatedView;

    }
}
