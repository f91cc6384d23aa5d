package quaviVel.app.exoplanetsEVO2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import android.icu.text.DecimalFormat;

/**
 * This class contains a View for drawing the system as well as buttons to control the activity
 */
public class FragmentSystemGL extends Fragment {
    // Our GL view:
    private ViewSystemGL mViewSystemGL;
    // Pause and play button:
    private ImageButton mPlayPauseButton;
    // Remove button, shown if a body is selected:
    private ImageButton mRemoveButton;
    // The view with the speed of the simulation:
    private TextView mTextSpeed;
    // Our parent Activity:
    private ActivityNBody mActivity;
    // Cartoon or translucent bodies?  We start with translucent:
    private String mBodyRenderType = "translucent";

    // For speed; rendered with one or two significant figures:
    private static final DecimalFormat ONE_TO_TWO_SIG_FIG = new DecimalFormat("@#");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(getClass().getName(), "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mActivity and every view below are assigned before setButtonsPlaying runs at the end,
        // which needs them all.
        Log.d(getClass().getName(), "onCreateView");
        // Find our parent:
        mActivity = (ActivityNBody)getActivity();
        // Inflate the layout for this fragment:
        View view = inflater.inflate(R.layout.fragment_system_gl, container, false);

        // Find our SystemView:
        mViewSystemGL = (ViewSystemGL) view.findViewById(R.id.viewSystemGL);

        // Assign speed up button:
        ImageButton speed_up_button = (ImageButton) view.findViewById(R.id.button_gl_speed_up);
        speed_up_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewClicked) {
                systemSpeedUp();
            }
        });

        // speed down:
        ImageButton speed_down_button = (ImageButton) view.findViewById(R.id.button_gl_speed_down);
        speed_down_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewClicked) {
                systemSpeedDown();
            }
        });

        // play pause:
        mPlayPauseButton = (ImageButton) view.findViewById(R.id.button_gl_play_pause);
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewClicked) {
                systemPlayPause(mPlayPauseButton);
            }
        });

        // remove body:
        mRemoveButton = (ImageButton) view.findViewById(R.id.button_gl_remove);
        mRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewClicked) {
                removeSelectedBody(mRemoveButton);
            }
        });

        // toggle body render type:
        final ImageButton toggleButton = (ImageButton) view.findViewById(R.id.button_gl_toggle_body_render_type);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewClicked) {
                toggleGLBodyRenderType(toggleButton);
            }
        });

        // text to show speed
        mTextSpeed = (TextView) view.findViewById(R.id.text_gl_speed);

        // Set buttons as they should be at the start:
        setButtonsPlaying();

        return view;
    }

    // Toggle from cartoon to translucent or vice-versa:
    public void toggleGLBodyRenderType(View view) {
        Log.d(getClass().getName(), "toggleGLBodyRenderType");
        // Only change if slowTransit is false in ViewSystemGL:
        if(!mViewSystemGL.checkSlowTransit()) {
            // mBodyRenderType mirrors the GL view's mode and is only changed together with it in
            // the two setters below.
            if ("cartoon".equals(mBodyRenderType)) {
                setBodiesRenderTranslucent();
            } else {
                setBodiesRenderCartoon();
            }
        }
    }

    // Render the bodies translucent:
    public void setBodiesRenderTranslucent() {
        mViewSystemGL.setBodiesRenderTranslucent();
        mBodyRenderType = "translucent";
    }

    // Render the bodies like cartoon stars:
    public void setBodiesRenderCartoon() {
        mViewSystemGL.setBodiesRenderCartoon();
        mBodyRenderType = "cartoon";
    }


    // Speed up the simulation:
    public void systemSpeedUp() {
        Log.d(getClass().getName(), "systemSpeedUp");
        // Speed-up is refused once the speed reaches 15, so repeated taps stop at that cap.
        if(mActivity.getSpeed() < 15.0f) {
            mActivity.speedUp();
            updateTextSpeed();
        }
    }

    // Speed down the simulation:
    public void systemSpeedDown() {
        Log.d(getClass().getName(), "systemSpeedDown");
        // Slow-down is refused at or below 0.01, so repeated taps cannot drive the speed to zero;
        // only pausing does that.
        if(mActivity.getSpeed() > 0.01) {
            mActivity.speedDown();
            updateTextSpeed();
        }
    }

    // Update the TextView:
    private void updateTextSpeed() {
        Log.d(getClass().getName(), "updateTextSpeed");
        float speed = mActivity.getSpeed();
        // Speeds below 1e-06 count as paused and show as ×0 instead of a formatted tiny number.
        if(speed<1e-06) {
            mTextSpeed.setText("\u00D7" + "0");
        } else {
            // The pattern "@#" allows one or two significant digits, e.g. 2.34 shows as ×2.3 and
            // 12.0 as ×12.
            mTextSpeed.setText("\u00D7" + ONE_TO_TWO_SIG_FIG.format(speed));
        }
    }

    // Pause or unpause the system:
    private void systemPlayPause(ImageButton imageButton) {
        Log.d(getClass().getName(), "systemPlayPause");
        // Uses the same 1e-06 threshold as updateTextSpeed, so the icon and the speed text agree
        // on paused versus running.
        if(mActivity.getSpeed() > 1e-06) {
            // pause:
            mActivity.pauseSystem();
            setButtonsPaused();
        } else {
            // play:
            mActivity.unpauseSystem();
            setButtonsPlaying();
        }
    }

    // Set the Play/Pause button to show play as well as the speed:
    public void setButtonsPaused() {
        mPlayPauseButton.setImageResource(R.drawable.play);
        updateTextSpeed();
    }

    // Set the Play/Pause button to show pause as well as the speed
    public void setButtonsPlaying() {
        mPlayPauseButton.setImageResource(R.drawable.pause);
        // Playing always hides the remove button; setButtonsPaused leaves its visibility
        // unchanged.
        hideRemoveButton();
        updateTextSpeed();
    }

    public void removeSelectedBody(ImageButton imageButton) {
        Log.d(getClass().getName(), "removeBody");
        // The button is hidden before the activity removes the body.
        hideRemoveButton();
        mActivity.removeSelectedBody();
    }

    public void showRemoveButton() {
        mRemoveButton.setVisibility(View.VISIBLE);
    }

    public void hideRemoveButton() {
        // INVISIBLE keeps the button's layout space, so the other buttons do not shift when it
        // hides.
        mRemoveButton.setVisibility(View.INVISIBLE);
    }

    // Set the view type of the GL view:
    public void setViewType(String viewType) {
        mViewSystemGL.setViewType(viewType);
    }

    // Converting the screen coordinate into a point in the orbit plane:
    public float[] pointInOrbitPlane(int xPos, int yPos) {
        return mViewSystemGL.pointInOrbitPlane(xPos, yPos);
    }

    // Pass a placed star on to the GL view:
    public void starPlaced(Body body) {
        mViewSystemGL.starPlaced(body);
    }
}
