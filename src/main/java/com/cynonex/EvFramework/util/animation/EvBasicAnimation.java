/*
 * Animation that linearly interpolates camera rotations, translation, scale, skew and alpha
 * between each From and To field by the interpolated time, pivoting about the view's center.
 * initialize() must run first, since it records the size and creates the Camera that
 * applyTransformation() uses. Each frame the camera rotations fill the matrix and the center is
 * shifted to the origin. Translation, scale and skew are then appended in that order, and the
 * center is shifted back.
 */
package com.cynonex.EvFramework.util.animation;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.Transformation;

import com.cynonex.EvFramework.util.EvAnimation;

public class EvBasicAnimation extends EvAnimation
{
	public float rotateXFrom = 0.0f;
	public float rotateXTo = 0.0f;
	public float rotateYFrom = 0.0f;
	public float rotateYTo = 0.0f;
	public float rotateZFrom = 0.0f;
	public float rotateZTo = 0.0f;
	/**
	 * Fractions of the view's own size: translateXTo 0.5 on a 200 px wide view moves it 100 px at
	 * the end.
	 */
	public float translateXFrom = 0.0f;
	public float translateXTo = 0.0f;
	public float translateYFrom = 0.0f;
	public float translateYTo = 0.0f;
	/**
	 * Pixel offsets, applied only when all four fractional translate fields are zero.
	 */
	public int translatePixelXFrom = 0;
	public int translatePixelXTo = 0;
	public int translatePixelYFrom = 0;
	public int translatePixelYTo = 0;
	public float scaleXFrom = 1.0f;
	public float scaleXTo = 1.0f;
	public float scaleYFrom = 1.0f;
	public float scaleYTo = 1.0f;
	public float skewXFrom = 0.0f;
	public float skewXTo = 0.0f;
	public float skewYFrom = 0.0f;
	public float skewYTo = 0.0f;
	public float alphaFrom = 1.0f;
	public float alphaTo = 1.0f;
	
	private int m_width = 0;
	private int m_height = 0;
	private Camera m_camera = null;
    
	public EvBasicAnimation()
	{
		super();
	}
	 
	public EvBasicAnimation(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	 
	@Override
	public void initialize(int iWidth, int iHeight, int iParentWidth, int iParentHeight)
	{
	    super.initialize(iWidth, iHeight, iParentWidth, iParentHeight);
	    m_width = iWidth;
	    m_height = iHeight;
	    m_camera = new Camera();
	}
	 
	@Override
	protected void applyTransformation(float fInterpolatedTime, Transformation outTransformation)
	{
		int iCenterX = m_width / 2;
		int iCenterY = m_height / 2;
		Matrix matrix = outTransformation.getMatrix();
		int iCameraDistance = 0;
		// save() and restore() bracket the rotations so each frame starts from an unrotated camera
		// instead of adding to the previous frame's angles.
		m_camera.save();
		if (rotateXFrom != 0.0f || rotateXTo != 0.0f)
		{
			m_camera.translate(0, 0, iCameraDistance);
			// Angles are in degrees; rotateXFrom 0 and rotateXTo 90 give 45 at half time.
			m_camera.rotateX(rotateXFrom + (rotateXTo - rotateXFrom) * fInterpolatedTime);
			m_camera.translate(0, 0, -iCameraDistance);
		}
		if (rotateYFrom != 0.0f || rotateYTo != 0.0f)
		{
			m_camera.translate(0, 0, iCameraDistance);
			m_camera.rotateY(rotateYFrom + (rotateYTo - rotateYFrom) * fInterpolatedTime);
			m_camera.translate(0, 0, -iCameraDistance);
		}
		if (rotateZFrom != 0.0f || rotateZTo != 0.0f)
		{
			m_camera.translate(0, 0, iCameraDistance);
			m_camera.rotateZ(rotateZFrom + (rotateZTo - rotateZFrom) * fInterpolatedTime);
			m_camera.translate(0, 0, -iCameraDistance);
		}
		m_camera.getMatrix(matrix);
		m_camera.restore();
		// Shifting the center to the origin first makes rotation, scale and skew pivot about the
		// view's center; the final postTranslate undoes the shift.
		matrix.preTranslate(-iCenterX, -iCenterY);
		if (translateXFrom != 0.0f || translateXTo != 0.0f || translateYFrom != 0.0f || translateYTo != 0.0f)
		{
			matrix.postTranslate(m_width * (translateXFrom + (translateXTo - translateXFrom) * fInterpolatedTime), m_height * (translateYFrom + (translateYTo - translateYFrom) * fInterpolatedTime));
		}
		else if (translatePixelXFrom != 0 || translatePixelXTo != 0 || translatePixelYFrom != 0 || translatePixelYTo != 0)
		{
			matrix.postTranslate(translatePixelXFrom + (translatePixelXTo - translatePixelXFrom) * fInterpolatedTime, translatePixelYFrom + (translatePixelYTo - translatePixelYFrom) * fInterpolatedTime);
		}
		// Scaling after the translation also scales the offset: a 10 px translation followed by a
		// scale of 2 moves the center 20 px.
		if (scaleXFrom != 1.0f || scaleXTo != 1.0f || scaleYFrom != 1.0f || scaleYTo != 1.0f)
		{
			matrix.postScale(scaleXFrom + (scaleXTo - scaleXFrom) * fInterpolatedTime, scaleYFrom + (scaleYTo - scaleYFrom) * fInterpolatedTime);
		}
		if (skewXFrom != 0.0f || skewXTo != 0.0f || skewYFrom != 0.0f || skewYTo != 0.0f)
		{
			matrix.postSkew(skewXFrom + (skewXTo - skewXFrom) * fInterpolatedTime, skewYFrom + (skewYTo - skewYFrom) * fInterpolatedTime);
		}
		// Alpha is only set when an endpoint differs from its default. Equal endpoints such as 0.5
		// and 0.5 hold alpha constant.
		if (alphaFrom != 1.0f || alphaTo != 1.0f)
		{
			outTransformation.setAlpha(alphaFrom + (alphaTo - alphaFrom) * fInterpolatedTime);
		}
		matrix.postTranslate(iCenterX, iCenterY);
	}
}
