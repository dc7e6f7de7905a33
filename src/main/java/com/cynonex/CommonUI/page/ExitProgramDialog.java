/*
 * Wraps an AlertDialog that asks the user to confirm leaving the program. Confirming finishes the
 * activity that was passed in, while "取消" only closes the dialog. The DialogInterface methods
 * forward to the wrapped dialog.
 */
package com.cynonex.CommonUI.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ExitProgramDialog implements DialogInterface{
	private AlertDialog mMessageDialog = null;
	
	private ExitProgramDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);  
        builder.setTitle("退出程序");
        builder.setMessage("确定退出程序");  
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			// The empty listener only gives the button its label; AlertDialog closes itself on any
			// button click.
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});  
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The context must be an Activity; any other Context type throws
				// ClassCastException when the user confirms.
				Activity activity = (Activity) context;
				activity.finish();
				
			}
		}); 
        mMessageDialog = builder.create();
	}
	
	public void show() {
		if (mMessageDialog != null) {
			mMessageDialog.show();
		}
	}
 
	public void hide() {
		if (mMessageDialog != null) {
			mMessageDialog.hide();
		}
	}
	
	/**
	 * Each call builds a new dialog; nothing is cached between calls.
	 */
	public static ExitProgramDialog getInstance(Context context) {
		return new ExitProgramDialog(context);
	}

	@Override
	public void cancel() {
		if (mMessageDialog != null) {
			mMessageDialog.cancel();
		}
		
	}

	@Override
	public void dismiss() {
		if (mMessageDialog != null) {
			mMessageDialog.dismiss();
		}
		
	}
}
