/*
 * Advances a set of gravitating bodies step by step with a predictor-corrector scheme that works
 * from acceleration, jerk, snap and crackle. Each update() computes these derivatives on the
 * actual bodies and picks a time step from them, slowed near transits when asked. It then predicts
 * positions and velocities into parallel copies, recomputes forces on those copies, corrects the
 * actual bodies, merges close pairs and drops bodies that drift out of range. The per-pair arrays
 * and scratch fields are shared between these steps, so the order inside update() matters. Systems
 * are loaded from and saved to XML strings kept through DatabaseConnector, and the owning Context
 * is told before each body is removed.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * N-body integrator with a predictor-corrector step. Body 0 is taken as the star everywhere.
 * mBodies, mPredictedBodies, mRecentlyTransited and mPreviousCrossZComponent are indexed per body
 * and must be added to and removed from together. The simulation thread updates and reads the
 * bodies while the screen adds, replaces and removes them, so those methods lock the system.
 */
public class PlanetarySystem {
	
	/**
	 * Scratch references reused by the loops of several methods; they carry no state from one call
	 * to the next.
	 */
	private Body mBodyi, mPredictedBodyi, mBodyj;
	/**
	 * Per-body totals rebuilt for every body i; mOldVelocity keeps the velocity from before
	 * correction so the position step can average old and new velocity.
	 */
	private float[] mTotalAcceleration;
	private float[] mTotalJerk;
	private float[] mTotalSnap;
	private float[] mTotalCrackle;
	private float[] mOldVelocity;
	/**
	 * Indexed [i][j], these hold the contribution of body j to body i, and every entry is
	 * reassigned each step.
	 */
	private float[][][] pairAcceleration, pairJerk, pairSnap, pairCrackle;
	private float[][][] relativePosition, relativeVelocity;
	/**
	 * rMag is the pair distance, vMag the relative speed, and alpha is (r·v)/r², which reappears
	 * in the jerk, snap and crackle formulas.
	 */
	private float[][]   rMag, vMag, alpha;
	private float[] accelerationDifference, jerkDifference;
	/**
	 * beta and gamma are per-pair scalars used only inside updateSnapAndCrackle; mTimeStep is the
	 * step chosen in updateTimeStep.
	 */
	private float beta, gamma, mTimeStep;
	private float mBodyTimeStep;
	/**
	 * With these units, masses are in solar masses, distances in AU and mTimeStep in years.
	 */
	private static final float G = 39.38f; //AU^3 M_solar^-1 yr^-2

	/**
	 * Both lists have the same length and order; the predicted list holds separate copies that are
	 * overwritten by each predictor step.
	 */
	private final List<Body> mBodies, mPredictedBodies;
	/**
	 * mNumBodies must equal the list sizes; mOldNumBodies records the count the pair arrays were
	 * last sized for, so update() reallocates them whenever the two differ.
	 */
	private int mNumBodies = 0;
	private int mOldNumBodies = 0;
	/**
	 * Only grows: each call keeps the larger of the stored value and the star's current y-speed.
	 */
	private float mStarMaxRV = 0.0f; //Fastest star reflex velocity
	private boolean mSlowTransits = false;
	/**
	 * Both flags are cleared and set again by every updateTimeStep and are reported in the update
	 * bundle.
	 */
	private boolean mOngoingTransit = false;
	private boolean mNearTransit = false;
	/**
	 * Per body: whether a crossing in front of the star was just seen, and last step's z component
	 * of the impact vector, whose sign change marks that crossing.
	 */
	private List<Boolean> mRecentlyTransited = new ArrayList<Boolean>(10);
	private List<Float> mPreviousCrossZComponent = new ArrayList<Float>(10);
	/**
	 * Taken from the Context by a cast, so a Context that does not implement the interface makes
	 * the constructor throw ClassCastException.
	 */
	private planetRemovedListener mPlanetRemovedListener;

	public interface planetRemovedListener {
		/**
		 * Called with the index a body has just before it is removed.
		 */
		public void onPlanetRemoved(int bodyIndex);
	}

	public PlanetarySystem(Context context) {
		Log.d(this.getClass().getName(), "constructor");
		mPlanetRemovedListener = (planetRemovedListener) context;
		mBodies = new ArrayList<Body>(10);
		mPredictedBodies = new ArrayList<Body>(10);
	}

	/**
	 * Stores two fresh copies, so later changes to the caller's object do not reach the
	 * simulation. The first body added becomes the star that orbital parameters are computed
	 * against. Eccentricity is read from the caller's object, and only bound orbits (below 1)
	 * trigger re-centring of both lists on their centre of mass.
	 */
	public synchronized void addBody(Body newBody) {
		Log.d(this.getClass().getName(), "addBody " +  newBody.getName());
		synchronized(mBodies) {
			mBodies.add(new Body (newBody));
			mPredictedBodies.add(new Body (newBody));
			mRecentlyTransited.add(false);
			mPreviousCrossZComponent.add(0.0f);
			mNumBodies++;
			newBody.computeOrbitalParameters(mBodies.get(0));
			//Stationary planets must be treated in laboratory frame
			if (newBody.getEccentricity() < 1) {
				updateToCentreOfMassFrame(mBodies);  
				updateToCentreOfMassFrame(mPredictedBodies);
			}
		}
	}
	
	/**
	 * Returns 2 for a transit, 1 for a near transit and 0 otherwise, returning at the first planet
	 * in index order that is in either band. "In front" means a smaller y than the star, so y
	 * serves as the line of sight. The impact vector is the cross product of the star-to-planet
	 * offset with the view vector.
	 */
	private int anyTransit(float[] viewVector) {
		if (mNumBodies >= 2) {
			Body star = mBodies.get(0);
			for (int i = 1; i < mNumBodies; i++) {
				Body planet = mBodies.get(i);
                boolean fromFront = planet.getPosition()[1] < star.getPosition()[1];
                float[] viewVectorToStar = VecUtils.subtract(planet.getPosition(), star.getPosition());
                float[] impactParameterVector = VecUtils.cross3D(viewVectorToStar, viewVector);
                //Ignore planets out of view of star
                if (Math.abs(impactParameterVector[0]) > star.getRadius()) {
                    // A planet outside the star's width in x clears its crossing flag and is
                    // skipped for this step.
                    mRecentlyTransited.set(i, false);
                    continue;
                }
                //Detect planet crossing in front of star
                if ((impactParameterVector[2] * mPreviousCrossZComponent.get(i)) < 0 && fromFront)
                    mRecentlyTransited.set(i, true);
                // Stored every step in view, so the next step can compare signs; a negative
                // product means the z component changed sign.
                mPreviousCrossZComponent.set(i, impactParameterVector[2]);
                //Is planet passing in front of star?
                if (VecUtils.magnitude(impactParameterVector) < 3.0f * star.getRadius() && fromFront) //Transit
                    return 2;
                else if (VecUtils.magnitude(impactParameterVector) < 0.2 && fromFront) //Close to transit
                     return mRecentlyTransited.get(i) ? 0 : 1;
                else
                    mRecentlyTransited.set(i, false);
			}
		}
		return 0;
	}

	/**
	 * Returns deep copies taken under the lock, so callers cannot alter the live bodies.
	 */
	public synchronized List<Body> getBodies() {
		List<Body> copyBodies = new ArrayList<Body>(10);
		synchronized (mBodies) {
			for (Body body : mBodies)
				copyBodies.add(new Body(body));
		}
		return copyBodies;
	}

	/**
	 * A negative index counts from the end, so -1 gives a copy of the last body.
	 */
	public Body getBody(int iBody) {
		if (iBody < 0) //Interpret negative iBody as number from top of list
			return new Body(mBodies.get(mNumBodies + iBody)); 
		else
			return new Body(mBodies.get(iBody)); 
	}

	
	/**
	 * Uses the y component, the same axis that anyTransit treats as the line of sight.
	 */
	public float getStarMaxRV() {
		if (mNumBodies > 0)
			mStarMaxRV = Math.max(mStarMaxRV , Math.abs(mBodies.get(0).getVelocity()[1]));
		return mStarMaxRV;
	}

	/**
	 * Clears all four lists and both counts. Resetting mOldNumBodies forces update() to resize the
	 * pair arrays for the new bodies. Parse errors are logged, and bodies read before the error
	 * stay loaded.
	 */
	public synchronized void loadSystem(String systemXML) {
		Log.d(this.getClass().getName(), "loadSystem");
		mBodies.clear();
		mPredictedBodies.clear();
		mRecentlyTransited.clear();
		mPreviousCrossZComponent.clear();
		mNumBodies = mOldNumBodies = 0;
		DatabaseConnector myDatabase = DatabaseConnector.getInstance();
		myDatabase.openDatabase();
		//Parse XML
		try { 
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput( new StringReader(systemXML));
			// Each start tag met at this level opens one body, whose children are read until the
			// first end tag.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				Body newBody = new Body();
				String bodyType = null;
				String bodyName = null;
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					while ((parser.next() != XmlPullParser.END_TAG)) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							String parsedTag = parser.getName();
							if ("type".equals(parsedTag)) {
								// Moves to the text, reads it, then nextTag() lands on this
								// child's end tag so the inner loop can step past it.
								parser.next(); bodyType = parser.getText();
								parser.nextTag();
							} else if ("name".equals(parsedTag)) {
								parser.next(); bodyName = parser.getText();
								parser.nextTag();
							} else if ("position".equals(parsedTag)) {
								parser.next(); String[] parsedLine = parser.getText().split(",");
								// Only the first two comma-separated values are used and z is set
								// to 0, although saveSystem writes three.
								newBody.setPosition(new float[] {Float.parseFloat(parsedLine[0]), 
										Float.parseFloat(parsedLine[1]), 0.0f});
								parser.nextTag();
							} else if ("velocity".equals(parsedTag)) {
								parser.next(); String[] parsedLine = parser.getText().split(",");
								newBody.setVelocity(new float[] {Float.parseFloat(parsedLine[0]), 
										Float.parseFloat(parsedLine[1]), 0.0f});
								parser.nextTag();
							}
						}
					}
					// The type and name stay null when their tags are absent.
					newBody.setFromDatabase(myDatabase, bodyType, bodyName);
					addBody(newBody);
				}
		    }
		} catch (XmlPullParserException e) {
			Log.d(this.getClass().getName(), "XmlPullParserException " + e);
		} catch (IOException e) {
			Log.d(this.getClass().getName(), "IOException " + e);
		}
		myDatabase.closeDatabase(); 
	}
	
	/**
	 * Removes the same index from all four per-body lists so they stay aligned, and later bodies
	 * move down by one. Both lists are then re-centred without the removed mass.
	 */
	public synchronized void removeBodyNum(int iBody) {
		Log.d(this.getClass().getName(), "removeBodyNum " + iBody);
		synchronized(mBodies) {
			mBodies.remove(iBody);
			mPredictedBodies.remove(iBody);
			mRecentlyTransited.remove(iBody);
			mPreviousCrossZComponent.remove(iBody);
		}
		mNumBodies--;
		updateToCentreOfMassFrame(mBodies);
		updateToCentreOfMassFrame(mPredictedBodies);
	}
	
	/**
	 * Walks from the top down so each removal only shifts indices already visited. A body more
	 * than 80 AU from the origin is removed, as is any planet within 0.03 AU of it. Because i > 0
	 * is required for the inner limit, the star is removed only by distance.
	 */
	private void removeStragglers() {
		for (int i = mNumBodies - 1; i > -1; i--) {
			float distance = VecUtils.magnitude(getBody(i).getPosition());
			if ((distance > 80.0f) || (distance < 0.03f && i > 0 )) {
				mPlanetRemovedListener.onPlanetRemoved(i);
				removeBodyNum(i);
			}
		}
	}
	
	/**
	 * Visits each unordered pair once, always in merger mode.
	 */
	private void checkCollisions() {
		for (int i = 0; i < mNumBodies; i++)
			for (int j = i + 1; j < mNumBodies; j++)
				collide3D(i, j, false);
	}
	
	/**
	 * The contact distance is a fixed 0.03 AU, not the bodies' radii. In elastic mode both bodies
	 * are moved into body2's frame, so body2 sits at the origin at rest and body1's position gives
	 * the collision normal.
	 */
	public void collide3D(int ibody1, int ibody2, boolean elastic) {
		//elastic == false implies perfect merger
		Body body1 = mBodies.get(ibody1);
		Body body2 = mBodies.get(ibody2);
		float[] separationVector = VecUtils.subtract(body1.getPosition(), body2.getPosition());
		float distance = VecUtils.magnitude(separationVector);
		float radiusSum = 0.03f;
		//For elastic collision transform to body2 frame
		if (distance < radiusSum && elastic) { //Elastic bounce 
			Log.d(this.getClass().getName(), "collide3D " + distance + " " + radiusSum);
			float[] framePosition = body2.getPosition();
			float[] frameVelocity = body2.getVelocity();
			//Temporarily translate to body2 frame while resolving the collision
			body1.changeFrame(framePosition, frameVelocity);
			body2.changeFrame(framePosition, frameVelocity);
			
			float[] collisionNormal = VecUtils.unitVector(body1.getPosition());
			float[] velocity1Initial = body1.getVelocity();
			// u is body1's speed along the normal toward body2. body2 leaves along that direction
			// with 2u·m1/(m1+m2), and body1 loses that momentum scaled by m2/m1. For equal masses
			// in a head-on hit, body2 gets body1's full velocity and body1 stops.
			float collisionNormalComponentVel1Initial = VecUtils.dot(velocity1Initial, VecUtils.multiply(collisionNormal, -1.0f));
			float massRatio = body1.getMass() / body2.getMass();
			float massRatioFactor = 1.0f / massRatio;
			float finalMagnitude = 2.0f * collisionNormalComponentVel1Initial * (massRatio / (1.0f + massRatio));
			float[] velocity2Final = VecUtils.multiply(collisionNormal, -finalMagnitude);
			float[] velocity1Final = VecUtils.subtract(velocity1Initial, VecUtils.multiply(velocity2Final, massRatioFactor));
			
			body1.setVelocity(velocity1Final);
			body2.setVelocity(velocity2Final);
			//Now transform back to standard frame
			framePosition = VecUtils.multiply(framePosition, -1.0f);
			frameVelocity = VecUtils.multiply(frameVelocity, -1.0f);
			// changeFrame is applied again with the negated frame vectors to move both bodies back
			// out of body2's frame.
			body1.changeFrame(framePosition, frameVelocity);
			body2.changeFrame(framePosition, frameVelocity);
			Log.d(this.getClass().getName(), "collide3D " + VecUtils.magnitude(frameVelocity) +
					" " + VecUtils.magnitude(body2.getVelocity()));
		} else if (distance < radiusSum) {//Perfect merger 
			//Find out which body has bigger mass
			Body bigBody, smallBody;
			// With equal masses the else branch runs, so ibody2 is treated as the bigger body.
			int iBigBody, iSmallBody;
			if (body1.getMass() > body2.getMass()) {
				iBigBody   = ibody1;
				iSmallBody = ibody2;
				bigBody    = body1;
				smallBody  = body2;
			} else {
				iBigBody   = ibody2;
				iSmallBody = ibody1;
				bigBody    = mBodies.get(iBigBody);
				smallBody  = mBodies.get(iSmallBody);
			} 
			// Conservation of Momentum
			float[] m1v1 = VecUtils.multiply(bigBody.getVelocity(), bigBody.getMass());
			float[] m2v2 = VecUtils.multiply(smallBody.getVelocity(), smallBody.getMass());
			//New velocity of more massive Body
			float[] newVel = VecUtils.add(m1v1,m2v2);
			// The summed momentum is divided by the big body's mass alone, and its mass is left as
			// it was. For example, m=1 at rest plus m=0.001 at speed 10 gives the big body a speed
			// of 0.01.
			newVel = VecUtils.multiply(newVel, 1.0f / bigBody.getMass());
			//Set new velocity of more massive body
			bigBody.setVelocity(newVel);
			// The listener is told first, while the index still refers to the small body, and
			// removeBodyNum then re-centres the system.
			mPlanetRemovedListener.onPlanetRemoved(iSmallBody);
			removeBodyNum(iSmallBody);
		}
	}

	
	/**
	 * Writes each body as a Body element with type, name, position and velocity as three
	 * comma-separated values. The XML is stored as a new user entry together with the name, the
	 * current time and a fixed distance of 1.0. After an IOException, whatever had been written so
	 * far is still stored.
	 */
	public void saveSystem(String systemName) {
		Log.d(this.getClass().getName(), "saveSystem");
		DatabaseConnector myDatabase = DatabaseConnector.getInstance();
		myDatabase.openDatabase(); 
		//Make XML description
		StringWriter systemSerialisedXML = new StringWriter();
		try { 
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(systemSerialisedXML);
			serializer.startDocument("UTF-8", true);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	        for (Body body : mBodies) {
				serializer.startTag("", "Body");
				serializer.startTag("", "type"); 
				serializer.text(body.getType()); 
				serializer.endTag("", "type");
				serializer.startTag("", "name"); 
				serializer.text(body.getName()); 
				serializer.endTag("", "name");
				serializer.startTag("", "position"); 
				float[] position = body.getPosition();
				serializer.text("" + position[0] + "," + position[1] 
						+ "," + position[2]); 
				serializer.endTag("", "position");
				serializer.startTag("", "velocity"); 
				float[] velocity = body.getVelocity();
				serializer.text("" + velocity[0] + "," + velocity[1] 
						+ "," + velocity[2]);  serializer.endTag("", "velocity");
				serializer.endTag("", "Body");
	        }
	        serializer.endDocument();
	        serializer.flush();     
		} catch (IOException e) {
			Log.d(this.getClass().getName(), "Can't write XML");
		}
		Bundle newLoadBundle = new Bundle(); 
		newLoadBundle.putString("name", systemName);
		newLoadBundle.putLong("date", System.currentTimeMillis());
		newLoadBundle.putFloat("distance", 1.0f);
		newLoadBundle.putString("bodies", systemSerialisedXML.toString());
		myDatabase.addUserEntry(newLoadBundle);
		myDatabase.closeDatabase(); 
	}

	/**
	 * Unlike loadSystem, mOldNumBodies is left alone, so the pair arrays are reused when the new
	 * count matches the old one. Each body is copied and re-centred as it is added.
	 */
	public synchronized void setBodies(List<Body> newList) {
		Log.d(this.getClass().getName(), "setBodies");
		mBodies.clear();
		mPredictedBodies.clear();
		mRecentlyTransited.clear();
		mPreviousCrossZComponent.clear();
		mNumBodies = 0;
		for (Body body : newList)
			addBody(body);
	}

	public void setSlowTransits(boolean slowTransits) {
		Log.d(this.getClass().getName(), "setSlowTransits " + slowTransits);
		// Takes effect at the next updateTimeStep.
		mSlowTransits = slowTransits;
	}

	/**
	 * Derivatives are computed on the actual bodies first. Snap and crackle reuse that pass's pair
	 * arrays, and the time step needs all four derivatives. The predictor uses that step, and only
	 * then are forces recomputed on the predicted copies, which overwrites the pair arrays.
	 */
	public synchronized Bundle update(float requestedSpeed, float[] viewVector) {
		//Initialise arrays to new size when planet is added/removed
		if (mNumBodies != mOldNumBodies) {
			// Only the counts are compared, so arrays are resized on any change in the number of
			// bodies.
			mOldNumBodies = mNumBodies;
			relativePosition = new float[mNumBodies][mNumBodies][2];
			rMag = new float[mNumBodies][mNumBodies];
			relativeVelocity = new float[mNumBodies][mNumBodies][2];
			vMag = new float[mNumBodies][mNumBodies];
			alpha = new float[mNumBodies][mNumBodies];
			pairAcceleration = new float[mNumBodies][mNumBodies][2];
			pairJerk = new float[mNumBodies][mNumBodies][2];
			pairSnap = new float[mNumBodies][mNumBodies][2];
			pairCrackle = new float[mNumBodies][mNumBodies][2];
		}
		//Update acceleration and jerk
		updateAccelerationAndJerk();  
		//Update snap and crackle
		updateSnapAndCrackle();  
		//Choose delta_t automatically at each step from the derivatives
		updateTimeStep(requestedSpeed, viewVector); 
		//Predict r, v for next step taking into account a,j but using delta_t for *this* step
		updatePredictedPositionAndVelocity(); 
		//a,j using predicted position and velocity
		updatePredictedAccelerationAndJerk();
		//Correct r, v using predicted a,j
		updatePositionAndVelocityFromPredicted(); 
		// Both checks can remove bodies, which changes mNumBodies and makes the next update resize
		// the arrays.
		checkCollisions();
		removeStragglers();
		Bundle updateBundle = new Bundle(); 
		updateBundle.putFloat("timeStep", mTimeStep);
		updateBundle.putBoolean("nearTransit", mNearTransit);
		updateBundle.putBoolean("ongoingTransit", mOngoingTransit);
		return updateBundle;
	}

	private void updateAccelerationAndJerk() {
		updateAccelerationAndJerk(mBodies);
	} 
	
	/**
	 * For each pair, r = rj - ri, v = vj - vi, a_ij = G·mj·r/|r|³ and jerk_ij = G·mj·v/|r|³ -
	 * 3·alpha·a_ij. For example, mj=1, r=(1,0,0) and v=(0,1,0) give alpha=0, a=(39.38,0,0) and
	 * jerk=(0,39.38,0). Coincident positions give float Infinity or NaN, not an exception.
	 */
	private void updateAccelerationAndJerk(List<Body> bodies) {
		for (int i = 0; i < mNumBodies; i++) {
			mBodyi = bodies.get(i);
	    	for (int j = 0; j < mNumBodies; j++) {
	    		if (i!=j) {
	    			mBodyj = bodies.get(j);
					// Compute all the dot products needed for jerk and snap
					
					//Compute relative position and velocity
	    			relativePosition[i][j] = VecUtils.subtract(mBodyj.getPosition(), mBodyi.getPosition());
	    			rMag[i][j] = VecUtils.magnitude(relativePosition[i][j]);
	    			relativeVelocity[i][j] = VecUtils.subtract(mBodyj.getVelocity(), mBodyi.getVelocity());
	    			vMag[i][j] = VecUtils.magnitude(relativeVelocity[i][j]);
	    			alpha[i][j] = 
	    					VecUtils.dot(relativePosition[i][j], relativeVelocity[i][j]) / (rMag[i][j] * rMag[i][j]);
	    			pairAcceleration[i][j] = VecUtils.multiply(relativePosition[i][j], 
	    					mBodyj.getMass() * G / (rMag[i][j] * rMag[i][j] * rMag[i][j])); 
					pairJerk[i][j] = 
							VecUtils.subtract(VecUtils.multiply(relativeVelocity[i][j], 
									mBodyj.getMass() * G / (rMag[i][j] * rMag[i][j] * rMag[i][j])), 
									VecUtils.multiply(pairAcceleration[i][j], 3.0f * alpha[i][j])); 
		    	} 
	    	}
			//Update to total acceleration for Body i
	    	mTotalAcceleration = new float[] {0, 0, 0};
	    	// The body's own entry i==j is skipped, and the pair terms are summed into its total
	    	// acceleration and jerk.
	    	mTotalJerk = new float[] {0, 0, 0};
	    	for (int j = 0; j < mNumBodies; j++) {  
	    		if (i!=j) {
						mTotalAcceleration = 
						VecUtils.add(mTotalAcceleration, pairAcceleration[i][j]);
						mTotalJerk = 
						VecUtils.add(mTotalJerk, pairJerk[i][j]);
	    		}
	    	} 
			mBodyi.setAcceleration(mTotalAcceleration);
			mBodyi.setJerk(mTotalJerk);
		}
	}

	private void updatePositionAndVelocityFromPredicted() {
		for (int i = 0; i < mNumBodies; i++) {
			mBodyi = mBodies.get(i);
			mPredictedBodyi = mPredictedBodies.get(i);
			// Corrector: v' = v + (a0+a1)·dt/2 + (j0-j1)·dt²/12, where index 1 denotes the
			// predicted values. Velocity is corrected first because the position step r' = r +
			// (v+v')·dt/2 + (a0-a1)·dt²/12 needs the corrected velocity.
			mOldVelocity = mBodyi.getVelocity();
			//Corrector - use just actual position and velocity together with predicted acceleration and jerk
			//delta_v
			mBodyi.setVelocity(
					VecUtils.add(mBodyi.getVelocity(), VecUtils.add(
							 //Average of actual and predicted acceleration
							 VecUtils.multiply(VecUtils.add(mBodyi.getAcceleration(), mPredictedBodyi.getAcceleration()), 
									   mTimeStep / 2.0f), 
							 //Jerk correction
							 VecUtils.multiply(VecUtils.subtract(mBodyi.getJerk(), mPredictedBodyi.getJerk()), 
									   mTimeStep * mTimeStep / 12.0f))));
			//delta_r
			mBodyi.setPosition(
					VecUtils.add(mBodyi.getPosition(), VecUtils.add(
							 //Average of old and corrected velocity
							 VecUtils.multiply(VecUtils.add(mOldVelocity, mBodyi.getVelocity()), 
									   mTimeStep / 2.0f), 
							 //Acceleration correction
							 VecUtils.multiply(VecUtils.subtract(mBodyi.getAcceleration(), mPredictedBodyi.getAcceleration()), 
									   mTimeStep * mTimeStep / 12.0f))));

		}
	}

	private void updatePredictedAccelerationAndJerk() {
		updateAccelerationAndJerk(mPredictedBodies);
	}

	/**
	 * Taylor predictor using this step's mTimeStep: r_p = r + v·dt + a·dt²/2 + j·dt³/6 and v_p = v
	 * + a·dt + j·dt²/2. For example, dt=0.01, v=(0,6,0), a=(-39,0,0) and j=0 move the predicted
	 * position by (-0.00195,0.06,0).
	 */
	public void updatePredictedPositionAndVelocity() {
		//Predictor - next positions and velocities
		for (int i = 0; i < mNumBodies; i++) {
			mBodyi = mBodies.get(i);
			mPredictedBodyi = mPredictedBodies.get(i);
			// using old positions and velocities updated via Taylor expansion
			mPredictedBodyi.setPosition(
					VecUtils.add(mBodyi.getPosition(), VecUtils.add(
							VecUtils.multiply(mBodyi.getVelocity(), mTimeStep),   
							VecUtils.add(VecUtils.multiply(mBodyi.getAcceleration(), mTimeStep * mTimeStep / 2.0f),  
									     VecUtils.multiply(mBodyi.getJerk()        , mTimeStep * mTimeStep * mTimeStep / 6.0f)))));
			mPredictedBodyi.setVelocity(
					VecUtils.add(mBodyi.getVelocity(), VecUtils.add(                        
								 VecUtils.multiply(mBodyi.getAcceleration(), mTimeStep),           
							     VecUtils.multiply(mBodyi.getJerk()        , mTimeStep * mTimeStep / 2.0f))));
		} 
	}

	/**
	 * Depends on relativePosition, rMag, vMag, alpha, pairAcceleration and pairJerk from the pass
	 * over mBodies in the same update, and on every body's total acceleration and jerk from that
	 * pass.
	 */
	private void updateSnapAndCrackle() {  
		for (int i = 0; i < mNumBodies; i++) {
			mBodyi = mBodies.get(i);
	    	for (int j = 0; j < mNumBodies; j++) {  
		    	if (i != j) {
		    		mBodyj = mBodies.get(j);
			    	// get relative acceleration and jerk
			    	accelerationDifference = VecUtils.subtract(mBodyj.getAcceleration(), mBodyi.getAcceleration()); 
			    	// beta = (v² + r·Δa)/r² + alpha² and gamma = (3·v·Δa + r·Δj)/r² +
			    	// alpha·(3·beta - 4·alpha²). Then snap_ij = G·mj·Δa/r³ - 6·alpha·jerk_ij -
			    	// 3·beta·a_ij and crackle_ij = G·mj·Δj/r³ - 9·alpha·snap_ij - 9·beta·jerk_ij -
			    	// 3·gamma·a_ij.
			    	jerkDifference = VecUtils.subtract(mBodyj.getJerk(), mBodyi.getJerk()); 
			    	//Compute beta
			    	beta = (vMag[i][j] * vMag[i][j] + VecUtils.dot(relativePosition[i][j], accelerationDifference)) 
                			/ (rMag[i][j] * rMag[i][j])
                  			+ alpha[i][j]        * alpha[i][j];   
			    	//Compute gamma
			    	gamma = (3.0f * VecUtils.dot(relativeVelocity[i][j], accelerationDifference) + VecUtils.dot(relativePosition[i][j], jerkDifference)) 
                			/ (rMag[i][j] * rMag[i][j])
                			+ alpha[i][j] * (3.0f * beta - 4.0f * alpha[i][j] * alpha[i][j]); 			    	
			    	//snap
			    	pairSnap[i][j] = VecUtils.subtract(VecUtils.multiply(accelerationDifference, 
                                                            mBodyj.getMass() * G / (rMag[i][j] * rMag[i][j] * rMag[i][j])),
			                                   VecUtils.add(VecUtils.multiply(pairJerk[i][j], 6.0f * alpha[i][j]),
			                                                VecUtils.multiply(pairAcceleration[i][j], 3.0f * beta)));
			    	//crackle
			    	pairCrackle[i][j] = VecUtils.subtract(VecUtils.multiply(jerkDifference, 
                                                            mBodyj.getMass() * G / (rMag[i][j] * rMag[i][j] * rMag[i][j])),
			                                      VecUtils.add(VecUtils.multiply(pairSnap[i][j], 9.0f * alpha[i][j]),
			                                      VecUtils.add(VecUtils.multiply(pairJerk[i][j], 9.0f * beta),
																	 VecUtils.multiply(pairAcceleration[i][j], 3.0f * gamma))));
		    	}
		    } 
			// The pair terms are summed over j ≠ i into the body's total snap and crackle.
			mTotalSnap = new float[] {0, 0, 0};
	    	mTotalCrackle = new float[] {0, 0, 0};
	    	for (int j = 0; j < mNumBodies; j++) { 
				if (i!=j) {
		    		mTotalSnap = VecUtils.add(mTotalSnap, pairSnap[i][j]);
					mTotalCrackle = VecUtils.add(mTotalCrackle, pairCrackle[i][j]);
				}
			}
			mBodyi.setSnap(mTotalSnap);
			mBodyi.setCrackle(mTotalCrackle);
	    }
	} 

	/**
	 * The step starts at 10000, and each body proposes sqrt(0.25·(|a|/|j| + |j|/|s|)/(|c|/|s| +
	 * |s|/|j|)). Multiplying through by |j||s| turns this into sqrt(0.25·(|a||s| + |j|²)/(|j||c| +
	 * |s|²)).
	 */
	private void updateTimeStep(float requestedSpeed, float[] viewVector) {
		//Choose delta_t automatically at each step from acceleration, jerk, snap and crackle
		mTimeStep = 10000.0f;
		for (Body body : mBodies) {
			mBodyTimeStep =    (float)Math.sqrt(0.25f * (VecUtils.magnitude(body.getAcceleration()) / VecUtils.magnitude(body.getJerk()) 
					                                   + VecUtils.magnitude(body.getJerk())         / VecUtils.magnitude(body.getSnap())) 
					                            / (    VecUtils.magnitude(body.getCrackle())      / VecUtils.magnitude(body.getSnap()) 
					                               +   VecUtils.magnitude(body.getSnap())         / VecUtils.magnitude(body.getJerk())));
			// A NaN proposal fails this test, so with a single body (all derivatives zero) the
			// step stays at 10000 until a cap below applies.
			if (mBodyTimeStep < mTimeStep)  
				mTimeStep = mBodyTimeStep;
		}
		mOngoingTransit = false;
		mNearTransit = false;
		if (mSlowTransits) { //Slow time during transits

			switch (anyTransit(viewVector)) {
			case 2: //Transit
				mOngoingTransit = true;
				// Here the step is scaled rather than capped: 0.003 at speed 1 becomes 1.5e-6.
				mTimeStep *= 0.0005f * requestedSpeed; 
				break;
			case 1: //Near Transit
				mNearTransit = true;
				mTimeStep = Math.min(0.0005f, mTimeStep);
				break;
			default: //No transit
				mTimeStep = Math.min(0.02f, mTimeStep);
				break;
			}
		} else { //Constant time step
			// Without transit slowing the step is capped at 0.01 and only ever scaled down. For
			// example, 0.05 at speed 0.5 becomes 0.005, while speeds of 1 or more leave it at
			// 0.01.
			mTimeStep = Math.min(0.01f, mTimeStep);
			if (requestedSpeed < 1)
				mTimeStep *= requestedSpeed;
		}
	}
	
	/**
	 * Subtracts the mass-weighted mean velocity and position from each body, so the list's total
	 * momentum and centre of mass become zero. An empty list is left unchanged.
	 */
	private void updateToCentreOfMassFrame( List<Body> bodies) {
		Log.d(this.getClass().getName(), "updateToCentreOfMassFrame");
		float   totalMass = 0;
        float[] netVelocity = {0.0f, 0.0f, 0.0f}; 
        float[] netPosition = {0.0f, 0.0f, 0.0f};
		for (Body body : bodies) {
			totalMass += body.getMass();
			netVelocity = VecUtils.add(netVelocity, VecUtils.multiply(body.getVelocity(), body.getMass()));
			netPosition = VecUtils.add(netPosition, VecUtils.multiply(body.getPosition(), body.getMass()));
		}
		netVelocity = VecUtils.multiply(netVelocity, 1.0f / totalMass);
		netPosition = VecUtils.multiply(netPosition, 1.0f / totalMass);
		// Only the subtraction runs under the list's lock; the sums above are taken without it.
		synchronized(bodies) {
			for (Body body : bodies) {
				body.setVelocity(VecUtils.subtract(body.getVelocity(), netVelocity));
				body.setPosition(VecUtils.subtract(body.getPosition(), netPosition));
			}
		}
	}

	/**
	 * Sets the same velocity on the actual and the predicted body and recomputes orbital
	 * parameters against body 0. Both lists are re-centred only when the new orbit has
	 * eccentricity below 1.
	 */
	public synchronized void setBodyVelocity(int bodyNumber, float[] newVelocity)  {
		synchronized(mBodies) {
			Body selectedBody = mBodies.get(bodyNumber);
			selectedBody.setVelocity(newVelocity);
			mPredictedBodies.get(bodyNumber).setVelocity(newVelocity);
			selectedBody.computeOrbitalParameters(mBodies.get(0));
			//Stationary planets must be treated in laboratory frame
			if (selectedBody.getEccentricity() < 1) {
				updateToCentreOfMassFrame(mBodies);  
				updateToCentreOfMassFrame(mPredictedBodies);
			}
		}
	}

}
