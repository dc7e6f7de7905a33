/*
 * One listener serves both a dialog's button and its cancel, and either way it ends the given
 * activity.
 */
package com.galtevik;

import android.app.Activity;
import android.content.DialogInterface;

/** Finishes the activity when its dialog is confirmed or cancelled. */
final class FinishListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
	private final Activity activityToFinish;

	FinishListener(Activity activityToFinish)
	{
		this.activityToFinish = activityToFinish;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		activityToFinish.finish();
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		activityToFinish.finish();
	}
}
