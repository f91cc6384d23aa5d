package quaviVel.app.exoplanetsEVO2;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

// Class to draw a sphere, used for the stars.
public class StarSphere {
    /**
     * Element counts and byte strides for the tightly packed position and texture arrays. Each
     * attribute has its own buffer, so each stride must equal its own size times BYTES_PER_FLOAT.
     */
    protected static final int POSITION_SIZE = 3, TEX_COORD_SIZE = 2;
    protected static final int BYTES_PER_FLOAT = 4, BYTES_PER_SHORT = 2;
    protected static final int POSITION_STRIDE = POSITION_SIZE * BYTES_PER_FLOAT;
    protected static final int TEX_COORD_STRIDE = TEX_COORD_SIZE * BYTES_PER_FLOAT;
    private static final String FRAGMENT_SHADER_CODE = "precision mediump float;"
            + "uniform sampler2D u_Texture;"
            + "varying vec4 v_Color;"
            + "varying vec2 v_TexCoord;"
            + "void main() {    "
            + "gl_FragColor = (v_Color * texture2D(u_Texture, v_TexCoord));" // pass color through and apply texture
            + "}";
    // vertex shader, passes color and texture coordinates through and transforms the
    // position by the combined model view projection matrix
    private static final String VERTEX_SHADER_CODE = "uniform mat4 u_MVPMatrix;" // model view projection matrix
            + "uniform vec4 u_Color;" // color
            + "attribute vec4 a_Position;" // position
            + "attribute vec2 a_TexCoord;" // texture coordinates
            + "varying vec4 v_Color;"
            + "varying vec2 v_TexCoord;"
            + "void main() {    " // compute the vertex position
            + "v_Color = u_Color;    "      // pass color through to the fragment program
            + "v_TexCoord = a_TexCoord;    " // pass texture coordinates to fragment shader
            + "gl_Position = u_MVPMatrix " // multiply mvp matrix by the vertex position
            + "* a_Position;" // to get final point on screen
            + "}";

    // Set color with red, green, blue and alpha (opacity) values
    public volatile float color[] = {1.0f, 1.0f, 1.0f, 1.0f};
    protected int mProgramID;
    protected float[] mPositions;
    protected short[] mDrawOrder;
    protected float[] mTexCoords;
    /**
     * These getters are called from the constructor through compileShaders. An override must
     * therefore not rely on subclass fields, and its shaders must keep the names that setHandles
     * looks up.
     */
    protected String getFragmentShaderCode() {
        return FRAGMENT_SHADER_CODE;
    }
    protected String getVertexShaderCode() {
        return VERTEX_SHADER_CODE;
    }
    private FloatBuffer mPositionsBuffer, mTexCoordsBuffer;
    private ShortBuffer mDrawListBuffer;
    private int mPositionsHandle, mTexCoordsHandle, mTexHandle, mColorsHandle, mMVPMatrixHandle;

    /**
     * The order matters. Buffers are filled from the arrays that buildSphere makes, and handles
     * are looked up in the linked program. The GL calls need a current GL context on the calling
     * thread.
     */
    public StarSphere() {
        buildSphere();
        populateBuffers();
        compileShaders();
        setHandles();
    }


    private void buildSphere() {
        // 17 latitudinal rings of 25 points each (the seam point is repeated for texturing),
        // plus the top and bottom vertices: 427 vertices
        mPositions = new float[1281];
        // 24 triangles at the top, 25 at the bottom, and 2 triangles (6 indices) per quad between
        // rings
        mDrawOrder = new short[2547];
        // Two texture coordinates per vertex: 427 * 2 = 854.
        mTexCoords = new float[854];
        int counter = 0, orderCounter = 0, texCounter = 0;
        // radius of sphere is 1
        float radius = 1.0f;
        // top vertex will have index 0
        mPositions[counter++] = 0.0f;
        mPositions[counter++] = 0.0f;
        mPositions[counter++] = radius;
        // The poles sit at the horizontal middle of the texture, the top pole at v = 0 and the
        // bottom pole at v = 1.
        mTexCoords[texCounter++] = 0.5f;
        mTexCoords[texCounter++] = 0.0f;
        for (int i = 1; i < 25; i++) { // top cap, one triangle between each pair of first-ring points
            mDrawOrder[orderCounter++] = (short) i;
            mDrawOrder[orderCounter++] = (short) ((i + 1));
            mDrawOrder[orderCounter++] = (short) 0;
        }
        // Ring k (k = 0..16) holds vertex indices 1 + 25k to 25 + 25k. The highest index, 426,
        // fits easily in a short.
        for (int phi = 10; phi < 180; phi += 10) {
            float radPhi = (float) (phi * Math.PI / 180.0);
            float sinPhi = (float) (Math.sin(radPhi));
            float cosPhi = (float) (Math.cos(radPhi));
            // For example, phi = 90 gives v = 0.5, so the equator maps to the middle row of the
            // texture.
            float texPhi = phi / 180.0f; // from 0 to 1
            // each phi value "circle" has 25 points generated using theta
            for (int theta = 0; theta <= 360; theta += 15) {
                float radTheta = (float) (theta * Math.PI / 180.0);
                float sinTheta = (float) (Math.sin(radTheta));
                float cosTheta = (float) (Math.cos(radTheta));
                mPositions[counter++] = radius * sinPhi * cosTheta;
                mPositions[counter++] = radius * sinPhi * sinTheta;
                mPositions[counter++] = radius * cosPhi;
                // theta = 360 repeats the position of theta = 0 but gets u = 1 instead of 0. The
                // last strip of each ring therefore maps the end of the texture instead of running
                // back across all of it.
                float texTheta = theta / 360.0f;
                mTexCoords[texCounter++] = texTheta;
                mTexCoords[texCounter++] = texPhi;
            }
            if (phi != 10) { // every ring after the first is joined to the ring above it
                // counter / 3 is the vertex count so far, so currentPlace is the first index of
                // the ring just written. For example, after the phi = 20 ring there are 51
                // vertices, giving currentPlace 26 and prevPlace 1.
                int currentPlace = ((counter / 3) - 25);
                int prevPlace = currentPlace - 25;
                for (int j = prevPlace; j < currentPlace; j++) {
                    // Each quad between vertex j and the vertex 25 below it is split into two
                    // triangles that share the (j+1, j+25) diagonal.
                    mDrawOrder[orderCounter++] = (short) (j + 1);
                    mDrawOrder[orderCounter++] = (short) (j);
                    mDrawOrder[orderCounter++] = (short) (j + 25);
                    mDrawOrder[orderCounter++] = (short) (j + 25);
                    mDrawOrder[orderCounter++] = (short) (j + 25 + 1);
                    mDrawOrder[orderCounter++] = (short) (j + 1);
                }
            }
        }
        // bottom vertex will have last index
        mPositions[counter++] = 0f;
        mPositions[counter++] = 0f;
        mPositions[counter++] = -1 * radius;
        mTexCoords[texCounter++] = 0.5f;
        mTexCoords[texCounter++] = 1.0f;
        // The last ring starts at index 401, and every bottom triangle uses the bottom vertex 426.
        for (int i = 401; i < 426; i++) {
            mDrawOrder[orderCounter++] = (short) i;
            mDrawOrder[orderCounter++] = (short) 426;
            mDrawOrder[orderCounter++] = (short) ((i + 1));
        }
    }

    /**
     * GLES20 reads these client-side arrays directly from memory, so they must be direct buffers
     * in native byte order.
     */
    protected void populateBuffers() {
        // create a floating point buffer from the ByteBuffer
        mPositionsBuffer = ByteBuffer
                .allocateDirect(mPositions.length * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // add coordinates to the FloatBuffer
        mPositionsBuffer.put(mPositions);
        // set the buffer to read the first coordinate
        mPositionsBuffer.position(0);
        mTexCoordsBuffer = ByteBuffer
                .allocateDirect(mTexCoords.length * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // add coordinates to the FloatBuffer
        mTexCoordsBuffer.put(mTexCoords);
        // set the buffer to read the first coordinate
        mTexCoordsBuffer.position(0);
        // initialize byte buffer for the draw list
        mDrawListBuffer = ByteBuffer
                .allocateDirect(mDrawOrder.length * BYTES_PER_SHORT).order(ByteOrder.nativeOrder())
                .asShortBuffer();
        mDrawListBuffer.put(mDrawOrder);
        // put advances the position, and glDrawElements reads from the current position, so the
        // buffer is rewound to 0.
        mDrawListBuffer.position(0);
    }

    protected void compileShaders() {
        int vertexShader = ShaderCompiler.loadShader(GLES20.GL_VERTEX_SHADER, getVertexShaderCode());
        int fragmentShader = ShaderCompiler.loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShaderCode());
        mProgramID = ShaderCompiler.linkShaders(vertexShader, fragmentShader);
    }

    protected void setHandles() {
        // Each lookup returns -1 if the name is not an active variable in the linked program.
        mPositionsHandle = GLES20.glGetAttribLocation(mProgramID, "a_Position");
        mTexCoordsHandle = GLES20.glGetAttribLocation(mProgramID, "a_TexCoord");
        mTexHandle = GLES20.glGetUniformLocation(mProgramID, "u_Texture");
        mColorsHandle = GLES20.glGetUniformLocation(mProgramID, "u_Color");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramID, "u_MVPMatrix");
    }

    protected void setupGLProgram(float[] MMatrix, float[] MVPMatrix, int texDataHandle) {
        // All attribute pointers and uniforms are set again on every draw, because other objects
        // change this GL state between draws.
        GLES20.glUseProgram(mProgramID);
        GLES20.glEnableVertexAttribArray(mPositionsHandle);
        GLES20.glVertexAttribPointer(
                mPositionsHandle, POSITION_SIZE, GLES20.GL_FLOAT, false, POSITION_STRIDE, mPositionsBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordsHandle);
        GLES20.glVertexAttribPointer(
                mTexCoordsHandle, TEX_COORD_SIZE, GLES20.GL_FLOAT, false, TEX_COORD_STRIDE, mTexCoordsBuffer);
        //glActiveTexture (Activate texture 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // glBindTexture > used to enable the use of a particular texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texDataHandle); // Bind our texture to texture 0
        // Unit 0 matches the glActiveTexture call above.
        GLES20.glUniform1i(mTexHandle, 0); // Tell texture uniform sampler to use texture 0
        // Set the values to the u_Color in the shader code
        GLES20.glUniform4fv(mColorsHandle, 1, color, 0);
        // Pass in the combined matrix.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, MVPMatrix, 0);
    }

    /**
     * Encapsulates the OpenGL ES instructions for rendering our object
     */
    public void draw(float[] posVector, float radius, float angle, float[] vector,
                     int texDataHandle, float[] viewMatrix, float[] projMatrix) {
        // Transform to position of the star
        float[] modelMatrix = new float[16];
        // Matrix calls post-multiply, so a vertex is scaled first, then rotated by angle degrees
        // about vector, then translated. The unit sphere ends up with the given radius, centred at
        // posVector.
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, posVector[0], posVector[1], posVector[2]);
        Matrix.rotateM(modelMatrix, 0, angle,
                vector[0], vector[1], vector[2]);
        Matrix.scaleM(modelMatrix, 0, radius, radius, radius);
        // Create MVP from model, view, proj
        float[] MVPMatrix = new float[16];
        OrbitRenderer.updateMVP(modelMatrix, viewMatrix, projMatrix, MVPMatrix);
        setupGLProgram(modelMatrix, MVPMatrix, texDataHandle); // pass in data to GL program
        // The 0.999 threshold treats an alpha of 1 as opaque. This check and the one after drawing
        // must agree, so blending is only switched off after it was switched on.
        if (color[3] < 0.999f) { // translucent so allow blending
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        // Draws all 2547 indices, which is 849 triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mDrawOrder.length,
                GLES20.GL_UNSIGNED_SHORT, mDrawListBuffer);
        if (color[3] < 0.999f) { // turn blending off again to allow solid objects to be drawn on top
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // Leaves the attribute arrays disabled, so the next object's draw starts from a known
        // state.
        disableAttribArrays();
    }

    private void disableAttribArrays() {
        GLES20.glDisableVertexAttribArray(mPositionsHandle);
        GLES20.glDisableVertexAttribArray(mTexCoordsHandle);
    }

}
