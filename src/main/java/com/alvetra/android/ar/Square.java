package com.alvetra.android.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A quad textured with a bitmap: x from -1 to 1, y from -1/ratio to 1/ratio.
 */
public class Square {

	public float ratio;		// width / height of the image

	Bitmap image;
	int[] textures = new int[1];
	FloatBuffer vertices;
	FloatBuffer texCoords;

	public Square(Bitmap image) {
		this.image = image;
		ratio = (float) image.getWidth() / image.getHeight();

		float h = 1 / ratio;
		// triangle strip: bottom left, bottom right, top left, top right
		vertices = buffer(new float[] { -1, -h, 0,  1, -h, 0,  -1, h, 0,  1, h, 0 });
		// the first bitmap row is t = 0
		texCoords = buffer(new float[] { 0, 1,  1, 1,  0, 0,  1, 0 });
	}

	static FloatBuffer buffer(float[] values) {
		FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		b.put(values).position(0);
		return b;
	}

	// GLES 1.0 wants power of two sizes
	static int pow2(int n) {
		int p = 1;
		while (p < n && p < 1024)
			p <<= 1;
		return p;
	}

	public void loadGLTexture(GL10 gl, Context context) {
		Bitmap scaled = Bitmap.createScaledBitmap(image, pow2(image.getWidth()), pow2(image.getHeight()), true);

		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, scaled, 0);

		if (scaled != image)
			scaled.recycle();
	}

	public void draw(GL10 gl) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// the image may be transparent; bitmaps are premultiplied
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
