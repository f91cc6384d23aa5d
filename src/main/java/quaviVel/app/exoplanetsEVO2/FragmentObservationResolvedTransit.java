/*
 * Supplies one pager page by inflating fragment_observation_resolved_transit, and keeps no fields
 * or behaviour beyond that.
 */
package quaviVel.app.exoplanetsEVO2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Page of the observation pager holding the layout fragment_observation_resolved_transit.
 */
public class FragmentObservationResolvedTransit extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is returned unattached; the fragment machinery attaches it to container, and
        // attaching here too would add it twice.
        return inflater.inflate(R.layout.fragment_observation_resolved_transit, container, false);
    }
}
