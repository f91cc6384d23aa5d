package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws each frame in this order: starfield, 1 AU circle, selected body's orbit, bodies, then the
 * selected body enlarged. The Context passed in must implement tiltListener, or the cast in the
 * constructor fails.
 */
public class OrbitRenderer implements GLSurfaceView.Renderer
{
	private List<Body> mBodies;
	private StarSphere mStar;
	private PlanetSphere mPlanet;
	private CelestialSphere mStarField;
	private Ellipse mOrbit, mAUmarker;
	private int mStarFieldTexDataHandle, mStarFieldTexDataHandleBirdsEye;
	/**
	 * One texture handle per body, at the same index as that body in mBodies.
	 */
	private List<Integer> mBodyTextures;
	/**
	 * The drawable each texture in mBodyTextures was made from, at the same index.
	 */
	private List<Integer> mTextureDrawables;

	private float[] mViewVector, mRightVector, mUpVector, mEyePosition, mLookPosition;
	private float mViewAspect, mFOVAngleY, mViewWidthInAU = 0.5f;

	// Distance of the eye from the centre of the system
	private static final float SYSTEM_DISTANCE_AU = 100.0f;
	// Make the starfield bigger than the system so it looks further away
	private static final float STARFIELD_RADIUS_AU = 1.5f * SYSTEM_DISTANCE_AU;
	// The view's vertical field of view is divided by this factor before
	// being added to the starfield's field of view, so zooming changes the
	// starfield only a little.
	private static final float STARFIELD_FOV_COMPRESS_FACTOR = 150.0f;
	// Base vertical field of view of the starfield projection matrix.
	private static final float STARFIELD_MIN_FOVY = 0.12f;
	// Number of tiles of the CelestialSphere used for the starfield.
	private static final int STARFIELD_NUM_TILES = 16;
	// When rendering in 'Cartoon' mode ignore astronomical scaling rules
	// and view bodies are closer together. This does not apply to the star
	// which is made much bigger than reality (otherwise it would look tiny).
	private static final float CARTOON_STAR_SCALE_FACTOR = 10.0f;
	private static final float CARTOON_PLANET_SCALE_FACTOR = 200.0f;

	private boolean mRenderTranslucent, mRenderCartoon;
	public volatile boolean mSlowTransits = false;
	private int mOldNumBodies = 0;
	/**
	 * Positions queued for removal from mBodyTextures. The set drops duplicates and keeps them
	 * sorted. They are applied only in a frame where the body count has fallen below
	 * mOldNumBodies.
	 */
	private TreeSet<Integer> mTextureNumsToRemove = new TreeSet<>();
	private float[] mSelectedBodyVelocity = {0, 0, 0};
	/**
	 * Set to -1 by deselectAll, which matches no body. It starts at 0.
	 */
	private int mSelectedBodyNum;
	private boolean mSettingSelectedBodyVelocity;

	private final float[]
			mViewMatrix = new float[16],
			mProjMatrix = new float[16],
			mStarFieldProjMatrix = new float[16];

	private final Context mActivityContext;
	private final tiltListener mTiltListener;

	public interface tiltListener {
		void onTilt(float[] viewVector);
	}

	public OrbitRenderer(Context activityContext)
	{
		mBodies = new ArrayList<>();
		mViewWidthInAU = 0.5f;
		mActivityContext = activityContext;
		mTiltListener = (tiltListener) activityContext;
		// This already runs updateViewMatrices, and so onTilt, before any surface exists.
		// onSurfaceChanged recomputes the matrices once the aspect ratio is known.
		resetEyePosition("birds-eye");
	}

	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config)
	{
		GLES20.glClearColor(0f, 0f, 0f, 1f);	// Black background

		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		// Required for glPolygonOffset
		GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
		GLES20.glPolygonOffset(0f, 0f);

		mStar = new StarSphere();
		mPlanet = new PlanetSphere();
		mStarField = new CelestialSphere(STARFIELD_NUM_TILES);
		mOrbit = new Ellipse();
		mAUmarker = new Ellipse();
		mAUmarker.setCircularPath(1.0f);	// Draw a circle 1AU in radius
		mAUmarker.setColour(1f, 1f, 1f, 1f);	// White
		// Textures are created here on the GL thread, not in the constructor.
		mStarFieldTexDataHandle = Textures.loadTexture(mActivityContext, R.drawable.stars);
		mStarFieldTexDataHandleBirdsEye = Textures.loadTexture(mActivityContext, R.drawable.stars_birds_eye);
		mBodyTextures = new ArrayList<>();
		mTextureDrawables = new ArrayList<>();
		// The lists are empty again, so the next frame makes a texture for every body.
		mOldNumBodies = 0;
		// Start in translucent mode
		mRenderTranslucent = true;
		mRenderCartoon = false;
	}

	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height)
	{
		mViewAspect = (float) width / height;
		updateViewMatrices();
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame (GL10 glUnused)
	{
		GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

		// GL_POLYGON_OFFSET_FILL is enabled in onSurfaceCreated. Each body gets
		// its own offset below so bodies are layered in list order.

		GLES20.glPolygonOffset(0f,0f);

		// The renderer itself is the lock: setBodies replaces mBodies, and removeTextureNum adds to
		// the removal set while a frame may be reading it.
		synchronized(this) {
			int numBodies = mBodies.size();
			// Textures are appended for indices mOldNumBodies to numBodies-1, so new bodies must
			// sit at the end of the list. For example, going from 3 to 5 bodies loads textures for
			// bodies 3 and 4.
			if (numBodies > mOldNumBodies) {
				for (int bodyNum = mOldNumBodies; bodyNum < numBodies; bodyNum++) {
					mBodyTextures.add(Textures.loadTexture(mActivityContext,
							mBodies.get(bodyNum).getTextureID()));
					mTextureDrawables.add(mBodies.get(bodyNum).getTextureID());
				}
				mOldNumBodies = numBodies;
			} else if (numBodies < mOldNumBodies  && !mTextureNumsToRemove.isEmpty()) {
				// Descending iterator so the last element is removed first to preserve
				// the indices for the rest of the mBodyTextures list
				Iterator<Integer> iter = mTextureNumsToRemove.descendingIterator();
				while (iter.hasNext()) {
					int texNumToRemove = iter.next();
					// An int argument selects List.remove(int), which removes by position. With
					// {1, 3} queued, 3 goes first, so position 1 still holds the right texture.
					GLES20.glDeleteTextures(1, new int[]{mBodyTextures.get(texNumToRemove)}, 0);
					mBodyTextures.remove(texNumToRemove);
					mTextureDrawables.remove(texNumToRemove);
				}
				mTextureNumsToRemove.clear();
				mOldNumBodies = numBodies;
			}
			// A load replaces every body without telling the renderer, so a texture made from
			// another drawable than its body's is made anew.
			for (int bodyNum = 0; bodyNum < numBodies; bodyNum++) {
				int textureID = mBodies.get(bodyNum).getTextureID();
				if (mTextureDrawables.get(bodyNum) != textureID) {
					GLES20.glDeleteTextures(1, new int[]{mBodyTextures.get(bodyNum)}, 0);
					mBodyTextures.set(bodyNum, Textures.loadTexture(mActivityContext, textureID));
					mTextureDrawables.set(bodyNum, textureID);
				}
			}

			// Choose the birds-eye view of the StarField if looking nearly straight down
			int starFieldTexture = mStarFieldTexDataHandle;
			// A dot product above 0.9 means the view is within about 26 degrees of straight down
			// (-Z).
			if (VecUtils.dot(mViewVector,new float[]{0.0f,0.0f,-1.0f}) > 0.9)
				starFieldTexture = mStarFieldTexDataHandleBirdsEye;

			// Draw STARFIELD first. Use a different projection matrix so that
			// the stars are compressed towards the centre of the screen
			// (ie: more are visible to make the starfield brighter)
			mStarField.draw(new float[]{0f,0f,0f},STARFIELD_RADIUS_AU,
					90f,new float[]{0f,1f,0f},
					starFieldTexture, mViewMatrix, mStarFieldProjMatrix);

			mAUmarker.draw(mViewMatrix,mProjMatrix);

			// Draw selected body orbit behind the bodies, body numbers 1... only.
			for (int i=1; i<mBodies.size(); i++) {
				// The orbit is computed only when body 0 is a star, and relative to it. While a
				// velocity is being set, it is written into the selected body every frame so the
				// drawn orbit follows it.
				if (i == mSelectedBodyNum && "star".equals(mBodies.get(0).getType())) {
					if (mSettingSelectedBodyVelocity)
						mBodies.get(i).setVelocity(mSelectedBodyVelocity);
					mOrbit.calculateFromPlanet(mBodies.get(i), mBodies.get(0));
					mOrbit.draw(mViewMatrix, mProjMatrix);
				}
			}

			for (int bodyNum=0; bodyNum < mBodies.size(); bodyNum++) {
				// Positive offsets push depth away from the eye, so higher-indexed bodies sit
				// further back where spheres overlap.
				GLES20.glPolygonOffset(bodyNum,bodyNum);
				Body body = mBodies.get(bodyNum);
				float[] bodyPosition = body.getPosition();
				float bodyRadius = body.getRadius();
				int bodyTextureNum = mBodyTextures.get(bodyNum);
				StarSphere bodyRenderer;
				if ("star".equals(body.getType()))
					bodyRenderer = mStar;
				else
					bodyRenderer = mPlanet;
				bodyRenderer.color = body.getColour();

				if (mRenderCartoon) {
					float R = (float) Math.sqrt(bodyPosition[0] * bodyPosition[0] + bodyPosition[1] * bodyPosition[1]);
					// atan covers only -90 to 90 degrees, and adding pi for negative x gives the
					// full angle. At x = y = 0 theta is NaN, but only the planet branch uses it.
					float theta = (float) Math.atan(bodyPosition[1] / bodyPosition[0]);
					if (bodyPosition[0] < 0)
						theta += (float) Math.PI;
					float[] cartoonBodyPosition = {0, 0, 0};
					// Body 0 is taken as the star whatever its type.
					float starCartoonRadius = CARTOON_STAR_SCALE_FACTOR * mBodies.get(0).getRadius();
					float cartoonRadius;
					if ("planet".equals(body.getType())) {
						// The view-width term sets a minimum size that grows when zooming out. At
						// 0.5 AU wide it is sqrt(0.25/9000), about 0.0053 AU.
						cartoonRadius = (float) Math.sqrt(bodyRadius * bodyRadius * CARTOON_PLANET_SCALE_FACTOR * CARTOON_PLANET_SCALE_FACTOR +
								mViewWidthInAU * mViewWidthInAU / 9000.0f);
						// Limit the radius of cartoon planets to 80% of the cartoon star radius
						if (cartoonRadius > 0.8f * starCartoonRadius)
							cartoonRadius = 0.8f * starCartoonRadius;
						float minPlanetPatrolDistance = starCartoonRadius + 1.5f * cartoonRadius;
						// Adding the real distance in quadrature keeps planets clear of the
						// enlarged star and keeps their order. With a 0.1 AU minimum and R = 0.05
						// AU, the planet is drawn at about 0.112 AU.
						float planetPatrolDistance = (float) Math.sqrt(minPlanetPatrolDistance * minPlanetPatrolDistance + R * R);
						cartoonBodyPosition[0] = (float) Math.cos(theta) * planetPatrolDistance;
						cartoonBodyPosition[1] = (float) Math.sin(theta) * planetPatrolDistance;
					} else
						cartoonRadius = (float) Math.sqrt(bodyRadius * bodyRadius * CARTOON_STAR_SCALE_FACTOR * CARTOON_STAR_SCALE_FACTOR +
								mViewWidthInAU * mViewWidthInAU / 9000.0f);
					cartoonBodyPosition[2] = bodyPosition[2];
					bodyRenderer.draw(cartoonBodyPosition, cartoonRadius, 0f, new float[]{0f, 0f, 1f}, bodyTextureNum, mViewMatrix, mProjMatrix);
				} else {
					bodyRenderer.draw(bodyPosition, bodyRadius, 0f, new float[]{0f, 0f, 1f}, bodyTextureNum, mViewMatrix, mProjMatrix);
					// Also draw a larger translucent sphere so that small bodies stay
					// visible on screen when the view is zoomed out.
					if (mRenderTranslucent) {
						// Radius is a log function of bodyRadius, scaled with the view width
						// and capped at 0.4 AU
						float bigR = (float) Math.min(mViewWidthInAU / 4.0f * (float) (0.1 * Math.log10(bodyRadius) + 0.55), 0.4);
						if (bigR > bodyRadius) {
							bodyRenderer.color[3] = 0.55f;
							bodyRenderer.draw(bodyPosition, bigR, 0f, new float[]{0f, 0f, 1f}, bodyTextureNum, mViewMatrix, mProjMatrix);
						}
					}
				}
			}

			// Now show the selected body as an opaque sphere that is 1.5 times
			// the size of the enlarged radius used above.
			for (int bodyNum=0; bodyNum < mBodies.size(); bodyNum++) {
				if (bodyNum == mSelectedBodyNum) {
					StarSphere bodyRenderer = mPlanet;
					float radius;
					int bodyTextureNum = mBodyTextures.get(bodyNum);
					Body body = mBodies.get(bodyNum);
					// This is the halo formula without the 0.4 AU cap. It is always drawn with the
					// planet renderer and full alpha.
					radius = mViewWidthInAU / 4.0f * (float) (0.1 * Math.log10(body.getRadius()) + 0.55);
					bodyRenderer.color = body.getColour();
					bodyRenderer.color[3] = 1.0f;
					bodyRenderer.draw(body.getPosition(), 1.5f * radius, 0f, new float[]{0f, 0f, 1f}, bodyTextureNum, mViewMatrix, mProjMatrix);
				}
			}
		}
	}

	// Find out which body the screen is pointing at
	public int bodyPointingAt(float xfrac, float yfrac)
	{
		Log.d(this.getClass().getName(),"bodyPointingAt " + xfrac + " " + yfrac);
		int bodyPointingAt = -1;
		// xfrac and yfrac are screen fractions with 0.5 at the centre. An xfrac of 1 turns the
		// view by half of mFOVAngleY * mViewAspect.
		float[] pointingUV = pointingVector(xfrac,yfrac);
		// Searching from the last body down means higher-numbered bodies win when several are in
		// range. The method returns -1 if none is.
		for (int bodyNum = mBodies.size()-1; bodyNum > -1; bodyNum--) {
			// Rounding can put the dot product of two equal unit vectors just above 1, where acos
			// is NaN and a tap right on the body would miss it.
			double angularSeparation = Math.acos(Math.min(1f, VecUtils.dot(
					VecUtils.unitVector(VecUtils.subtract(mBodies.get(bodyNum).getPosition(), mEyePosition)),
					pointingUV)));
			// Accept a click within 10% of the vertical field of view as hitting the body.
			if(angularSeparation < mFOVAngleY / 10f) {
				bodyPointingAt = bodyNum;
				break;
			}
		}
		return bodyPointingAt;
	}

	// Generate unit vector that the screen is pointing at
	public float[] pointingVector(float xfrac, float yfrac)
	{
		// Rotate around up vector first
		float[] pointingUV = VecUtils.rotate3D(mViewVector, mUpVector, (xfrac - 0.5f) * -1f * mFOVAngleY * mViewAspect);

		// Then rotate around right vector
		return VecUtils.rotate3D(pointingUV, mRightVector, (yfrac - 0.5f) * -1f * mFOVAngleY);
	}


	// Intersection of screen pointing vector with the Z=0 plane. Return as
	// 3D array with position X and Y only relevant (Z=0 always)
	public float[] pointInOrbitPlane(float xfrac, float yfrac)
	{
		float[] pointingUV = pointingVector(xfrac,yfrac);
		// t is the distance along the ray from the eye to Z = 0. If pointingUV[2] is 0, t is
		// infinite. A negative t gives a point behind the eye.
		float t = -1f * mEyePosition[2] / pointingUV[2];
		return VecUtils.add(mEyePosition, VecUtils.multiply(pointingUV, t));
	}

	public void selectBody(int bodyNum) {
		Log.d(this.getClass().getName(),"selectBody " + bodyNum);
		mSelectedBodyNum = bodyNum;
	}

	/**
	 * The modes are exclusive: cartoon, translucent, or realistic (neither flag set).
	 */
	public void setRenderCartoon() {
		mRenderTranslucent = false;
		mRenderCartoon = true;
	}

	private void unsetRenderCartoon() {
		if (mRenderCartoon)
			mRenderCartoon = false;
	}

	public void setRenderTranslucent() {
		mRenderTranslucent = true;
		unsetRenderCartoon();
	}

	public void setRenderRealistic() {
		mRenderTranslucent = false;
		unsetRenderCartoon();
	}

	public void resetEyePosition(String viewType)
	{
		// Any other viewType gives an edge-on view from -Y with Z up.
		if ("birds-eye".equals(viewType)) {
			mLookPosition = new float[]{0.0f, 0.0f, 0.0f};
			mEyePosition = new float[]{0.0f, 0.0f, 1.f * SYSTEM_DISTANCE_AU};
			mUpVector = new float[]{0.0f, 1.0f, 0.0f};
		}else{
			mLookPosition = new float[]{0.0f, 0.0f, 0.0f};
			mEyePosition = new float[]{0.0f, -1.f * SYSTEM_DISTANCE_AU, 0.0f};
			mUpVector = new float[]{0.0f, 0.0f, 1.0f};
		}
		updateViewMatrices();
	}

	// Utility function to calculate the theta of the eye. The reference plane is the X-Y plane,
	// with +ve Z towards North. Eg, a view looking straight up is theta=90,
	// a view along the plane is theta=0 and looking straight down is theta=-90
	public float getTheta() {
		// The result is in radians, so looking straight down gives -pi/2.
		return (float) (Math.PI / 2) - (float) Math.acos(VecUtils.dot(mViewVector, new float[]{0.0f, 0.0f, 1.0f}));
	}

	public void changeTheta(float thetaChange) {
		// Rotate the eye position around the right vector
		mEyePosition = VecUtils.rotate3D(mEyePosition, mRightVector, thetaChange);
		updateViewMatrices();
	}

	public float getViewWidthInAU()
	{
		return mViewWidthInAU;
	}

	public void setViewWidthInAU(float viewWidthInAU)
	{
		mViewWidthInAU = viewWidthInAU;
		updateViewMatrices();
	}

	public void updateViewMatrices()
	{
	// Calculate field of view
		float viewDistanceAU = VecUtils.magnitude(VecUtils.subtract(mLookPosition, mEyePosition));
		// Small-angle estimate: the visible height, width/aspect, divided by distance. For
		// example, 0.5 AU, aspect 1.5 and 100 AU give about 0.0033 rad.
		mFOVAngleY = mViewWidthInAU / mViewAspect / viewDistanceAU;

	// Calculate basis vectors for the view
		mViewVector = VecUtils.unitVector(VecUtils.subtract(mLookPosition,mEyePosition));
	// Notify activity about the tilt of the view
		mTiltListener.onTilt(mViewVector);
	// Calculate rightVector, ie: the cross product of viewVector and upVector plus
	// re-calculate the upVector to ensure it is at 90 degrees to both
		mRightVector = VecUtils.unitVector(VecUtils.cross3D(mViewVector, mUpVector));
		// Right must be computed before up. Right and view are unit and perpendicular, so this up
		// vector is already unit length.
		mUpVector = VecUtils.cross3D(mRightVector, mViewVector);

	// Create a new perspective projection matrix. The near and far clipping planes
	// are at 10 and 300
		makePM(mProjMatrix, mFOVAngleY, mViewAspect);
	// The starfield field of view follows mFOVAngleY only slightly, so stars
	// stay tighter together when zooming.
		float starFieldProjFOVAngleY = STARFIELD_MIN_FOVY + mFOVAngleY/STARFIELD_FOV_COMPRESS_FACTOR;
		// In the 0.0033 rad example this gives 0.12 + 0.0033/150, still about 0.12 rad.
		makePM(mStarFieldProjMatrix, starFieldProjFOVAngleY, mViewAspect);

	// Set the camera view matrix
		makeVM(mViewMatrix, mEyePosition, mLookPosition, mUpVector);
	}

	public void deselectAll()
	{
		Log.d(this.getClass().getName(),"deselectAll");
		mSelectedBodyNum = -1;
		mSettingSelectedBodyVelocity = false;
		mSelectedBodyVelocity = new float[]{0,0,0};
	}

	public void setSelectedBodyVelocity(float[] velocity) {
		mSettingSelectedBodyVelocity = true;
		// The array is kept and written into the selected body every frame until deselectAll.
		mSelectedBodyVelocity = velocity;
	}

	public Bundle getViewParameters() {
		Bundle viewParametersBundle = new Bundle();
		viewParametersBundle.putFloat("viewWidthInAU",mViewWidthInAU);
		viewParametersBundle.putFloatArray("eyePosition",mEyePosition);
		viewParametersBundle.putFloatArray("lookPosition",mLookPosition);
		viewParametersBundle.putFloatArray("upVector",mUpVector);
		return viewParametersBundle;
	}

	public void setViewParameters(Bundle viewParametersBundle) {
		mViewWidthInAU = viewParametersBundle.getFloat("viewWidthInAU");
		mEyePosition = viewParametersBundle.getFloatArray("eyePosition");
		mLookPosition = viewParametersBundle.getFloatArray("lookPosition");
		mUpVector = viewParametersBundle.getFloatArray("upVector");
		updateViewMatrices();
	}

	// Make an OpenGLES 2.0 compatible projection matrix
	public static void makePM(float[] projMatrix, float viewHeightAngleY, float viewAspect)
	{
		// top = near * tan(fovy/2), so the frustum spans exactly viewHeightAngleY vertically.
		float top = 10f * (float)Math.tan(viewHeightAngleY/2f);
		float left = -1f * viewAspect * top;
		float right = -1f * left;
		float bottom = -1f * top;
		float near = 10f;
		// With the eye 100 AU from the centre, the starfield's far side (250 AU) stays inside the
		// far plane. Its near side (50 AU) stays beyond the near plane.
		float far = 3f * SYSTEM_DISTANCE_AU;
		Matrix.frustumM(projMatrix, 0, left, right, bottom, top, near, far);
	}

	// Make an OpenGLES 2.0 compatible view matrix (camera)
	public static void makeVM(float[] viewMatrix, float[] eyePosition, float[] lookPosition,
							  float[] upVector)
	{
		Matrix.setLookAtM(viewMatrix, 0,
				eyePosition[0], eyePosition[1], eyePosition[2],
				lookPosition[0], lookPosition[1], lookPosition[2],
				upVector[0], upVector[1], upVector[2]);
	}

	/**
	 * The result is projection * view * model, so vertices get the model transform first.
	 */
	public static void updateMVP(float[] modelMatrix, float[] viewMatrix, float[] projectionMatrix, float[] MVPMatrix)
	{
		// The multiplication order is important. multiplyMM's result must not share an array with
		// its inputs, so view * model is kept apart.
		float[] viewModelMatrix = new float[16];
		Matrix.multiplyMM(viewModelMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		Matrix.multiplyMM(MVPMatrix, 0, projectionMatrix, 0, viewModelMatrix, 0);
	}

	// When a body is removed from the system its texture has to be dropped from
	// mBodyTextures at the given position. The numbers are kept sorted so that
	// onDrawFrame can remove them in decreasing order without affecting the
	// position of the other elements.
	public void removeTextureNum(int textureNumToRemove) {
		synchronized(this) {
			mTextureNumsToRemove.add(textureNumToRemove);
		}
	}

	/**
	 * onDrawFrame makes anew the texture of any body whose drawable has changed, so a new list
	 * is drawn with its own textures.
	 */
	public void setBodies(List<Body> bodies) {
		synchronized(this) {
			mBodies = bodies;
		}
	}

}
