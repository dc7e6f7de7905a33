package com.galtevik;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

/** Hands the points the decoder finds to the viewfinder, which draws them. */
final class ViewfinderResultPointCallback implements ResultPointCallback
{
	private final ViewfinderView viewfinderView;

	ViewfinderResultPointCallback(ViewfinderView viewfinderView)
	{
		this.viewfinderView = viewfinderView;
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint point)
	{
		viewfinderView.addPossibleResultPoint(point);
	}
}
