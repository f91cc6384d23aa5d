package quaviVel.app.exoplanetsEVO2;

import android.opengl.GLES20;

/**
 * A StarSphere with diffuse lighting from a light at the origin.
 */
public class PlanetSphere extends StarSphere
{
    /**
     * Normals come from model-space positions, which requires a sphere centred on the model
     * origin. The 0.0 w component keeps translation out of the normal.
     */
    private static final String
            VERTEX_SHADER_CODE =
            "uniform mat4 u_MVPMatrix;" +	// A constant representing the combined model/view/projection matrix.
                    "uniform mat4 u_MMatrix;" + 		// A constant representing the model matrix.
                    "uniform vec4 u_Color;" +
                    "attribute vec4 a_Position;" +		// A per-vertex position information we will pass in.
                    "attribute vec2 a_TexCoord;" +		// Per-vertex texture coordinate information we will pass in.
                    "varying vec3 v_Position;" +		// This will be passed to the fragment shader.
                    "varying vec3 v_Normal;" +		// This will be passed into the fragment shader.
                    "varying vec4 v_Color;" +
                    "varying vec2 v_TexCoord;" +		// This will be passed into the fragment shader.
                    "void main() {" +
                    "    v_Position = vec3(u_MMatrix * a_Position);" +
                    "    v_Normal = vec3(a_Position);" +
                    "    v_Normal = normalize(vec3(u_MMatrix * vec4(v_Normal, 0.0)));" +
                    "    v_Color = u_Color;" +
                    "    v_TexCoord = a_TexCoord;" +
                    "    gl_Position = u_MVPMatrix * a_Position;" +
                    "}";

    /**
     * The light direction uses the fragment's own z, so only the direction in the X-Y plane
     * matters. With the 0.1 floor every fragment passes the 0.05 test, so brightness runs from
     * 0.15 to 1.5. It then halves at distance 100.
     */
    private static final String
            FRAGMENT_SHADER_CODE =
            "precision mediump float;" +
                    "uniform vec3 u_LightPos;" +
                    "uniform sampler2D u_Texture;" +	// The input texture.
                    "varying vec3 v_Position;" +		// Interpolated position for this fragment.
                    "varying vec3 v_Normal;" +		// Interpolated normal for this fragment.
                    "varying vec4 v_Color;" +
                    "varying vec2 v_TexCoord;" +		// Interpolated texture coordinate per fragment.
                    "void main() {" +
                    "    vec3 lightVector = normalize(vec3(u_LightPos.x, u_LightPos.y, v_Position.z) - v_Position);" +
                    "    float distance = length(u_LightPos - v_Position);" +
                    "    float diffuseLight = max(dot(v_Normal, lightVector), 0.1);" +
                    "    if (diffuseLight > 0.05) {" +
                    "        diffuseLight = diffuseLight * 1.5;" +
                    "    }" +
                    "    diffuseLight = diffuseLight / (1.0 + 0.01*distance);" +
                    "gl_FragColor = (v_Color * texture2D(u_Texture, v_TexCoord) * diffuseLight);" +
                    "}";

    /**
     * Static and never changed in this class, so every planet is lit from the origin.
     */
    private static float[] mLightPos = {0f, 0f, 0f};
    private int mLightPosHandle;
    private int mMMatrixHandle;

    protected String getVertexShaderCode() {
        return VERTEX_SHADER_CODE;
    }

    protected String getFragmentShaderCode() {
        return FRAGMENT_SHADER_CODE;
    }

    protected void setHandles() {
        super.setHandles();
        mLightPosHandle = GLES20.glGetUniformLocation(mProgramID, "u_LightPos");
        mMMatrixHandle = GLES20.glGetUniformLocation(mProgramID, "u_MMatrix");
    }

    /**
     * The model matrix is sent on its own because lighting needs world-space positions and
     * normals.
     */
    protected void setupGLProgram(float[] MMatrix, float[] MVPMatrix, int texDataHandle) {
        super.setupGLProgram(MMatrix,MVPMatrix,texDataHandle);
        GLES20.glUniform3fv(mLightPosHandle, 1, mLightPos, 0);
        GLES20.glUniformMatrix4fv(mMMatrixHandle, 1, false, MMatrix, 0);
    }
}
