package quaviVel.app.exoplanetsEVO2;

/**
 * VecUtils.java
 * 
 * 
 * This class consists of Utility functions for performing vector mathematics
 * 
 * All vectors are three dimensional floating point arrays
 *
 */

public final class VecUtils {
	
	// private constructor prevents accidental instantiation
	private VecUtils() {
		
		;
		
	}                //   VecUtils
	
	/**
	 * Calculate the magnitude of this vector
	 * @param   vector
	 * @return  Magnitude of this vector
	 */
	public static float magnitude( float[] vector ) {
		
		// intermediate variables
		float   sum = 0.0f;
		
		// Every method here reads indices 0 to 2 only. Longer arrays have their extra elements
		// ignored, and shorter ones throw ArrayIndexOutOfBoundsException.
		sum += vector[0]*vector[0];
		sum += vector[1]*vector[1];
		sum += vector[2]*vector[2];
		
		return  (float)Math.sqrt(sum);
		
	}	             //   magnitude
	
	/**
	 * Multiply this vector by a scalar value
	 * @param vector
	 * @param value
	 * @return New vector with all discrete elements multiplied by value
	 */
	public static float[] multiply( float[] vector, float value ) {
		
			
			// Always returns a new array, and the input is left unchanged.
			float   newVector[] = {0.0f,0.0f,0.0f};

		    // x-direction
			newVector[0] = vector[0] * value;
			
			// y-direction
			newVector[1] = vector[1] * value;
			
			// z-direction
			newVector[2] = vector[2] * value;
			
			return newVector;
		}            //     multiply
	
	/**
	 * Add two vectors
	 * @param   vector1
	 * @param   vector2
	 * @return  New vector being vector1 with vector2 added to it
	 */
    public static float[] add( float[] vector1, float[] vector2 ) {
		
			
			float   newVector[] = {0.0f,0.0f,0.0f};

		    // x-direction
			newVector[0] = vector1[0] + vector2[0];
			
			// y-direction
			newVector[1] = vector1[1] + vector2[1];
			
			// z-direction
			newVector[2] = vector1[2] + vector2[2];
			
			return newVector;
		}               //   add
	
	/**
	 * Subtract vector from another
	 * @param  vector1 
	 * @param  vector2 
	 * @return New vector being vector1 with vector2 subtracted from it
	 */
	public static float[] subtract( float[] vector1, float[] vector2 ) {
		
			
			float   newVector[] = {0.0f,0.0f,0.0f};

		    // x-direction
			newVector[0] = vector1[0] - vector2[0];
			
			// y-direction
			newVector[1] = vector1[1] - vector2[1];
			
			// z-direction
			newVector[2] = vector1[2] - vector2[2];
			
			return newVector;
		}                  //     subtract
	
	/**
	 * Return the scalar product of this vector with another:
	 * A.B = |A||B| cos( (theta)ab )[vectorially a real, scalar value]
	 * @param  vector1
	 * @param  vector2
	 * @return Scalar product of vector1 and vector2
	 */
	public static float dot( float[] vector1, float[] vector2 ) {
		
			
			float   newVector[] = {0.0f,0.0f,0.0f};

		    // x-direction
			newVector[0] = vector1[0] * vector2[0];
			
			// y-direction
			newVector[1] = vector1[1] * vector2[1];
			
			// z-direction
			newVector[2] = vector1[2] * vector2[2];
			// Example: (1,2,3) with (4,5,6) gives 4 + 10 + 18 = 32.
			return newVector[0] + newVector[1] + newVector[2];
		}               //    dot
	
	/**
	 * 3D cross product function - only works in 3D space
	 * @param  vector1 
	 * @param  vector2 
	 * @return New vector being the cross product of vector1 and vector2
	 */
	 
	public static float[] cross3D( float[] vector1, float[] vector2 ) {
		
		// Right-handed, so x (1,0,0) crossed with y (0,1,0) gives z (0,0,1). Swapping the
		// arguments negates the result.
		float[] newVector = new float[] {0.0f, 0.0f, 0.0f};
		
		newVector[0] =   vector1[1] * vector2[2]
			               - vector1[2] * vector2[1];
		
		newVector[1] =   vector1[2] * vector2[0]
				           - vector1[0] * vector2[2];
		
		newVector[2] =   vector1[0] * vector2[1]
				           - vector1[1] * vector2[0];
		
		return newVector;
		
	}                  //    cross3D
	
	/**
	 * Rotate the input vector around the x-axis
	 * through angle (in radians)
	 * @param  vector being rotated
	 * @return vector after it has been rotated around the x-axis
	 */
	
	public static float[] rotateX( float vector[], float angle ) {
		

		float[]  newvec = new float[3];
		
		newvec[0] = vector[0];
		// A positive angle turns y toward z: (0,1,0) rotated by pi/2 gives about (0,0,1), within
		// float rounding.
		newvec[1] = (float)( vector[1] * Math.cos(angle) - vector[2] * Math.sin(angle) );
		newvec[2] = (float)( vector[1] * Math.sin(angle) + vector[2] * Math.cos(angle) );
		
		return  newvec;
		
	}                  //    rotateX
	
	/**
	 * Rotate the vector supplied as a parameter around the y-axis
	 * through angle (in radians)
	 * @param vector being rotated
	 * @return vector after it has been rotated around the y-axis
	 */
	public static float[] rotateY( float vector[], float angle ) {
		

		float[]  newvec = new float[3];
		
		// A positive angle turns z toward x: (0,0,1) rotated by pi/2 gives about (1,0,0).
		newvec[0] = (float)( vector[0] * Math.cos(angle) + vector[2] * Math.sin(angle) );
		newvec[1] = vector[1];
		newvec[2] = (float)( -vector[0] * Math.sin(angle) + vector[2] * Math.cos(angle) );
		
		return  newvec;
		
	}                //      rotateY
	
	/**
	 * Rotate the vector supplied as a parameter around the z-axis
	 * through angle (in radians)
	 * @param vector being rotated
	 * @return vector after it has been rotated around the z-axis
	 */
	public static float[] rotateZ( float vector[], float angle ) {
		

		float[]  newvec = new float[3];
		
		// A positive angle turns x toward y: (1,0,0) rotated by pi/2 gives about (0,1,0).
		newvec[0] = (float)( vector[0] * Math.cos(angle) - vector[1] * Math.sin(angle) );
		newvec[1] = (float)( vector[0] * Math.sin(angle) + vector[1] * Math.cos(angle) );
		newvec[2] = vector[2];
		
		return  newvec;
		
	}          //     rotateZ
	
	/**
	 * Build a rotation matrix element (a, b, c, d and teta are all floating point parameters)
	 * R_ab = a * cos(teta) + b * sin(teta) + c * d * ( 1.0 - cos( teta ) );
	 * @param  a
	 * @param  b
	 * @param  c
	 * @param  d
	 * @param  teta
	 * @return rotation matrix element 
	 */
	private static float rotateElement( float a, float b, float c, float d, float teta  ) {
		
		// Diagonal elements pass a = 1 and b = 0. Off-diagonal elements pass a = 0 and b as a
		// signed axis component.
		return  a * (float)Math.cos(teta) + b * (float)Math.sin(teta) + c * d * ( 1.0f - (float)Math.cos(teta) );
		
	}           //   rotateElement
	
	/**
	 * Rotate a vector around an arbitrary axis using the Rodrigues rotation formula
	 * @param  vector being rotated
	 * @param  axis of rotation
	 * @param  angle of rotation (in radians)
	 * @return Resultant vector
	 */
	public static float[]  rotate3D( float[] vector,  float[] axis,  float angle  ) {
		

		// axis must have unit length for the result to be a pure rotation. Example: axis = (0,0,1)
		// and angle = pi/2 map (1,0,0) to (0,1,0), the same as rotateZ.
		float[]  newvec = new float[3];
		// Sign of the skew terms. With -1 every rotation would go the opposite way.
		float    signT = 1.0f;
		
		newvec[0] =   vector[0] * rotateElement(  1.0f, 0.0f,     axis[0], axis[0], angle ) 
		            + vector[1] * rotateElement(  0.0f, -signT*axis[2], axis[0], axis[1], angle ) 
		            + vector[2] * rotateElement(  0.0f, signT*axis[1], axis[0], axis[2], angle );
		
		newvec[1] =   vector[0] * rotateElement(  0.0f, signT*axis[2], axis[1], axis[0], angle )
                    + vector[1] * rotateElement(  1.0f, 0.0f,     axis[1], axis[1], angle ) 
                    + vector[2] * rotateElement(  0.0f, -signT*axis[0], axis[1], axis[2], angle );
		
		newvec[2] =   vector[0] * rotateElement(  0.0f, -signT*axis[1], axis[2], axis[0], angle )
                    + vector[1] * rotateElement(  0.0f, signT*axis[0],  axis[2], axis[1], angle )   
                    + vector[2] * rotateElement(  1.0f, 0.0f,     axis[2], axis[2], angle ); 
		
		
		
		return  newvec;
		
	}         //     rotate3D
	
	/**
	 * Return a unit vector of current instance, unity magnitude and retaining direction
	 * @return A unit vector of current instance, unity magnitude and retaining direction
	 */
	public static float[] unitVector( float vector[] ) {
		
		float  mag = magnitude( vector );
		
		// A zero vector gives mag 0, so 1/mag is infinite and every element becomes NaN.
		return  multiply( vector, (1.0f/mag) );

	}    //  unitVector
	
	
	
}          //     VecUtils
