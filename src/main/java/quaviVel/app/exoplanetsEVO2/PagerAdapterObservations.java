/*
 * Supplies a view pager with three fixed observation pages, and as the pager's page-change
 * listener reports to the hosting activity whether slow transits should run. The fragments are
 * built once in the constructor, and getItem hands back those same instances by index after
 * stamping each with its position.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapterObservations extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    public interface slowTransitsListener{
        void onReceiveSlowTransitsUpdate(boolean slowTransits);
    }
    private final slowTransitsListener mSlowTransitsListener;

    private final List<Fragment> mFragmentsPaged;

    /**
     * The context must be a FragmentActivity that also implements slowTransitsListener, or the
     * casts below throw ClassCastException.
     */
    public PagerAdapterObservations(Context context) {
        super(((FragmentActivity) context).getSupportFragmentManager());
        Log.d(this.getClass().getName(), "constructing");
        mSlowTransitsListener = (slowTransitsListener) context;
        mFragmentsPaged = new ArrayList<>();
        mFragmentsPaged.add(new FragmentObservationRV());
        mFragmentsPaged.add(new FragmentObservationTransit());
        mFragmentsPaged.add(new FragmentObservationResolvedTransit());
    }

    @Override
    public int getCount() {
        return mFragmentsPaged.size();
    }

    @Override
    public Fragment getItem(int position) {
        Log.d(this.getClass().getName(), "getItem");
        Bundle args = new Bundle();
        // Position must be 0 to 2; any other index throws from the list.
        Fragment theFragment = mFragmentsPaged.get(position);
        args.putInt("position", position);
        theFragment.setArguments(args);
        return theFragment;
    }

    // The titles are only shown when a tab layout is used with the pager
    @Override
    public CharSequence getPageTitle(int position)
    {
        return "Fragment # " + position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    // Slow transits are switched on only while the third page is selected
    @Override
    public void onPageSelected(int position) {
        // Every selection sends a value, so moving from page 2 to page 0 or 1 sends false and
        // switches slow transits back off.
        if (position == 2)
            mSlowTransitsListener.onReceiveSlowTransitsUpdate(true);
        else
            mSlowTransitsListener.onReceiveSlowTransitsUpdate(false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
