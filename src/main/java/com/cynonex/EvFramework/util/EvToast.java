/*
 * Queues toast requests from any thread and shows them on the main looper, at most one batch per
 * S_TOAST_TIME. show() appends to s_toastList under s_syncObj and starts a worker thread when none
 * is running. The worker posts s_mainThreadRunnable, sleeps 1500 ms, and repeats until it finds
 * the list empty. The main-thread runnable shows either every queued toast or only the newest,
 * depending on s_bCancelPreviousWhenShow, then clears the list.
 */
package com.cynonex.EvFramework.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class EvToast
{
	public static final int LENGTH_SHORT = 0;
	public static final int LENGTH_LONG = 1;

	private static final long S_TOAST_TIME = 1500;
	public static int LENGTH_DEFAULT = LENGTH_SHORT;

	private static boolean s_bCancelPreviousWhenShow = true;

	private static List<_ToastData> s_toastList = new ArrayList<_ToastData>();
	/**
	 * True while no worker is running; it is read and written only under s_syncObj, so show()
	 * starts at most one worker at a time.
	 */
	private static boolean s_threadFinishFlag = true;
	private static Runnable s_threadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			do
			{
				synchronized (s_syncObj)
				{
					// Testing emptiness and setting the flag in one locked block means any show()
					// after this point finds the flag true and starts a fresh worker.
					if (s_toastList.isEmpty())
					{
						s_threadFinishFlag = true;
						return;
					}
				}

				s_handler.post(s_mainThreadRunnable);
				try
				{
					Thread.sleep(S_TOAST_TIME);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			} while (true);
		}
	};

	private static Runnable s_mainThreadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (s_syncObj)
			{
				// With cancelling on, three queued calls yield one toast showing the last text;
				// with it off, all three are shown.
				if (!s_bCancelPreviousWhenShow)
				{
					for (int i=0; i<s_toastList.size(); i++)
					{
						_ToastData toastData = s_toastList.get(i);
						Toast.makeText(toastData.context, toastData.text, toastData.duration).show();
					}
					s_toastList.clear();
				}
				else
				{
					if (!s_toastList.isEmpty())
					{
						_ToastData toastData = s_toastList.get(s_toastList.size() - 1);
						Toast.makeText(toastData.context, toastData.text, toastData.duration).show();
						s_toastList.clear();
					}
				}
			}
		}
	};

	private static Handler s_handler = new Handler(Looper.getMainLooper());
	private static Object s_syncObj = new Object();

	public static void setCancelPreviousWhenShow(boolean bCancelPreviousWhenShow)
	{
		s_bCancelPreviousWhenShow = bCancelPreviousWhenShow;
	}

	public static boolean isCancelPreviousWhenShow()
	{
		return s_bCancelPreviousWhenShow;
	}
     
	public static void show(Context context, int resId)
	{
		show(context, resId, LENGTH_DEFAULT);
	}
     
	public static void show(Context context, int resId, int iDuration)
	{
		show(context, context.getText(resId), iDuration);
	}
     
	public static void show(Context context, CharSequence text)
	{
		show(context, text, LENGTH_DEFAULT);
	}

	public static void show(Context context, CharSequence text, int iDuration)
	{
		synchronized (s_syncObj)
		{
			s_toastList.add(new _ToastData(context, text, iDuration));
			if (s_threadFinishFlag)
			{
				s_threadFinishFlag = false;
				(new Thread(s_threadRunnable)).start();
			}
		}
	}

	private static class _ToastData
	{
		public Context context = null;
		public CharSequence text = null;
		public int duration = 0;

		public _ToastData(Context context, CharSequence text, int duration)
		{
			this.context = context;
			this.text = text;
			this.duration = duration;
		}
	}
}
