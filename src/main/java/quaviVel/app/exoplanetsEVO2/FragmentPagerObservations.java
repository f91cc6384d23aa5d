/*
 * Builds the observation pager each time the fragment's view is created. It inflates the layout,
 * finds the ViewPager, and hands it a new PagerAdapterObservations made from the hosting activity.
 */
package quaviVel.app.exoplanetsEVO2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the ViewPager of the observation pages. Its adapter also listens to page changes, so the
 * third page switches slow transits on.
 */
public class FragmentPagerObservations extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(getClass().getName(), "onCreateView");
        View view = inflater.inflate(R.layout.fragment_pager_observations, container, false);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // A new adapter is made on every onCreateView, so a recreated view never keeps an adapter
        // that belonged to an earlier view.
        PagerAdapterObservations adapter = new PagerAdapterObservations(getActivity());
        viewPager.setAdapter(adapter);
        // The one adapter instance is both page source and listener, so page selections reach the
        // same object that created the pages.
        viewPager.addOnPageChangeListener(adapter);

        return view;
    }
}
