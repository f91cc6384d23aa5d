/*
 * Represents one star or planet with its mass, radius, display data and motion vectors (position,
 * velocity, acceleration, and optionally jerk, snap and crackle). A body is filled from a database
 * row through setFromDatabase, which calls setFromBundle. It can also be cloned with the copy
 * constructor, or passed between Android components as a Parcel. The vector setters copy the first
 * three or four elements they are given, and the vector getters return new arrays, so callers
 * never share the internal arrays. computeOrbitalParameters derives eccentricity, semi-major axis
 * and true anomaly from the current position and velocity, which changeFrame can first make
 * relative to another body.
 */
package quaviVel.app.exoplanetsEVO2;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.DecimalFormat;

class Body implements Parcelable
{
    // useful astronomical constants
    private static final float AU_RJ =   0.00046728973f;
    /**
     * Equals 4π² (about 39.478), the value G takes in these units, where one solar mass orbited at
     * 1 AU has a one-year period.
     */
    private static final float G =               39.47842f;  // universal gravitational constant in AU^3 M0^-1 yr^-2
    /**
     * Dividing a mass by this gives the number shown with the " Mj" label in topTrumpsText.
     */
    private static final float MS_MJ =   0.00095510983f;
    private static final float PI =              3.1415927f;

    // acceleration
    private float[] mAcceleration;

    private String mDescription;          // short description of object

    // colour (red, green, blue, alpha) if it's a star/a point on a graph
    private float[] mColour;

    private float[] mEccentricityVector = new float[3];

    // ID of image to be used for the object
    private int mImageID;

    // fields for informational text content
    private String mInfoFileName;

    // higher time derivatives of position (jerk, snap, crackle)
    private float[] mJerk, mSnap, mCrackle;

    private float mMass,
                  mRadius;

    // name
    private String mName;

    // star's number(/planet's letter) in the system
    private int mNumber;

    private float[] mOrbitalAngularMomentum;
    private float mMagOrbitalAngularMomentum,
                  mTrueAnomaly,      // true anomaly (position on the ellipse) (radians)
                  mInclination,      // angle between reference plane (ecliptic) and orbital plane
                  mEccentricity,     // orbital eccentricity: from 0 for a circular, through 0-1 (elliptical) to 1 (parabola) to above 1 (hyperbola)
                  mArgumentPeriapsis,
                  mLongitudeAscendingNode,
                  mSemiMajorAxis,
                  mSemiLatusRectum;


    // current position and velocity
    private float[] mPosition, mVelocity;

    private String  mTableName;  // table where it can be found in the database
    private int     mTextureID;  // ID of surface texture

    /**
     * mNumber and the orbital elements stay 0, and jerk, snap and crackle stay null, so getJerk,
     * getSnap or getCrackle throw NullPointerException until their setters are called.
     */
    public Body()  // default constructor, placing body at origin, stationary and with unit mass
    {
        Log.d(getClass().getName(), "constructor");
        setAcceleration( new float[]{0,0,0} );
        setColour      ( new float[]{1,1,1,1} );
        setImageID     ( 0 );
        setInfoFileName( "info_generic_star" );
        setMass        ( 1 );
        mOrbitalAngularMomentum = new float[]{0,0,0};
        setName        ( "O" );
        setPosition    ( new float[]{0,0,0} );
        setRadius      ( 0.1f );
        // Stored in mTableName; getType returns it, and topTrumpsText and setFromBundle compare it
        // with "planet".
        setType        ( "star" );
        setTextureID   ( 0 );
        setVelocity    ( new float[]{0,0,0} );
        setDescription ( "" );
    }


    /**
     * Android requires a public static CREATOR to rebuild Parcelable objects; it rebuilds each one
     * through the private Parcel constructor.
     */
    @SuppressWarnings("unused")
    public static final Creator<Body> CREATOR = new Creator<Body>()
        {
            @Override
            public Body createFromParcel(Parcel in) {
                return new Body(in);
            }

            @Override
            public Body[] newArray(int size) {
                return new Body[size];
            }
        };


    /**
     * Reads values in the exact order writeToParcel wrote them.
     */
    private Body(Parcel in)  // private constructor from a parcel
    {
        readFromParcel(in);
    }


    /**
     * Every array is copied element by element through the getters and setters, so the two bodies
     * never share arrays. Jerk, snap, crackle and the orbital elements are not copied, and the
     * orbital angular momentum is reset to zeros.
     */
    public Body(Body original)  // copy constructor
    {
        setAcceleration ( original.getAcceleration() );
        setColour       ( original.getColour() );
        setImageID      ( original.getImageID() );
        setInfoFileName ( original.getInfoFileName() );
        setMass         ( original.getMass() );
        mOrbitalAngularMomentum = new float[]{0,0,0};
        setName         ( original.getName() );
        setNumber       ( original.getNumber() );
        setPosition     ( original.getPosition() );
        setRadius       ( original.getRadius() );
        setType         ( original.getType() );
        setTextureID    ( original.getTextureID() );
        setVelocity     ( original.getVelocity() ) ;
        setDescription  ( original.getDescription() ) ;
    }

    /**
     * Replaces position and velocity with VecUtils.subtract of the new frame's origin position and
     * velocity.
     */
    public void changeFrame(float[] newPosition, float[] newVelocity)  // shifts quantities to a new reference frame
    {
        mPosition = VecUtils.subtract(mPosition, newPosition);
        mVelocity = VecUtils.subtract(mVelocity, newVelocity);
        // acceleration is left unchanged
    }

    /**
     * Only the star's mass is read, so mPosition and mVelocity must already be relative to the
     * star, for example after changeFrame with its position and velocity. A zero position makes r0
     * zero and the energy infinite.
     */
    public void computeOrbitalParameters(Body star)  // calculate orbital parameters around given body
    {
        float specificRelativeEnergy,
              specificRelativeAngularMomentum,
              standardGravitationalParameter,
              r0 = VecUtils.magnitude(mPosition), v0 = VecUtils.magnitude(mVelocity);
        float[] specificRelativeAngularMomentumVector;
        // The two-body gravitational parameter μ = G(m1+m2) uses both masses. For example, 1 solar
        // mass plus a negligible planet gives μ ≈ 39.478.
        standardGravitationalParameter = G*(this.getMass() + star.getMass());  // in AU^3/M_sun yr^-2
        // specific relative (orbital) energy
        specificRelativeEnergy = 0.5f*v0*v0 - standardGravitationalParameter/r0;
        // specific relative angular momentum (cross product of position and velocity)
        specificRelativeAngularMomentumVector = VecUtils.cross3D(mPosition, mVelocity);
        // Eccentricity follows e = sqrt(1 + 2εh²/μ²). Worked example with μ = 39.478, r0 = 1 and
        // v0 = 2π: ε = 19.739 − 39.478 = −19.739 and h² = 39.478, so e = sqrt(−1 + 1) = 0, and the
        // semi-major axis is 0.5·39.478/19.739 = 1 AU.
        specificRelativeAngularMomentum = VecUtils.magnitude(specificRelativeAngularMomentumVector);
        // eccentricity
        mEccentricity = (float)Math.sqrt(2*specificRelativeEnergy*specificRelativeAngularMomentum*specificRelativeAngularMomentum/
                                               (standardGravitationalParameter*standardGravitationalParameter) + 1);
        // semi-major axis (in AU, negative for hyperbolic orbits)
        mSemiMajorAxis = 0.5f*standardGravitationalParameter/Math.abs(specificRelativeEnergy);
        // For e > 1 the energy is positive. Negating a keeps a(1−e²), the semi-latus rectum used
        // by the true-anomaly formula below, positive, because 1−e² is then negative.
        if (mEccentricity > 1) mSemiMajorAxis = -mSemiMajorAxis;
        // true anomaly (position on ellipse), positive measured from periapsis
        mTrueAnomaly = (float)Math.acos((mSemiMajorAxis*(1 - mEccentricity*mEccentricity)/r0 - 1)/mEccentricity);
        // if r.v and z-component of ang.mom. have opposite signs, must be more than pi radians from periapsis
        if (VecUtils.dot(mPosition, mVelocity)*specificRelativeAngularMomentumVector[2] < 0.0f) mTrueAnomaly = 2*PI - mTrueAnomaly;
    }


    // GETTERS FOR THIS CLASS' FIELDS
    public final float[] getAcceleration()          { return new float[]{mAcceleration[0], mAcceleration[1], mAcceleration[2]}; }
    /**
     * Each getter that returns a float[] gives a new array, so changing the returned array leaves
     * the body unchanged.
     */
    public final float[] getColour()                { return new float[]{mColour[0], mColour[1], mColour[2], mColour[3]}; }
    public final int     getImageID()               { return mImageID; }
    public final float   getMass()                  { return mMass; }
    public final String  getName()                  { return mName; }
    public final int     getNumber()                { return mNumber; }
    public final float[] getPosition()              { return new float[]{mPosition[0], mPosition[1], mPosition[2]}; }
    public final float   getRadius()                { return mRadius; }
    public final int     getTextureID()             { return mTextureID; }
    public final float[] getVelocity()              { return new float[]{mVelocity[0], mVelocity[1], mVelocity[2]}; }
    /**
     * Returns the body-type string ("star", "planet" or a database table name) kept in mTableName.
     */
    public final String  getType()                  { return mTableName; }
    /**
     * Throws NullPointerException if the matching setter has never been called on this instance.
     */
    public final float[] getJerk()                  { return new float[]{mJerk[0], mJerk[1], mJerk[2]}; }
    public final float[] getSnap()                  { return new float[]{mSnap[0], mSnap[1], mSnap[2]}; }
    public final float[] getCrackle()               { return new float[]{mCrackle[0], mCrackle[1], mCrackle[2]}; }
    public final float[] getOrbitalAngularMomentum(){ return new float[]{mOrbitalAngularMomentum[0], mOrbitalAngularMomentum[1], mOrbitalAngularMomentum[2]}; }
    /**
     * Holds 0 until computeOrbitalParameters or setSemiMajorAxis runs. Inclination, argument of
     * periapsis and longitude of the ascending node are set only through their setters.
     */
    public final float getSemiMajorAxis()           { return mSemiMajorAxis; }
    public final float getEccentricity()            { return mEccentricity; }
    public final float getInclination()             { return mInclination; }
    public final float getArgumentPeriapsis()       { return mArgumentPeriapsis; }
    public final float getLongitudeAscendingNode()  { return mLongitudeAscendingNode; }
    public final float getTrueAnomaly()             { return mTrueAnomaly; }
    public String      getDescription()             { return mDescription; }

    // SETTERS, SETTING THIS CLASS' FIELDS
    public final void setAcceleration(float[] a)    { mAcceleration = new float[]{ a[0], a[1], a[2] }; }
    public final void setInfoFileName(String s)     { mInfoFileName = s; }
    public final String getInfoFileName()           { return mInfoFileName; }

    /**
     * bodyType is used both as the lookup passed to the database and as the stored type. The log
     * line casts any key that is not an Integer to String, so other key types throw
     * ClassCastException.
     */
    public void setFromDatabase(DatabaseConnector database, String bodyType, Object key)  // extract body info
    {
        if (key instanceof Integer) Log.d(getClass().getName(), "setFromDatabase " + bodyType + " " + (Integer)key);
        else Log.d(getClass().getName(), "setFromDatabase " + bodyType + " " + (String)key);
        Bundle objectData = database.getOneEntry(bodyType,key);  // get relevant database row in bundled form
        setFromBundle(objectData, bodyType);  // set fields from bundle
    }

    /**
     * Bundle returns 0 for a missing int or float key and null for a missing string. A missing
     * "colour" array makes setColour throw NullPointerException.
     */
    public void setFromBundle(Bundle objectData, String bodyType)
    {
        setName(objectData.getString("name"));
        setNumber(objectData.getInt("number"));
        setColour(objectData.getFloatArray("colour"));

        setMass(objectData.getFloat("mass"));
        setRadius(objectData.getFloat("radius"));

        setImageID(objectData.getInt("imageID"));
        setTextureID(objectData.getInt("textureID"));
        setDescription(objectData.getString("description"));     // description
        setType(bodyType);
        
        // Non-planets keep whatever info file name they already had, "info_generic_star" for a
        // freshly constructed body.
        if ("planet".equals(bodyType)) this.setInfoFileName("info_generic_planets");
    }

    /**
     * Any type other than "planet" returns the description unchanged; planets get a multi-line
     * summary in Jupiter-style units.
     */
    public String topTrumpsText()
    {
        String outputText = getDescription(), outputMass, outputRadius;
        float tempRadius, tempMass;
        DecimalFormat twoDecimals = new DecimalFormat("0.00");
        DecimalFormat threeDecimals = new DecimalFormat("0.000");

        if ("planet".equals(getType()))
        {
            tempRadius = getRadius()/AU_RJ;
            tempMass = getMass()/MS_MJ;
            // Values under 0.005 would print as "0.00" with two decimals, so they get three. For
            // example, 0.004 prints "0.004", while a radius of 0.00046728973 AU gives 1.00.
            if (tempRadius < 0.005)
            {
                outputRadius = threeDecimals.format(getRadius()/AU_RJ);
            }
            else outputRadius = twoDecimals.format(getRadius()/AU_RJ);

            // Same rule for mass. For example, 0.00095510983 solar masses gives "1.00", and 0.003
            // gives "0.003".
            if (tempMass < 0.005)
            {
                outputMass = threeDecimals.format(getMass()/MS_MJ);
            }
            else outputMass = twoDecimals.format(getMass()/MS_MJ);

            // The capacity of 100 only pre-sizes the builder; longer names or descriptions still
            // fit.
            outputText = new StringBuilder(100).append("Name: ")
                                               .append(getName()).append("\n")
                                               .append("Mass: ").append(outputMass).append(" Mj\n")
                                               .append("Radius: ").append(outputRadius).append(" Rj\n")
                                               .append("Info: ").append(getDescription()).append("\n")
                                               .toString();
        }
        return outputText;
    }

    /**
     * Needs at least four elements (red, green, blue, alpha). Fewer throw
     * ArrayIndexOutOfBoundsException, and any extra ones are ignored.
     */
    public final void setColour(float[] c)         { mColour = new float[]{ c[0], c[1], c[2], c[3] }; }
    public final void setImageID(int i )           { mImageID = i; }
    public final void setMass(float m)             { mMass = m; }
    public final void setName(String n)            { mName = n; }
    public final void setNumber(int n)             { mNumber = n; }
    /**
     * Needs at least three elements; only the first three are kept.
     */
    public final void setPosition(float[] p)       { mPosition = new float[]{ p[0], p[1], p[2] }; }
    public final void setRadius(float r)           { mRadius = r; }
    public final void setTextureID(int i)          { mTextureID = i; }
    public final void setVelocity(float[] v)       { mVelocity = new float[]{ v[0], v[1], v[2] }; }
    public final void setType(String t)            { mTableName = t; }
    /**
     * Jerk, snap and crackle are never parcelled or copied, so each new instance must have them
     * set again before their getters are used.
     */
    public final void setJerk(float[] j)           { mJerk = new float[]{ j[0], j[1], j[2] }; }
    public final void setSnap(float[] s)           { mSnap = new float[]{ s[0], s[1], s[2] }; }
    public final void setCrackle(float[] c)        { mCrackle = new float[]{ c[0], c[1], c[2] }; }
    public void setSemiMajorAxis(float a)          { mSemiMajorAxis = a; }
    public void setEccentricity( float e)          { mEccentricity = e; }
    public void setInclination( float i)           { mInclination = i; }
    public void setArgumentPeriapsis( float a)     { mArgumentPeriapsis = a; }
    public void setLongitudeAscendingNode( float l){ mLongitudeAscendingNode = l; }
    public void setDescription(String s)           { mDescription = s; }


    // Stuff for implementing Parcelable interface
    @Override
    public int describeContents()
    {
        // Zero means the parcel contains no file descriptors.
        return 0;
    }


    /**
     * Description, number-independent extras such as jerk, snap, crackle and the orbital elements
     * are not written, so a body rebuilt from a parcel has a null description and unset
     * derivatives. Any field added here must be read at the same position in readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)  // values arbitrarily ordered: just order matters in read
    {
        dest.writeFloatArray(getAcceleration());  // 3
        dest.writeFloatArray(mColour);            // 4
        dest.writeInt(getImageID());              // 1
        dest.writeString(getInfoFileName());
        dest.writeFloat(getMass());
        dest.writeString(getName());
        dest.writeInt(getNumber());
        dest.writeFloatArray(getPosition());
        dest.writeFloat(getRadius());
        dest.writeInt(getTextureID());
        dest.writeString(getType());
        dest.writeFloatArray(mVelocity);
    }

    /**
     * createFloatArray reads each length-prefixed array written by writeFloatArray. The sequence
     * must mirror writeToParcel, or every later value is read into the wrong field.
     */
    private void readFromParcel(Parcel in)
    {
        setAcceleration(in.createFloatArray());
        setColour(in.createFloatArray());
        setImageID(in.readInt());
        setInfoFileName(in.readString());
        setMass(in.readFloat());
        setName(in.readString());
        setNumber(in.readInt());
        setPosition(in.createFloatArray());
        setRadius(in.readFloat());
        setTextureID(in.readInt());
        setType(in.readString());
        setVelocity(in.createFloatArray());
    }

}
