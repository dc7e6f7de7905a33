/*
 * Shows intonation tones one line at a time, where a line is the run of tones the data source
 * returns until one flagged LastWord, and moves a pointer along that line. onStart resets the line
 * state. Each onUpdateToVirtualStep then does four things in order: it drops the line once the
 * step passes its end, loads the next line, creates tone views when the line is near, and scrolls
 * them. onUpdatePointerLevel places the pointer using the same line offset and scroll value
 * (_lineVirtualX), so both methods share that state. The first tone of the following line is
 * fetched ahead so the view can switch lines before the current one expires.
 */
package com.cynonex.MobileKTV.intonation.view.IntonationView;

import android.content.Context;
import android.util.AttributeSet;

import com.cynonex.MobileKTV.intonation.view.IntonationToneData;
import com.cynonex.MobileKTV.intonation.view.IntonationViewBase;

import java.util.ArrayList;
import java.util.List;

public class IntonationViewTypeFlexiblePointer extends IntonationViewBase {
	/**
	 * Fraction of the view's virtual width at which the pointer is held once a line scrolls; init
	 * replaces the 0 default with 0.6.
	 */
	private float _pointerTolerancePos = 0f;
	public void setPointerTolerancePos(float value) {
		_pointerTolerancePos = value;
	}
	public float getPointerTolerancePos() {
		return _pointerTolerancePos;
	}

	public IntonationViewTypeFlexiblePointer(Context context) {
		super(context);
		init(context);
	}
	
	public IntonationViewTypeFlexiblePointer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public IntonationViewTypeFlexiblePointer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	protected void onStart() {
		_nextLineToneData = null;
		// Starts the pointer halfway through the data source's level range.
		setPointerLevel(getDataSource().getToneLevelTotal() / 2);
		_bNoNextToneDataFlag = false;
		_listToneData.clear();
		_lineVirtualX = 0;
		_lineVirtualOffset = 0;
		_lineVirtualLength = 0;
	
	}

	@Override
	protected void onUpdateToVirtualStep(long curVirtualStep) {

		if (getToneViewDataCount() > 0) {
			// Drops the tone views once the step is past the line end plus the after-stop margin,
			// so the next block sees an empty list and reloads.
			if (curVirtualStep >= _lineVirtualOffset + _lineVirtualLength + getVirtualStepAfterStop()) {
				requestUpdate();
				_listToneData.clear();
				removeAllToneViewData();
			}
		}
		
		if (!_bNoNextToneDataFlag) {
			// A line is reloaded when none is held, when the current line has expired, or when the
			// step is within the minimum lead-in of the prefetched next line.
			if (_listToneData.isEmpty() 
				|| curVirtualStep > _lineVirtualOffset + _lineVirtualLength + getVirtualStepAfterStop()
				|| (_nextLineToneData != null && curVirtualStep >= _nextLineToneData.virtualOffset - getVirtualStepBeforeStartMin())) 
			{
				requestUpdate();
				_listToneData.clear();
				removeAllToneViewData();
				IntonationToneData td = _nextLineToneData;
				if (td == null) {
					td = getDataSource().getNextToneAfterVirtualOffset(curVirtualStep);
				}
				while(td != null) {
					_listToneData.add(td);
					if( td.flag == IntonationToneData.ToneFlag.LastWord) {
						// Prefetches the first tone after this line; a null result means no more
						// lines, so later reloads are skipped.
						_nextLineToneData = getDataSource().getNextToneAfterVirtualOffset(td.virtualOffset + 1);
						if (_nextLineToneData == null) {
							_bNoNextToneDataFlag = true;
						}
						break;
					}
					else {
						td = getDataSource().getNextToneAfterVirtualOffset(td.virtualOffset + 1);
					}
				}
				// The source ran out before a LastWord tone, so this partial line is the last one.
				if (td == null) {
					_bNoNextToneDataFlag = true;
				}
				_lineVirtualX = 0;
				// -1 marks "no line"; it is kept only when the list stayed empty.
				_lineVirtualOffset = -1;
				_lineVirtualLength = -1;
				if (!_listToneData.isEmpty()) {
					_lineVirtualOffset = _listToneData.get(0).virtualOffset;
					IntonationToneData tdLast = _listToneData.get(_listToneData.size() - 1);
					_lineVirtualLength = tdLast.virtualOffset + tdLast.virtualLength - _lineVirtualOffset;
				}
			}
		}
		
		if (!_listToneData.isEmpty()) {
			if (getToneViewDataCount() == 0) {
				// Views appear only once the step is within the lead-in before the line's first
				// tone.
				if (curVirtualStep >= _lineVirtualOffset - getVirtualStepBeforeStart()) {
					requestUpdate();
					for(int i = 0; i < _listToneData.size(); ++i) {
						IntonationToneData td = _listToneData.get(i);
						ToneViewData tvd = new ToneViewData(td);
						tvd.virtualX = td.virtualOffset - _lineVirtualOffset + _lineVirtualX;
						addToneViewData(tvd);
					}
				}
			}
			
			// Stays -1 when no tone covers the current step.
			getPointerViewData().levelRef = -1;
			for(int i = 0; i < getToneViewDataCount(); ++i) {
				ToneViewData tvdTmp = getToneViewData(i);
				if (curVirtualStep >= tvdTmp.data.virtualOffset && curVirtualStep <= tvdTmp.data.virtualOffset + tvdTmp.data.virtualLength) {
					requestUpdate();
					getPointerViewData().levelRef = tvdTmp.data.level;
					tvdTmp.updateToVirtualOffset(curVirtualStep - tvdTmp.data.virtualOffset
							, Math.abs(getPointerViewData().level - tvdTmp.data.level) / getPointerOffsetTolerance() == 0);
					break;
				}
			}
			
			// Scroll the line so the pointer stays at the tolerance position once the line is wider than the view
			if (_lineVirtualLength + _lineVirtualX > getSelfVirtualSize()) {
				// Example: size 1000, pos 0.6, 700 steps into the line gives _lineVirtualX = 600 -
				// 700 = -100, so the pointer x (700 + -100) stays at 600. Scrolling stops once the
				// line's end fits inside the view.
				if (curVirtualStep - _lineVirtualOffset > getSelfVirtualSize() * _pointerTolerancePos) {
					requestUpdate();
					_lineVirtualX =  (long) (getSelfVirtualSize() * _pointerTolerancePos) - (curVirtualStep - _lineVirtualOffset);
				}
			}
			
			for(int i = 0; i < getToneViewDataCount(); ++i) {
				ToneViewData tvd = getToneViewData(i);
				tvd.virtualX = getToneViewData(i).data.virtualOffset - _lineVirtualOffset + _lineVirtualX;
				tvd.updateToVirtualOffset(curVirtualStep - tvd.data.virtualOffset);
			}
			
			setPointerLevel(getPointerViewData().level);
		}
	}

	@Override
	protected void onUpdatePointerLevel(int level, PointerLevelMatchType matchType) {
		// Level 0 is used before the first tone or when no tone views exist.
		if (getToneViewDataCount() == 0 || getCurVirtualStep() < getToneViewData(0).data.virtualOffset) {
			level = 0;
		}
		PointerViewData data = getPointerViewData();
		long newVirtualX = getCurVirtualStep() - _lineVirtualOffset + _lineVirtualX;
		if (newVirtualX < 0) {
			newVirtualX = 0;
		}
		// Past the line's end, -1 is passed on as the level.
		if (newVirtualX > _lineVirtualX + _lineVirtualLength) {
			level = -1;
		}
		if (newVirtualX != data.virtualX) {
			data.virtualX = newVirtualX;
			requestUpdate();
		}
		super.onUpdatePointerLevel(level, matchType);
	}
	
	@Override
	protected void onStop() {
		// Line state is not cleared here; onStart does that.
		getPointerViewData().level = -1;
		removeAllToneViewData();
	}
 
	@Override
	protected void onUpdateSetting() {
		removeAllToneViewData();
		// Rebuilds the tone views for the current step, because the views were removed but the
		// line list was kept.
		onUpdateToVirtualStep(getCurVirtualStep());
	}
 
	private boolean _bNoNextToneDataFlag = false;
	private List<IntonationToneData> _listToneData = new ArrayList<IntonationToneData>();
	private IntonationToneData _nextLineToneData = null;
	private long _lineVirtualX = 0;
	private long _lineVirtualOffset = 0;
	private long _lineVirtualLength = 0;
 
	private void init(Context context) {
		setPointerTolerancePos(0.6f);
	}
}
