/*
 * Animates a Circle's angle from 0 up to the target. Each frame sets the target times the
 * interpolated time (target 180 at time 0.5 gives 90) and requests a layout.
 */
package com.pelsavio.mainui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CircleAngleAnimation extends Animation {
	private Circle circle;
	private float NewAngle;

	public CircleAngleAnimation(Circle circle, int NewAngle) {
		this.NewAngle = NewAngle;
		this.circle = circle;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float angle = NewAngle * interpolatedTime;
		circle.setAngle(angle);
		circle.requestLayout();
	}

	public float getNewAngle() {
		return NewAngle;
	}

	public void setNewAngle(float newAngle) {
		NewAngle = newAngle;
	}
}
