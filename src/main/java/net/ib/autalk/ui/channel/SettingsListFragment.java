/*
 * Shows the five settings entries in a plain list and reports each tap to the host through
 * getCallbacks().onFragmentEvent. The host gets the tapped row's position, not its label, and
 * decides which settings screen to open.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import net.ib.autalk.R;
import net.ib.autalk.fragment.ProgressFragment;
import net.ib.autalk.fragmentevent.Event;

/**
 * The settings list. A tap sends Event.show_settings_fragment with the entry's position:
 * 0 account, 1 alerts, 2 history, 3 audio, 4 support.
 */
public class SettingsListFragment extends ProgressFragment {
    private static final String TAG = SettingsListFragment.class.getSimpleName();

    public static SettingsListFragment newInstance() {
        return new SettingsListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_list_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The order gives the index the activity switches on.
        String[] items = new String[] {
                getString(R.string.account),
                getString(R.string.alert),
                getString(R.string.talking_history),
                getString(R.string.audio),
                getString(R.string.support) };

        // The view from onCreateView is attached by now, so getView() is non-null and the list can
        // be found.
        ListView list = (ListView) getView().findViewById(R.id.list);
        // ArrayAdapter keeps the array's order and simple_list_item_1 shows each string in one
        // TextView, so a row's position always equals its index in items.
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is boxed as an Integer; for example, tapping the fourth row, audio,
                // sends 3.
                getCallbacks().onFragmentEvent(Event.show_settings_fragment, Integer.valueOf(position));
            }
        });
    }
}
