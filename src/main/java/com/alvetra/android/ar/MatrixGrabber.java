package com.alvetra.android.ar;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads the current matrices back from a MatrixTrackingGL. The arrays are
 * filled in place, so references to them stay up to date.
 */
public class MatrixGrabber {

	public float[] mModelView = new float[16];
	public float[] mProjection = new float[16];

	public void getCurrentModelView(GL10 gl) {
		MatrixTrackingGL tracking = (MatrixTrackingGL) gl;
		tracking.glMatrixMode(GL10.GL_MODELVIEW);
		tracking.getMatrix(mModelView, 0);
	}

	public void getCurrentProjection(GL10 gl) {
		MatrixTrackingGL tracking = (MatrixTrackingGL) gl;
		tracking.glMatrixMode(GL10.GL_PROJECTION);
		tracking.getMatrix(mProjection, 0);
	}
}
