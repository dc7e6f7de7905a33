/*
 * Pull-to-refresh table view whose constructors, after building the base class, set the Chinese
 * prompt texts and arrow images of its top and bottom drag views. Both ends share the release,
 * loading and failure texts. Only the drag prompt (pull down vs. pull up) and the arrow image
 * (down vs. up) differ.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;

import com.cynonex.EvFramework.EvUIKit.view.EvTableView;
import com.cynonex.EvFramework.EvUIKit.view.widget.EvDragUpdateTableView;
import com.cynonex.EvFramework.res.style.EvStyleTableView;
import com.cynonex.common.R;

public class DragUpdateTableView extends EvDragUpdateTableView
{
	public DragUpdateTableView(Context context)
	{
		super(context);
		init(context);
	}

	public DragUpdateTableView(Context context, EvTableView.EvTableViewType type)
	{
		super(context, type);
		init(context);
	}

	public DragUpdateTableView(Context context, EvStyleTableView style)
	{
		super(context, style);
		init(context);
	}

	private void init(Context context)
	{
		// The cast requires the base class to supply DragView instances at both ends; the
		// load-finish text is set to null.
		DragView dragView = (DragView)getDragViewTop();
		dragView.setTextDragToLoad("下拉刷新");
		dragView.setTextReleaseToLoad("松开刷新");
		dragView.setTextLoading("正在刷新...");
		dragView.setTextLoadFinish(null);
		dragView.setTextLoadFailed("更新失败，请重试");
		dragView.setArrowImage(context.getResources().getDrawable(R.drawable.arrow_down));
		
		DragView bottomDragView = (DragView)getDragViewBottom();
		bottomDragView.setTextDragToLoad("上拉刷新");
		bottomDragView.setTextReleaseToLoad("松开刷新");
		bottomDragView.setTextLoading("正在刷新...");
		bottomDragView.setTextLoadFinish(null);
		bottomDragView.setTextLoadFailed("更新失败，请重试");
		bottomDragView.setArrowImage(context.getResources().getDrawable(R.drawable.arrow_up));
	}
}
