/*
 * Builds a horizontal bar of tab buttons and keeps caller-chosen tab indices separate from button
 * positions. addTab wraps each button in its own RelativeLayout child and registers it with an
 * EvTabButtonGroup, together with a TabData holding the caller's index. Every lookup then scans
 * the group's positions to translate between the two. The check-change and checked-click callbacks
 * set up in init are translated the same way before they reach the listeners registered here, with
 * -1 meaning no tab.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cynonex.EvFramework.EvUIKit.view.EvButton;
import com.cynonex.EvFramework.EvUIKit.view.EvTabButtonGroup;
import com.cynonex.EvFramework.util.EvSkinManager;

public class BottomView extends LinearLayout
{
	private Context m_context = null;
	private OnTabChangedListener m_listenerOnTabChanged = null;
	private OnCheckedTabClickListener m_listenerOnCheckedTabClick = null;

	private EvTabButtonGroup m_tabGroup = null;

	/**
	 * Attached to each button as its group data; tabIndex is the caller's id, which can differ
	 * from the button's position in the group.
	 */
	private static class TabData
	{
		int tabIndex = -1;
	}

	public static class TabStyle
	{
		public String text = null;
		/**
		 * A drawable id of 0 leaves that state out of the background built in setupButton.
		 */
		public int drawableIdIcon = 0;
		public int drawableIdNormal = 0;
		public int drawableIdHighlight = 0;
		public int paddingLeft = 0;
		public int paddingTop = 0;
		public int paddingRight = 0;
		public int paddingBottom = 0;
	}
	
	public interface OnTabChangedListener
	{
		void onTabChanged(int newTabIndex, int oldTabIndex);
	}

	public interface OnCheckedTabClickListener
	{
		void onCheckedTabClick(int tabIndex);
	}

	public BottomView(Context context)
	{
		super(context);
		this.init(context);
	}

	public void setOnTabChangedListener(OnTabChangedListener listener)
	{
		m_listenerOnTabChanged = listener;
	}
	
	public void setOnCheckedTabClickListener(OnCheckedTabClickListener listener)
	{
		m_listenerOnCheckedTabClick = listener;
	}

	public void addTab(int tabIndex, TabStyle style)
	{
		// Negative indices are ignored because -1 is what the callbacks report for no tab;
		// duplicate indices are not rejected.
		if(tabIndex >= 0)
		{
			TabData td = new TabData();
			td.tabIndex = tabIndex;

			EvButton button = new EvButton(m_context);
			setupButton(button, style);
			m_tabGroup.addButton(button, td);

			RelativeLayout layoutTmp = new RelativeLayout(m_context);
			// Every wrapper gets weight 1, so the wrappers split the bar's width equally and each
			// button is centered inside its share.
			LinearLayout.LayoutParams lpTmp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
			lpTmp.gravity = Gravity.CENTER;

			addView(layoutTmp, lpTmp);

			RelativeLayout.LayoutParams lpButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpButton.addRule(RelativeLayout.CENTER_IN_PARENT);
			layoutTmp.addView(button, lpButton);
		}
	}
	
	public int getTabCount()
	{
		return m_tabGroup.getButtonCount();
	}

	public void removeTab(int tabIndex)
	{
		int index = -1;

		// There is no break here, so with duplicate tab indices the last matching button is
		// removed, while setCheckedTab picks the first.
		for(int i=0; i<m_tabGroup.getButtonCount(); i++)
		{
			if(((TabData)m_tabGroup.getButtonData(i)).tabIndex == tabIndex)
				index = i;
		}

		if(index >= 0)
		{
			// The wrapper is found through the button's parent before the group drops the button
			// at this position.
			removeView((View)m_tabGroup.getButton(index).getParent());
			m_tabGroup.removeButton(index);
		}		
	}

	public void removeAllTab()
	{
		m_tabGroup.removeAllButton();
		removeAllViews();
	}
	
	public void setCheckedTab(int tabIndex)
	{
		setCheckedTab(tabIndex, false);
	}

	public void setCheckedTab(int tabIndex, boolean bAnimateClick)
	{
		int index = -1;

		for(int i=0; i<m_tabGroup.getButtonCount(); i++)
		{
			TabData td = (TabData)m_tabGroup.getButtonData(i);
			if(td.tabIndex == tabIndex)
			{
				index = i;
				break;
			}
		}

		// If no button carries tabIndex, -1 is passed through to the group.
		m_tabGroup.setCheckedButton(index, bAnimateClick);
	}

	public int getCheckedTabIndex()
	{
		int tabIndex;

		// Reports -1 when the group has no checked button.
		if(m_tabGroup.getCheckedButtonIndex() >= 0)
		{
			TabData td = (TabData)m_tabGroup.getButtonData(m_tabGroup.getCheckedButtonIndex());
			tabIndex = td.tabIndex;
		}
		else
			tabIndex = -1;

		return tabIndex;
	}

	private void init(Context context)
	{
		m_context = context;
		setOrientation(LinearLayout.HORIZONTAL);

		m_tabGroup = new EvTabButtonGroup();
		m_tabGroup.setOnCheckChangeListener(new EvTabButtonGroup.OnCheckChangeListener() {
			@Override
			public void onCheckChange(int newIndex, int oldIndex) {
				if(m_listenerOnTabChanged != null)
				{
					int newTabIndex = -1;
					int oldTabIndex = -1;

					if(newIndex >= 0)
					{
						newTabIndex = ((TabData)m_tabGroup.getButtonData(newIndex)).tabIndex;
					}

					if(oldIndex >= 0)
					{
						oldTabIndex = ((TabData)m_tabGroup.getButtonData(oldIndex)).tabIndex;
					}

					m_listenerOnTabChanged.onTabChanged(newTabIndex, oldTabIndex);
				}
			}
		});

		m_tabGroup.setOnCheckedButtonClickListener(new EvTabButtonGroup.OnCheckedButtonClickListener() {
			@Override
			public void onCheckedButtonClick(int index) {
				if(index >= 0 && m_listenerOnCheckedTabClick != null)
				{
					m_listenerOnCheckedTabClick.onCheckedTabClick(((TabData)m_tabGroup.getButtonData(index)).tabIndex);
				}
			}
		});
	}

	private void setupButton(EvButton button, TabStyle style)
	{
		button.setText(style.text != null ? style.text : "");
		button.setPadding(style.paddingLeft, style.paddingTop, style.paddingRight, style.paddingBottom);

		StateListDrawable sld = new StateListDrawable();
		// An unchecked, unpressed button shows the normal image, and both the pressed and the
		// checked states show the highlight image. Every entry requires the enabled state, so a
		// disabled button matches none of them.
		if(style.drawableIdNormal != 0)
			sld.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_enabled, -android.R.attr.state_pressed}, EvSkinManager.getDrawable(style.drawableIdNormal));
		if(style.drawableIdHighlight != 0)
			sld.addState(new int[] {-android.R.attr.state_checked, android.R.attr.state_enabled, android.R.attr.state_pressed}, EvSkinManager.getDrawable(style.drawableIdHighlight));
		if(style.drawableIdHighlight != 0)
			sld.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_enabled}, EvSkinManager.getDrawable(style.drawableIdHighlight));
		button.setBackgroundDrawable(sld);
	}
}
