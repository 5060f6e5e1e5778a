/*
 * Wraps a GL10 and forwards every call to it. For matrix calls it also repeats the same operation
 * on a software copy of the modelview, projection and texture stacks, so the current matrix of
 * each can be read back with getMatrix. Each tracked call first forwards to the wrapped GL. It
 * then changes the top slot of the stack chosen by the last glMatrixMode call, using
 * android.opengl.Matrix. Fixed-point variants are turned into floats first. The temp and product
 * buffers are shared scratch space, so calls must come from one thread at a time.
 */
package com.alvetra.android.ar;

import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL10 wrapper: every call goes on to the wrapped GL, and the modelview,
 * projection and texture matrices are also kept here in software so that
 * they can be read back (see MatrixGrabber).
 */
public class MatrixTrackingGL implements GL, GL10 {

	static final int DEPTH = 32;	// stack depth per matrix mode

	GL10 gl;
	int matrixMode;						// 0 modelview, 1 projection, 2 texture
	/**
	 * One flat array per mode holding DEPTH column-major 4x4 matrices, 16 floats each. The live
	 * matrix of a mode starts at index depth[mode] * 16. For example, after two pushes it is at
	 * floats 32..47.
	 */
	float[][] stacks = new float[3][DEPTH * 16];
	/**
	 * Push level per mode, starting at 0. Pushes must stay below DEPTH and be matched by pops,
	 * because slots are addressed directly from this value.
	 */
	int[] depth = new int[3];
	/**
	 * Scratch matrix built from call arguments (frustum, ortho, converted fixed-point input)
	 * before it is multiplied in.
	 */
	float[] temp = new float[16];
	/**
	 * Holds the result of multiplyMM. That result must not overlap its inputs, so it is copied
	 * back over the top slot afterwards.
	 */
	float[] product = new float[16];

	public MatrixTrackingGL(GL gl) {
		this.gl = (GL10) gl;
		// Only slot 0 of each stack is set to identity, which matches GL's starting state. Later
		// slots are filled by glPushMatrix before they are used.
		for (int i = 0; i < 3; i++)
			Matrix.setIdentityM(stacks[i], 0);
	}

	/** Copies the top matrix of the current mode into m. */
	public void getMatrix(float[] m, int offset) {
		// Reads the mode last selected with glMatrixMode. MatrixGrabber therefore sets the mode
		// just before calling this.
		System.arraycopy(current(), top(), m, offset, 16);
	}

	float[] current() {
		return stacks[matrixMode];
	}

	int top() {
		// Float offset of the current mode's top matrix inside its stack array.
		return depth[matrixMode] * 16;
	}

	// current = current * m, as GL does
	void multiply(float[] m, int offset) {
		// Post-multiplies like GL, current = current * m. A translate issued after a rotate
		// therefore moves along the rotated axes.
		Matrix.multiplyMM(product, 0, current(), top(), m, offset);
		System.arraycopy(product, 0, current(), top(), 16);
	}

	static float f(int x) {
		// Converts GL 16.16 fixed point to float, where 65536 is 1.0. For example, 98304 becomes
		// 1.5 and -32768 becomes -0.5.
		return x / 65536.0f;
	}

	static void fixed(int[] m, int offset, float[] out, int outOffset) {
		// Converts all 16 entries one by one with f. The order is unchanged because GL fixed-point
		// and float matrices share the same column-major layout.
		for (int i = 0; i < 16; i++)
			out[outOffset + i] = f(m[offset + i]);
	}

	// matrix calls: passed on and tracked

	public void glFrustumf(float left, float right, float bottom, float top, float zNear, float zFar) {
		gl.glFrustumf(left, right, bottom, top, zNear, zFar);
		// Builds the same perspective matrix GL uses into temp, then multiplies it onto the
		// current top, just as glFrustum does.
		Matrix.frustumM(temp, 0, left, right, bottom, top, zNear, zFar);
		multiply(temp, 0);
	}

	public void glFrustumx(int left, int right, int bottom, int top, int zNear, int zFar) {
		gl.glFrustumx(left, right, bottom, top, zNear, zFar);
		// Each fixed-point bound is converted separately before the frustum is built.
		Matrix.frustumM(temp, 0, f(left), f(right), f(bottom), f(top), f(zNear), f(zFar));
		multiply(temp, 0);
	}

	public void glLoadIdentity() {
		gl.glLoadIdentity();
		// Resets only the top slot. Lower saved matrices of this mode are untouched.
		Matrix.setIdentityM(current(), top());
	}

	public void glLoadMatrixf(float[] m, int offset) {
		gl.glLoadMatrixf(m, offset);
		// Replaces the top matrix with the caller's 16 floats starting at offset.
		System.arraycopy(m, offset, current(), top(), 16);
	}

	public void glLoadMatrixf(FloatBuffer m) {
		gl.glLoadMatrixf(m);
		// Reads through a duplicate so the caller's buffer position does not move. The 16 floats
		// are read from the buffer's current position.
		m.duplicate().get(current(), top(), 16);
	}

	public void glLoadMatrixx(int[] m, int offset) {
		gl.glLoadMatrixx(m, offset);
		fixed(m, offset, current(), top());
	}

	public void glLoadMatrixx(IntBuffer m) {
		gl.glLoadMatrixx(m);
		int[] values = new int[16];
		// Reads 16 ints from the duplicate's position into a fresh array, leaving the caller's
		// buffer as it was.
		m.duplicate().get(values);
		fixed(values, 0, current(), top());
	}

	public void glMatrixMode(int mode) {
		gl.glMatrixMode(mode);
		// GL_MODELVIEW, GL_PROJECTION and GL_TEXTURE are consecutive constants, so this gives 0, 1
		// and 2, the indices of stacks and depth.
		matrixMode = mode - GL10.GL_MODELVIEW;
	}

	public void glMultMatrixf(float[] m, int offset) {
		gl.glMultMatrixf(m, offset);
		// The caller's array is read in place. multiply writes only to product and the top slot.
		multiply(m, offset);
	}

	public void glMultMatrixf(FloatBuffer m) {
		gl.glMultMatrixf(m);
		// Copies 16 floats into temp first, because multiplyMM needs an array, not a buffer.
		m.duplicate().get(temp);
		multiply(temp, 0);
	}

	public void glMultMatrixx(int[] m, int offset) {
		gl.glMultMatrixx(m, offset);
		// Fixed-point input is converted into temp before multiplying, so the caller's array is
		// left unchanged.
		fixed(m, offset, temp, 0);
		multiply(temp, 0);
	}

	public void glMultMatrixx(IntBuffer m) {
		gl.glMultMatrixx(m);
		int[] values = new int[16];
		m.duplicate().get(values);
		// Same as the array form once the 16 ints are copied out of a duplicate of the buffer.
		fixed(values, 0, temp, 0);
		multiply(temp, 0);
	}

	public void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar) {
		gl.glOrthof(left, right, bottom, top, zNear, zFar);
		// An orthographic matrix is post-multiplied, as glOrtho does.
		Matrix.orthoM(temp, 0, left, right, bottom, top, zNear, zFar);
		multiply(temp, 0);
	}

	public void glOrthox(int left, int right, int bottom, int top, int zNear, int zFar) {
		gl.glOrthox(left, right, bottom, top, zNear, zFar);
		Matrix.orthoM(temp, 0, f(left), f(right), f(bottom), f(top), f(zNear), f(zFar));
		multiply(temp, 0);
	}

	public void glPopMatrix() {
		gl.glPopMatrix();
		// Only the level moves back down. The popped slot keeps its old contents until the next
		// push overwrites it.
		depth[matrixMode]--;
	}

	public void glPushMatrix() {
		gl.glPushMatrix();
		// Copies the top into the next slot before raising the level. The new top starts equal to
		// the one it saves, just as glPushMatrix does.
		System.arraycopy(current(), top(), current(), top() + 16, 16);
		depth[matrixMode]++;
	}

	public void glRotatef(float angle, float x, float y, float z) {
		gl.glRotatef(angle, x, y, z);
		// Matrix.rotateM with an offset rotates the top matrix in place, post-multiplying. The
		// angle is in degrees, as in GL.
		Matrix.rotateM(current(), top(), angle, x, y, z);
	}

	public void glRotatex(int angle, int x, int y, int z) {
		gl.glRotatex(angle, x, y, z);
		// The angle and axis are each converted from 16.16 fixed point before rotating.
		Matrix.rotateM(current(), top(), f(angle), f(x), f(y), f(z));
	}

	public void glScalef(float x, float y, float z) {
		gl.glScalef(x, y, z);
		// Scales the top matrix in place, so later vertices are scaled by x, y and z along the
		// current axes.
		Matrix.scaleM(current(), top(), x, y, z);
	}

	public void glScalex(int x, int y, int z) {
		gl.glScalex(x, y, z);
		Matrix.scaleM(current(), top(), f(x), f(y), f(z));
	}

	public void glTranslatef(float x, float y, float z) {
		gl.glTranslatef(x, y, z);
		// Translates the top matrix in place, post-multiplying the same way GL does.
		Matrix.translateM(current(), top(), x, y, z);
	}

	public void glTranslatex(int x, int y, int z) {
		gl.glTranslatex(x, y, z);
		Matrix.translateM(current(), top(), f(x), f(y), f(z));
	}

	// everything else is passed on

	public void glActiveTexture(int texture) { gl.glActiveTexture(texture); }
	/**
	 * From here on the wrapper forwards calls unchanged. None of these calls touch matrixMode,
	 * depth or stacks.
	 */
	public void glAlphaFunc(int func, float ref) { gl.glAlphaFunc(func, ref); }
	public void glAlphaFuncx(int func, int ref) { gl.glAlphaFuncx(func, ref); }
	public void glBindTexture(int target, int texture) { gl.glBindTexture(target, texture); }
	public void glBlendFunc(int sfactor, int dfactor) { gl.glBlendFunc(sfactor, dfactor); }
	public void glClear(int mask) { gl.glClear(mask); }
	public void glClearColor(float red, float green, float blue, float alpha) { gl.glClearColor(red, green, blue, alpha); }
	public void glClearColorx(int red, int green, int blue, int alpha) { gl.glClearColorx(red, green, blue, alpha); }
	public void glClearDepthf(float depth) { gl.glClearDepthf(depth); }
	public void glClearDepthx(int depth) { gl.glClearDepthx(depth); }
	public void glClearStencil(int s) { gl.glClearStencil(s); }
	public void glClientActiveTexture(int texture) { gl.glClientActiveTexture(texture); }
	public void glColor4f(float red, float green, float blue, float alpha) { gl.glColor4f(red, green, blue, alpha); }
	public void glColor4x(int red, int green, int blue, int alpha) { gl.glColor4x(red, green, blue, alpha); }
	public void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) { gl.glColorMask(red, green, blue, alpha); }
	public void glColorPointer(int size, int type, int stride, Buffer pointer) { gl.glColorPointer(size, type, stride, pointer); }
	public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data) { gl.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data); }
	public void glCompressedTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int imageSize, Buffer data) { gl.glCompressedTexSubImage2D(target, level, xoffset, yoffset, width, height, format, imageSize, data); }
	public void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height, int border) { gl.glCopyTexImage2D(target, level, internalformat, x, y, width, height, border); }
	public void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) { gl.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height); }
	public void glCullFace(int mode) { gl.glCullFace(mode); }
	public void glDeleteTextures(int n, int[] textures, int offset) { gl.glDeleteTextures(n, textures, offset); }
	public void glDeleteTextures(int n, IntBuffer textures) { gl.glDeleteTextures(n, textures); }
	public void glDepthFunc(int func) { gl.glDepthFunc(func); }
	public void glDepthMask(boolean flag) { gl.glDepthMask(flag); }
	public void glDepthRangef(float zNear, float zFar) { gl.glDepthRangef(zNear, zFar); }
	public void glDepthRangex(int zNear, int zFar) { gl.glDepthRangex(zNear, zFar); }
	public void glDisable(int cap) { gl.glDisable(cap); }
	public void glDisableClientState(int array) { gl.glDisableClientState(array); }
	/**
	 * Drawing uses the wrapped GL's own matrices. The copies kept here are only for reading back.
	 */
	public void glDrawArrays(int mode, int first, int count) { gl.glDrawArrays(mode, first, count); }
	public void glDrawElements(int mode, int count, int type, Buffer indices) { gl.glDrawElements(mode, count, type, indices); }
	public void glEnable(int cap) { gl.glEnable(cap); }
	public void glEnableClientState(int array) { gl.glEnableClientState(array); }
	public void glFinish() { gl.glFinish(); }
	public void glFlush() { gl.glFlush(); }
	public void glFogf(int pname, float param) { gl.glFogf(pname, param); }
	public void glFogfv(int pname, float[] params, int offset) { gl.glFogfv(pname, params, offset); }
	public void glFogfv(int pname, FloatBuffer params) { gl.glFogfv(pname, params); }
	public void glFogx(int pname, int param) { gl.glFogx(pname, param); }
	public void glFogxv(int pname, int[] params, int offset) { gl.glFogxv(pname, params, offset); }
	public void glFogxv(int pname, IntBuffer params) { gl.glFogxv(pname, params); }
	public void glFrontFace(int mode) { gl.glFrontFace(mode); }
	public void glGenTextures(int n, int[] textures, int offset) { gl.glGenTextures(n, textures, offset); }
	public void glGenTextures(int n, IntBuffer textures) { gl.glGenTextures(n, textures); }
	/**
	 * Errors are reported by the wrapped GL only. The tracked stacks have no error state of their
	 * own.
	 */
	public int glGetError() { return gl.glGetError(); }
	public void glGetIntegerv(int pname, int[] params, int offset) { gl.glGetIntegerv(pname, params, offset); }
	public void glGetIntegerv(int pname, IntBuffer params) { gl.glGetIntegerv(pname, params); }
	public java.lang.String glGetString(int name) { return gl.glGetString(name); }
	public void glHint(int target, int mode) { gl.glHint(target, mode); }
	public void glLightModelf(int pname, float param) { gl.glLightModelf(pname, param); }
	public void glLightModelfv(int pname, float[] params, int offset) { gl.glLightModelfv(pname, params, offset); }
	public void glLightModelfv(int pname, FloatBuffer params) { gl.glLightModelfv(pname, params); }
	public void glLightModelx(int pname, int param) { gl.glLightModelx(pname, param); }
	public void glLightModelxv(int pname, int[] params, int offset) { gl.glLightModelxv(pname, params, offset); }
	public void glLightModelxv(int pname, IntBuffer params) { gl.glLightModelxv(pname, params); }
	public void glLightf(int light, int pname, float param) { gl.glLightf(light, pname, param); }
	public void glLightfv(int light, int pname, float[] params, int offset) { gl.glLightfv(light, pname, params, offset); }
	public void glLightfv(int light, int pname, FloatBuffer params) { gl.glLightfv(light, pname, params); }
	public void glLightx(int light, int pname, int param) { gl.glLightx(light, pname, param); }
	public void glLightxv(int light, int pname, int[] params, int offset) { gl.glLightxv(light, pname, params, offset); }
	public void glLightxv(int light, int pname, IntBuffer params) { gl.glLightxv(light, pname, params); }
	public void glLineWidth(float width) { gl.glLineWidth(width); }
	public void glLineWidthx(int width) { gl.glLineWidthx(width); }
	public void glLogicOp(int opcode) { gl.glLogicOp(opcode); }
	public void glMaterialf(int face, int pname, float param) { gl.glMaterialf(face, pname, param); }
	public void glMaterialfv(int face, int pname, float[] params, int offset) { gl.glMaterialfv(face, pname, params, offset); }
	public void glMaterialfv(int face, int pname, FloatBuffer params) { gl.glMaterialfv(face, pname, params); }
	public void glMaterialx(int face, int pname, int param) { gl.glMaterialx(face, pname, param); }
	public void glMaterialxv(int face, int pname, int[] params, int offset) { gl.glMaterialxv(face, pname, params, offset); }
	public void glMaterialxv(int face, int pname, IntBuffer params) { gl.glMaterialxv(face, pname, params); }
	public void glMultiTexCoord4f(int target, float s, float t, float r, float q) { gl.glMultiTexCoord4f(target, s, t, r, q); }
	public void glMultiTexCoord4x(int target, int s, int t, int r, int q) { gl.glMultiTexCoord4x(target, s, t, r, q); }
	public void glNormal3f(float nx, float ny, float nz) { gl.glNormal3f(nx, ny, nz); }
	public void glNormal3x(int nx, int ny, int nz) { gl.glNormal3x(nx, ny, nz); }
	public void glNormalPointer(int type, int stride, Buffer pointer) { gl.glNormalPointer(type, stride, pointer); }
	public void glPixelStorei(int pname, int param) { gl.glPixelStorei(pname, param); }
	public void glPointSize(float size) { gl.glPointSize(size); }
	public void glPointSizex(int size) { gl.glPointSizex(size); }
	public void glPolygonOffset(float factor, float units) { gl.glPolygonOffset(factor, units); }
	public void glPolygonOffsetx(int factor, int units) { gl.glPolygonOffsetx(factor, units); }
	public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) { gl.glReadPixels(x, y, width, height, format, type, pixels); }
	public void glSampleCoverage(float value, boolean invert) { gl.glSampleCoverage(value, invert); }
	public void glSampleCoveragex(int value, boolean invert) { gl.glSampleCoveragex(value, invert); }
	public void glScissor(int x, int y, int width, int height) { gl.glScissor(x, y, width, height); }
	public void glShadeModel(int mode) { gl.glShadeModel(mode); }
	public void glStencilFunc(int func, int ref, int mask) { gl.glStencilFunc(func, ref, mask); }
	public void glStencilMask(int mask) { gl.glStencilMask(mask); }
	public void glStencilOp(int fail, int zfail, int zpass) { gl.glStencilOp(fail, zfail, zpass); }
	public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) { gl.glTexCoordPointer(size, type, stride, pointer); }
	public void glTexEnvf(int target, int pname, float param) { gl.glTexEnvf(target, pname, param); }
	public void glTexEnvfv(int target, int pname, float[] params, int offset) { gl.glTexEnvfv(target, pname, params, offset); }
	public void glTexEnvfv(int target, int pname, FloatBuffer params) { gl.glTexEnvfv(target, pname, params); }
	public void glTexEnvx(int target, int pname, int param) { gl.glTexEnvx(target, pname, param); }
	public void glTexEnvxv(int target, int pname, int[] params, int offset) { gl.glTexEnvxv(target, pname, params, offset); }
	public void glTexEnvxv(int target, int pname, IntBuffer params) { gl.glTexEnvxv(target, pname, params); }
	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) { gl.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels); }
	public void glTexParameterf(int target, int pname, float param) { gl.glTexParameterf(target, pname, param); }
	public void glTexParameterx(int target, int pname, int param) { gl.glTexParameterx(target, pname, param); }
	public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) { gl.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels); }
	public void glVertexPointer(int size, int type, int stride, Buffer pointer) { gl.glVertexPointer(size, type, stride, pointer); }
	public void glViewport(int x, int y, int width, int height) { gl.glViewport(x, y, width, height); }
}
