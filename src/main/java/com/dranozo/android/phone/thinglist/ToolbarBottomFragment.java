/*
 * Bottom bar fragment that turns taps on its five menu buttons into calls on a host-supplied
 * listener. The calendar button is the exception: it opens CalendarActivity directly. The listener
 * is set through newInstance or setListener and kept in one field. Every handler checks that field
 * for null, because onDestroyView clears it and later taps are then ignored. The tool button also
 * answers a long press, which it consumes.
 */
package com.dranozo.android.phone.thinglist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranozo.android.phone.R;
import com.dranozo.android.phone.calendar.CalendarActivity;

public class ToolbarBottomFragment extends Fragment implements View.OnClickListener {

    /**
     * Receives every button event except calendar; null until set, and null again after
     * onDestroyView.
     */
    private ToolbarBottomListener listener;

    /**
     * The listener lives only in the instance field, not in the arguments, so a fragment the
     * system recreates with its no-argument constructor has no listener until setListener is
     * called again.
     */
    public static ToolbarBottomFragment newInstance(ToolbarBottomListener listener) {
        ToolbarBottomFragment fragment = new ToolbarBottomFragment();
        fragment.setListener(listener);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.toolbar_bottom_fragment, container, false);
        view.findViewById(R.id.main_bottom_menu_calendar).setOnClickListener(this);
        view.findViewById(R.id.main_bottom_menu_add).setOnClickListener(this);
        view.findViewById(R.id.main_bottom_menu_speech).setOnClickListener(this);
        view.findViewById(R.id.main_bottom_menu_goal).setOnClickListener(this);
        View toolBtn = view.findViewById(R.id.main_bottom_menu_tool);
        toolBtn.setOnClickListener(this);
        toolBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (null != listener) {
                    listener.onToolLongClick();
                }
                // Returning true consumes the long press, so the ordinary tool click does not also
                // fire when the finger lifts.
                return true;
            }
        });

        return view;
    }


    @Override
    public void onDestroyView() {
        // Cleared when the view is torn down so this fragment no longer reaches the host through
        // callbacks.
        listener = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_bottom_menu_add:
                if (null != listener) {
                    // The flag picks the entry mode: false here for the add button, true for the
                    // speech button below. Content is null in both cases, so no text is prefilled.
                    listener.onAddThing(false, null);
                }
                break;
            case R.id.main_bottom_menu_speech:
                if (null != listener) {
                    listener.onAddThing(true, null);
                }
                break;
            case R.id.main_bottom_menu_tool:
                if (null != listener) {
                    listener.onToolClick();
                }

                break;

            case R.id.main_bottom_menu_goal:
                if (null != listener) {
                    listener.onGoalClick();
                }
                break;
            case R.id.main_bottom_menu_calendar:
                // Handled locally with the fragment's context instead of through the listener, so
                // it works even when no listener is set.
                Intent intent = new Intent(getContext(), CalendarActivity.class);
                getContext().startActivity(intent);
                break;
            default:
                break;
        }
    }

    public void setListener(ToolbarBottomListener listener) {
        this.listener = listener;
    }

    public interface ToolbarBottomListener {

        void onAddThing(boolean speechMode, String content);

        void onToolClick();

        void onToolLongClick();

        void onGoalClick();
    }
}
