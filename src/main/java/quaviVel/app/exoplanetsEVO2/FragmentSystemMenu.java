package quaviVel.app.exoplanetsEVO2;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * To hold a LinearLayout in which a row of top-level bodies is held, controlled,
 * e.g. added to, by the parent
 */
public class FragmentSystemMenu extends Fragment {

    // Access to the database with the stars:
    DatabaseConnector mDatabaseConnector;
    // the LinearLayout which contains the BodyImageView's:
    private LinearLayout mViewsBody;
    // if false shows stars, if true shows planets:
    private boolean showsPlanets = false;
    // The height of the BodyImageView's:
    private int mViewHeight;
    // Help info, used by parent:
    private String helpText = "";
    // Resources for accessing strings.xml:
    Resources res;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(getClass().getName(), "onCreate");

        res = getResources();
        // The star help text matches the initial state, in which showsPlanets is false.
        helpText = res.getString(R.string.starMenuInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(getClass().getName(), "onCreateView");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_system_menu, container, false);

        // Find our LinearLayout and fill it:
        mViewsBody = (LinearLayout) view.findViewById(R.id.systemMenuViews);
        applyBodyViews();

        return view;
    }

    // Make the LinearLayout contain the planets or stars:
    private void applyBodyViews() {
        Log.d(getClass().getName(), "applyBodyViews " + showsPlanets + " " + mViewHeight);
        // Either as stars or planets:
        String bodyType = "star";
        if (showsPlanets) {
            bodyType = "planet";
        }
        // Current number of ViewBodyImage's:
        int currentCount = mViewsBody.getChildCount();

        // open the database:
        mDatabaseConnector = DatabaseConnector.getInstance();
        mDatabaseConnector.openDatabase();

        ArrayList<Bundle> entries = mDatabaseConnector.getShownEntries(bodyType);
        // Removing excess ViewBodyImage's:
        // more current children than entries asked for - remove
        if (entries.size() < currentCount) {
            // Trailing children beyond the entry count are dropped, e.g. 5 children and 3 entries
            // removes 2 views starting at index 3; an empty list removes them all.
            mViewsBody.removeViews(entries.size(), currentCount - entries.size());
        }

        // Adding or changing ViewBodyImage's:
        for (int childNum = 0; childNum < entries.size(); childNum++) {
            Body body = new Body();
            body.setFromBundle(entries.get(childNum), bodyType);
            // Existing views are reused and only given a new Body; new views are created only for
            // entries beyond the current child count.
            if (childNum < currentCount) {
                // set first currentCount children as given Entries:
                ViewBodyImage viewBody = (ViewBodyImage) mViewsBody.getChildAt(childNum);
                viewBody.setBody(body);
            } else {
                // add missing children as given Entries:
                ViewBodyImage viewBody = new ViewBodyImage(getActivity());
                viewBody.setBody(body);
                mViewsBody.addView(viewBody);
            }
        }
        // The entries were fully read into Bundles above, so the database can be closed once the
        // views are filled.
        mDatabaseConnector.closeDatabase();
    }

    // Display planets in the LinearLayout
    public void showPlanets() {
        // The list is rebuilt only when the body type actually changes, but the help text is set
        // on every call.
        if (!showsPlanets) {
            showsPlanets = true;
            // applyBodyViews uses mViewsBody, so a type change is only valid after onCreateView.
            applyBodyViews();
        }
        helpText = res.getString(R.string.planetMenuInfo);
    }

    // Display stars in the LinearLayout:
    public void showStars() {
        if (showsPlanets) {
            showsPlanets = false;
            applyBodyViews();
        }
        helpText = res.getString(R.string.starMenuInfo);
    }

    // Return the x-coordinate of a ViewBodyImage:
    public float getViewX(int bodyIdx) {
        // bodyIdx must be a valid child index. getLeft is the layout position without translation,
        // whereas getX includes translationX.
        if(Build.VERSION.SDK_INT < 9) {
            return mViewsBody.getChildAt(bodyIdx).getLeft();
        }
        return mViewsBody.getChildAt(bodyIdx).getX();
    }

    // Return the y-coordinate of a ViewBodyImage:
    public float getViewY(int bodyIdx) {
        if(Build.VERSION.SDK_INT < 9) {
            return mViewsBody.getChildAt(bodyIdx).getTop();
        }
        return mViewsBody.getChildAt(bodyIdx).getY();
    }

    // The help info:
    public String getHelp() {
        return helpText;
    }
}
