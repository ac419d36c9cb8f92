/*
 * Interpolator made of two parabolic bumps, the second half as high as the first, with 0
 * everywhere else.
 */
package com.brabevia.kmeditor.listutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

/**
 * 下落回弹插值器：前 1/4 与 1/2~3/4 区间各有一段抛物线，其余为 0
 */
public class DropBounceInterpolator implements Interpolator
{

	public DropBounceInterpolator()
	{}

	public DropBounceInterpolator(Context context, AttributeSet attrs)
	{
	}

	@Override
	public float getInterpolation(float time)
	{
		if (time < 1.0f / 4)
		{
			// Zero at t=0 and t=1/4, peaking at 0.6 when t=1/8.
			return -38.4f * (float) Math.pow(time - (1.0f / 8), 2) + 0.6f;
		} else if (time >= 1.0f / 2 && time < 1.0f / 2 + 1.0f / 4)
		{
			// Zero at t=1/2 and t=3/4, peaking at 0.3 when t=5/8.
			return -19.2f * (float) Math.pow(time - (5.0f / 8), 2) + 0.3f;
		} else
		{
			return 0.0f;
		}
	}
}
