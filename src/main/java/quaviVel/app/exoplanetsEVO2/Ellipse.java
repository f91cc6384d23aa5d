package quaviVel.app.exoplanetsEVO2;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws an orbit as NUM_POSITIONS points joined by lines, using a flat-colour shader.
 */
public class Ellipse
{
	protected int mProgramID;
	private static final String VERTEX_SHADER_CODE =
			"uniform mat4 u_MVPMatrix;" +		// A constant representing the combined model/view/projection matrix.
			"uniform vec4 u_Color;" +
			"attribute vec4 a_Position;" +		// Per-vertex position information we will pass in.
			"varying vec4 v_Color;" +			// This will be passed into the fragment shader.
			"void main() {" +					// main entry point of shader program.
			"    v_Color = u_Color;" +
			"    gl_Position = u_MVPMatrix " +	// Position of vertex as modified by multiplication with MVP.
			"* a_Position;" +
			"}";
	private static final String FRAGMENT_SHADER_CODE =
			"precision mediump float;" +		// Set the default precision to medium. We don't need as high a
												// precision in the fragment shader.
			"varying vec4 v_Color;" +			// This is the color from the vertex shader interpolated across the
			"void main() {" +					// triangle per fragment.
			"    gl_FragColor = v_Color;" +		// Pass the color directly through the pipeline.
			"}";
	private int mMVPMatrixHandle, mPositionsHandle, mColorHandle;
	private static final int BYTES_PER_FLOAT = 4;
	private int mLineDrawType = GLES20.GL_LINE_LOOP;	//defaults, but user can change
	private static final int NUM_POSITIONS = 70;	//how many points per ellipse
	private float[] mColour = new float[] { 1f, 0f, 0f, 1f };		//red, green, blue, alpha
	private static final float G = 39.478416f;	//gravitational constant (4pi^2)
	
	private float[] mPositions = new float[NUM_POSITIONS*3];	//x,y,z for each position
	private FloatBuffer mPositionsBuffer;
	private static final int POSITION_SIZE = 3;
	private static final int POSITION_STRIDE = POSITION_SIZE * BYTES_PER_FLOAT;
	
	/**
	 * The buffer must exist before any path is set, and the program must be linked before handles
	 * are looked up. The GL calls need a current GL context on this thread.
	 */
	public Ellipse()
	{
		populateBuffers();
		compileShaders();
		setHandles();
	}
	
	protected String getFragmentShaderCode()
	{
		return FRAGMENT_SHADER_CODE;
	}
	protected String getVertexShaderCode()
	{
		return VERTEX_SHADER_CODE;
	}
	
	public void setCircularPath(float semiMajorAxis)
	{
		// Points are 360/70, about 5.14 degrees, apart. Only red and green are changed below; blue
		// and alpha keep their earlier values.
		mPositions = new float[NUM_POSITIONS*3]; //clear positions, defaulting to (0,0,0) if no radius is set
		for(int i=0; i<NUM_POSITIONS; i++)	//circle in xy-plane
		{
			float theta = (float)((360f/NUM_POSITIONS)*i*Math.PI/180.0f);
			float y = (float) Math.sin(theta);
			float x = (float) Math.cos(theta);
			mPositions[(i*POSITION_SIZE) + 0] = x * semiMajorAxis;	//x value
			mPositions[(i*POSITION_SIZE) + 1] = y * semiMajorAxis;	//y value
			mPositions[(i*POSITION_SIZE) + 2] = 0;					//z value
		}
		// put writes from the current position, so resetting to 0 makes the next update overwrite
		// from the start.
		mPositionsBuffer.put(mPositions);
		mPositionsBuffer.position(0);
		
		mColour[0] = 0;	//green, as to be used for habitable zone on outmost orbit
		mColour[1] = 1;
		mLineDrawType = GLES20.GL_LINE_LOOP;
	}
	
	private void populateBuffers()
	{
		// A direct, native-order buffer lets glVertexAttribPointer read the data outside the Java
		// heap.
		mPositionsBuffer = ByteBuffer.allocateDirect(mPositions.length * BYTES_PER_FLOAT)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
	
	protected void compileShaders()
	{
		int vertexShaderHandle = ShaderCompiler.loadShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
		int fragmentShaderHandle = ShaderCompiler.loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
		mProgramID = ShaderCompiler.linkShaders(vertexShaderHandle, fragmentShaderHandle);
	}
	
	protected void setHandles()
	{
		mPositionsHandle = GLES20.glGetAttribLocation(mProgramID, "a_Position");
		mColorHandle = GLES20.glGetUniformLocation(mProgramID, "u_Color");
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramID, "u_MVPMatrix");
	}
	
	protected void setupGLProgram(float[] MVPMatrix)
	{
		GLES20.glUseProgram(mProgramID);
		GLES20.glEnableVertexAttribArray(mPositionsHandle);
		GLES20.glVertexAttribPointer(mPositionsHandle, POSITION_SIZE, GLES20.GL_FLOAT, false,
				POSITION_STRIDE, mPositionsBuffer);
		GLES20.glUniform4fv(mColorHandle, 1, mColour, 0);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, MVPMatrix, 0);
	}
	
	public void draw(float[] viewMatrix, float[] projMatrix)
	{
		float modelMatrix[] = new float[16];
		Matrix.setIdentityM(modelMatrix, 0);
		
		float MVPMatrix[] = new float[16];		// Will be used to hold combined model/view/projection matrix.
		OrbitRenderer.updateMVP(modelMatrix, viewMatrix, projMatrix, MVPMatrix);
		setupGLProgram(MVPMatrix);
		
		// 210 floats / 3 = 70 vertices.
		GLES20.glDrawArrays(mLineDrawType, 0, mPositions.length/POSITION_SIZE);
		
		disableAttribArrays();
	}
	private void disableAttribArrays()
	{
		GLES20.glDisableVertexAttribArray(mPositionsHandle);
	}
	
	public void setColour(float r, float g, float b, float alpha)
	{
		mColour[0] = r;
		mColour[1] = g;
		mColour[2] = b;
		mColour[3] = alpha;
	}
	
	public void calculateFromPlanet(Body planet, Body star)
	{
		float[] posFromStar = VecUtils.unitVector(VecUtils.subtract(planet.getPosition(), star.getPosition()));
		// The orbit normal is the cross product of the radial direction and the velocity.
		float[] planetDirection = VecUtils.unitVector(VecUtils.cross3D(posFromStar, planet.getVelocity()));
		//keep the orbit normal pointing in the positive z direction
		if(planetDirection[2]<0){ planetDirection = VecUtils.multiply(planetDirection, -1); }
		
		planet.computeOrbitalParameters(star);
		float a = planet.getSemiMajorAxis();
		float e = planet.getEccentricity();
		
		float correctTheta = planet.getTrueAnomaly();
		for(int i=0; i<NUM_POSITIONS; i++)
		{
			float v = (float)i / NUM_POSITIONS * 2f * (float)Math.PI;

			//orbit equation: r = a(1-e^2) / (1 + e cos(theta))
			float r = ((1 - e*e) * a / (1 + (float)Math.cos(v+correctTheta) * e));
			// A negative r happens when e > 1 and 1 + e cos is below zero (the unbound branch).
			if(r < 0)	//don't draw things behind the star!
			{
				r = 1000;
			}
			
			float[] pos = VecUtils.multiply(VecUtils.rotate3D(posFromStar, planetDirection, v), r);
			mPositions[(i*POSITION_SIZE) + 0] = pos[0];	//x value
			mPositions[(i*POSITION_SIZE) + 1] = pos[1];	//y value
			mPositions[(i*POSITION_SIZE) + 2] = pos[2];	//z value
		}
		
		// The default is a red open strip. A green closed loop is used only when e < 1 and
		// periapsis (1-e)a exceeds 1.2 star radii; for example, a = 1 and e = 0.5 give a periapsis
		// of 0.5.
		setColour(1, 0, 0, 1);
		mLineDrawType = GLES20.GL_LINE_STRIP;
		
		if(e < 1 && ((1-e)*a) > (1.2f*star.getRadius()) )
		{
			setColour(0, 1, 0, 1);
			mLineDrawType = GLES20.GL_LINE_LOOP;
		}
		mPositionsBuffer.put(mPositions);
		mPositionsBuffer.position(0);
	}
}
