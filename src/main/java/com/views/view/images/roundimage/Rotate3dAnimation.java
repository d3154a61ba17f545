package com.views.view.images.roundimage;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation {
	private final float fromDegrees;
	private final float toDegrees;
	private final float depth;
	private Camera camera;
	private float pivotX;
	private float pivotY;
	private boolean accumulate = false;
	private final boolean reverse;
	private float lastDegrees = 0;
	public enum RotateType {
		RotateX,
		RotateY,
		RotateZ
	}
	
	/**
	 * Axis defaults to Z and can only be changed from within this package.
	 */
	RotateType rotateType = RotateType.RotateZ;

	/**
	 * Creates a new 3D rotation. The rotation is defined by its start angle
	 * and its end angle. Both angles are in degrees. The rotation is performed
	 * around a center point on the 2D space, defined by a pair of X and Y
	 * coordinates, called centerX and centerY.
	 * 
	 * @param fromDegrees the start angle of the 3D rotation
	 * @param toDegrees the end angle of the 3D rotation
	 * @param centerX the X center of the 3D rotation
	 * @param centerY the Y center of the 3D rotation
	 */
	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ,
			boolean reverse) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.pivotX = centerX;
		this.pivotY = centerY;
		this.depth = depthZ;
		this.reverse = reverse;
	}

	private void rotateCamera(Camera camera,float degree){
		switch(rotateType){
		case RotateX:
			camera.rotateX(degree);
			break;
		case RotateY:
			camera.rotateY(degree);
			break;
		case RotateZ:
			camera.rotateZ(degree);
			break;
		}
	}
	@Override
	protected synchronized void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in interpolatedTime, e.g. from 0 to 90 at 0.5 gives 45.
		final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		final float centerX = pivotX;
		final float centerY = pivotY;
		// Set in initialize, so this must not run before initialize.
		final Camera camera = this.camera;

		final Matrix matrix = t.getMatrix();

		// save and restore keep each frame's rotation from carrying into the camera state of the
		// next.
		camera.save();
		// When accumulating, rotates by the angle stored on the previous frame; otherwise by the current angle
		if (accumulate) {
			rotateCamera(camera, lastDegrees);
			lastDegrees = degrees;
		} else {
			rotateCamera(camera, degrees);
		}
		camera.getMatrix(matrix);
		camera.restore();

		// Moves the pivot to the origin before the rotation and back afterwards, so the view turns
		// around (centerX, centerY) instead of its top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}

	public void setPivot(int x, int y) {
		this.pivotX = x;
		this.pivotY = y;
	}
	
	public boolean getAccumulate() {
		return accumulate;
	}

	public void setAccumulate(boolean accumulate) {
		this.accumulate = accumulate;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// A fresh Camera on every initialize, so restarting begins from a clean camera state.
		camera = new Camera();
	}

	@Override
	public void setDuration(long durationMillis) {
		super.setDuration(durationMillis);
	}

}
