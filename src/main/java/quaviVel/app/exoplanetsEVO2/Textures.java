/*
 * Turns a drawable resource into a GL texture. It generates a handle, decodes the bitmap at its
 * native pixel size, binds the handle, sets linear filtering, uploads level 0 and frees the
 * bitmap. The handle is still bound to GL_TEXTURE_2D when the method returns.
 */
package quaviVel.app.exoplanetsEVO2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Loads drawables as GL textures. Must be called on the GL thread.
 */
public class Textures {

	// Load the drawable resourceId into a new 2D texture and return the texture's handle
	public static int loadTexture(Context context, int resourceId) {
		int[] textureHandle = new int[1];
		// One handle is requested into a one-element array; index 0 is the texture returned at the
		// end.
		GLES20.glGenTextures(1, textureHandle, 0);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;	// the texture keeps the image's own pixels
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);

		// Binding must come before the parameter and upload calls, since those act on whatever
		// texture is bound.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
		// Linear minification uses no mipmaps, so uploading only level 0 is enough for the texture
		// to be complete.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// texImage2D has already copied the pixels into GL, so the Java bitmap can be freed right
		// away.
		bitmap.recycle();

		return textureHandle[0];
	}
}
