package quaviVel.app.exoplanetsEVO2;

public class CelestialSphere extends StarSphere
{

    /**
     * The texture is tinted by the per-vertex colour.
     */
    private static final String FRAGMENT_SHADER_CODE =
        "precision mediump float;" +
        "uniform sampler2D u_Texture;" +
        "varying vec4 v_Color;" +
        "varying vec2 v_TexCoord;" +
        "void main() {"+
            "    gl_FragColor = (v_Color * texture2D(u_Texture, v_TexCoord));"+
        "}";

    @Override protected String getFragmentShaderCode()
    {
        return FRAGMENT_SHADER_CODE;
    }


    public CelestialSphere(int texScale)        // texScale scales the texture coordinates in u,v
    {
        buildSphere(texScale);
        populateBuffers();  // inherited
        compileShaders();   // inherited
        setHandles();       // inherited
    }


    protected void buildSphere(int texScale)
    {
        // With dPhi = 10 and dTheta = 15, Niter = 24 and there are Nphi = 17 rings from 10° to
        // 170°, so NPoints = 25*17 + 2 = 427.
        float radius=1.0f, dPhi=10, dTheta=15;  // texScale scales the texture coordinates in u,v
        int Niter = (int)(360.0f/dTheta), Nphi = (int)(180.0f/dPhi) - 1;  // azimuthal steps per ring, and number of rings excluding the poles
        int NPoints = (Niter+1)*Nphi + 2;   // Niter+1 points per ring (seam point duplicated for the texture), times number of
        // rings, plus top and bottom vertices
        if (NPoints > Short.MAX_VALUE)
        {
            // Indices are stored as short, so larger vertex counts would wrap when cast.
            throw new RuntimeException("The number of points generated for these values of dPhi, dTheta exceeds 2^15 - 1.");  // safety barrier to prevent
            // short indices above 32767
        }
        // Fixed for the default steps: 24 top-fan triangles, 16 bands of 2*25 and 25 bottom-fan
        // triangles make 849. It must be updated if dPhi or dTheta change.
        int Ntriangs = 50*17 - 1;  // 50 triangles per band, over 17 bands including both polar caps, less one

        mPositions   = new float[3*(NPoints)];
        mDrawOrder   = new short[3*Ntriangs];  // 3 indices per triangle
        mTexCoords   = new float[2*NPoints];  // 2D texture uv-map per vertex
        int posCount = 0, idxCount = 0, texCount = 0, pt1, pt2, pt3;
        float phi, theta, s, t;

        mPositions[posCount++] = 0.0f; mPositions[posCount++] = 0.0f;  // top of sphere is x,y = 0
        mPositions[posCount++] = radius;
        mTexCoords[texCount++] = 0.5f;
        mTexCoords[texCount++] = 0.0f;
        for(int i = 1; i < Niter+1; i++)
        {   // fan of triangles around the top vertex, one between each pair of first-ring points
            mDrawOrder[idxCount++] = (short) i;
            mDrawOrder[idxCount++] = 0;
            mDrawOrder[idxCount++] = (short) (i+1);
        }

        for(int i = (int)dPhi; i < 180; i+=(int)dPhi)
        {
            phi = (float)(Math.PI*i/180.0);
            float sinPhi = (float)Math.sin(phi), cosPhi = (float)Math.cos(phi);
            // t spans 0..texScale while s spans 0..2*texScale, matching the 180° by 360° extent.
            t   = texScale*i/180.0f;
            for( int j = 0; j <= 360; j+=(int)dTheta) // go over each value of theta, including 360 degrees to close the texture seam
            {
                theta = (float)( Math.PI*j/180.0 );
                float sinTheta = (float)Math.sin(theta), cosTheta = (float)Math.cos(theta);
                mPositions[posCount++] = radius*sinPhi*cosTheta;  // vertex coordinates
                mPositions[posCount++] = radius*sinPhi*sinTheta;
                mPositions[posCount++] = radius*cosPhi;
                // texture coordinates: note scale 2* in s to keep true aspect ratio like with Mercator projection
                s = texScale*2*j/360.0f;
                mTexCoords[texCount++] = s;
                mTexCoords[texCount++] = t;
            }
            // The first ring has no ring above it, only the top fan.
            if (i != (int)dPhi)  // sort out polygon indices
            {
                // After a ring is appended, posCount/3 is the vertex count, so currentPlace is the
                // current ring's first index and prevPlace the previous ring's; for the second ring
                // these are 26 and 1.
                int currentPlace = posCount/3-(Niter+1), prevPlace = currentPlace - (Niter+1);
                for (int k=prevPlace; k<currentPlace; k++)  // two triangles per quad between the previous and the current ring
                {
                    pt1 = k+1;
                    pt2 = k+(Niter+1);
                    pt3 = k ;
                    mDrawOrder[idxCount++] = (short) pt1;
                    mDrawOrder[idxCount++] = (short) pt2;
                    mDrawOrder[idxCount++] = (short) pt3;
                    pt1 = k+(Niter+1);
                    pt2 = k+1;
                    pt3 = k+(Niter+2);
                    mDrawOrder[idxCount++] = (short) pt1;
                    mDrawOrder[idxCount++] = (short) pt2;
                    mDrawOrder[idxCount++] = (short) pt3;
                }
            }
        }
        // bottom node
        mPositions[posCount++] = 0.0f; mPositions[posCount++] = 0.0f;
        mPositions[posCount++] = -radius;
        mTexCoords[texCount++] = 0.5f;
        mTexCoords[texCount++] = texScale;  // the end of the rings' t range, as the top's 0 is its start
        // bottomPlace is the bottom vertex index (426 by default) and lastRingPlace the first
        // vertex of the last ring (401).
        int bottomPlace = NPoints-1, lastRingPlace = bottomPlace - (Niter+1);
        for (int i=lastRingPlace; i<bottomPlace; i++)
        {   // fan of triangles around the bottom vertex
            mDrawOrder[idxCount++] = (short) i;
            mDrawOrder[idxCount++] = (short) (i+1);
            mDrawOrder[idxCount++] = (short) bottomPlace;
        }
    }
}
