/*
 * Keeps two lyric rows: a showing row that is highlighted word by word as playback advances and
 * scrolls horizontally, and a preview row below it holding the following line, centred. Each
 * onUpdateToVirtualStep expires the showing line, then refills it from the preview (or from the
 * data source after a jump), then loads a new preview that starts after the showing line ends.
 * Word views are built only when a line is near its start. Positions are kept in virtual units,
 * derived from pixel widths through the content width. Lines are read through loadOneLine, which
 * sets a shared flag once the data source is exhausted, and that flag stops all further loading.
 */
package com.cynonex.MobileKTV.intonation.view.KaraokeLyricView;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.MobileKTV.intonation.view.KaraokeLyricViewBase;
import com.cynonex.MobileKTV.intonation.view.KaraokeLyricWordData;

import java.util.ArrayList;
import java.util.List;

/**
 * 歌词视图上会有两行歌词，随音乐播放同步显示歌词，支持自定义样式
 */
public class KaraokeLyricViewTypeFlexiblePointer extends KaraokeLyricViewBase {
	/**
	 * Row indices passed to the base class's per-row word view lists; LineNum (2) is reported
	 * through getLyricLineNum.
	 */
	private static final int LineIndexShowing = 0;
	private static final int LineIndexPreview = 1;
	private static final int LineNum = LineIndexPreview + 1;
	
	/**
	 * Fraction of the view's virtual width at which the showing line's current position is held
	 * while it scrolls.
	 */
	private float _pointerTolerancePos = 0.6f;
	public void setPointerTolerancePos(float value) {
		_pointerTolerancePos = value;
	}
	public float getPointerTolerancePos() {
		return _pointerTolerancePos;
	}
	
	private LyricStyle _lyricStylePreviewNormal = null;
	public void setLyricStylePreviewNormal(LyricStyle value) {
		_lyricStylePreviewNormal = value;
	}
	public LyricStyle getLyricStylePreviewNormal() {
		return _lyricStylePreviewNormal;
	}

	public KaraokeLyricViewTypeFlexiblePointer(Context context) {
		super(context);
		init(context);
	}
	
	public KaraokeLyricViewTypeFlexiblePointer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		
	}
	
	public KaraokeLyricViewTypeFlexiblePointer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@Override
	protected int getLyricLineNum() {
		return LineNum;
	}

	@Override
	protected void onStart() {
	}

	@Override
	protected void onUpdateToVirtualStep(long curVirtualStep) {
		// Pixel widths are needed to convert word widths into virtual units, so nothing happens
		// before the view has a size.
		if (getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		// Pixels per virtual unit across the content area; e.g. 1080 px wide with 40 px margins
		// and a virtual size of 2000 gives 0.5.
		float fUnitX = (float) (getWidth() - getContentMargin().left - getContentMargin().right) / getSelfVirtualSize(); 
		
		if (getLyricWordViewDataCount(LineIndexShowing) > 0) {
			// Once the showing line has ended plus the after-stop margin, its views are removed
			// and the list cleared, which triggers a reload below.
			if (curVirtualStep > _lineVirtualOffsetShowing + _lineVirtualLengthShowing + getVirtualStepAfterStop()) {
				requestUpdate();
				removeAllLyricWordViewData(LineIndexShowing);
				_listLyricWordDataShowing.clear();
			}
		}
			
		if (!_bNoNextLyricFlag) {
			if (_listLyricWordDataShowing.isEmpty() 
					|| curVirtualStep > _lineVirtualOffsetShowing + _lineVirtualLengthShowing + getVirtualStepAfterStop())
			{
				requestUpdate();
				_listLyricWordDataShowing.clear();
				removeAllLyricWordViewData(LineIndexShowing);
				
				// The preview line is promoted only if it has not itself already expired;
				// otherwise, for example after a jump forward, a fresh line is loaded at the
				// current step.
				if (!_listLyricWordDataPreview.isEmpty()
						&& curVirtualStep <= _lineVirtualOffsetPreview + _lineVirtualLengthPreview + getVirtualStepAfterStop()) 
				{
					for (int i = 0; i < _listLyricWordDataPreview.size(); ++i) {
						_listLyricWordDataShowing.add(_listLyricWordDataPreview.get(i));
					}
				}
				else {
					loadOneLine(_listLyricWordDataShowing, curVirtualStep);
				}
			
				_lineVirtualXShowing = 0;
				_lineVirtualOffsetShowing = 0;
				_lineVirtualLengthShowing = 0;
				if (!_listLyricWordDataShowing.isEmpty()) {
					_lineVirtualOffsetShowing = _listLyricWordDataShowing.get(0).virtualOffset;
					KaraokeLyricWordData dataTmp = _listLyricWordDataShowing.get(_listLyricWordDataShowing.size() - 1);
					_lineVirtualLengthShowing = dataTmp.virtualOffset + dataTmp.virtualLength - _lineVirtualOffsetShowing;
				}

				// The preview is emptied after every reload of the showing line so the next block
				// loads the line that follows the new showing one.
				removeAllLyricWordViewData(LineIndexPreview);
				if (!_listLyricWordDataPreview.isEmpty()) {
					_lineVirtualOffsetPreview = 0;
					_lineVirtualLengthPreview = 0;
					_listLyricWordDataPreview.clear();
				}
			}
		}
		
		if (!_bNoNextLyricFlag) {
			if (_listLyricWordDataPreview.isEmpty())
			{
				requestUpdate();
				// The preview starts at the first word after the showing line's end.
				loadOneLine(_listLyricWordDataPreview, _lineVirtualOffsetShowing + _lineVirtualLengthShowing + 1);
				_lineVirtualOffsetPreview = 0;
				_lineVirtualLengthPreview = 0;
				if (!_listLyricWordDataPreview.isEmpty()) {
					_lineVirtualOffsetPreview = _listLyricWordDataPreview.get(0).virtualOffset;
					KaraokeLyricWordData dataTmp = _listLyricWordDataPreview.get(_listLyricWordDataPreview.size() - 1);
					_lineVirtualLengthPreview = dataTmp.virtualOffset + dataTmp.virtualLength - _lineVirtualOffsetPreview;
				}
			}
		}
		
		if (getLyricWordViewDataCount(LineIndexShowing) == 0 && !_listLyricWordDataShowing.isEmpty()) {
			// Showing word views are created only once the step is within the lead-in before the
			// line's first word.
			if (curVirtualStep >= _lineVirtualOffsetShowing - getVirtualStepBeforeStart()) {
				requestUpdate();
				for (int i = 0; i < _listLyricWordDataShowing.size(); ++i) {
					LyricWordViewData viewData = new LyricWordViewData(_listLyricWordDataShowing.get(i), getLyricStyleNormal(), getLyricStyleHighlight());
					addLyricWordViewData(LineIndexShowing, viewData);
				}
				// The array is sized to the word count and filled by getLyricLineWidthInfo, whose
				// return value serves as the line's pixel width.
				_lineWordWidthShowing = new int[getLyricWordViewDataCount(LineIndexShowing)];
				_lineWidthShowing = getLyricLineWidthInfo(LineIndexShowing, _lineWordWidthShowing);
				
				for(int i = 0; i < _listLyricWordDataShowing.size(); ++i) {
					LyricWordViewData viewData = getLyricWordViewData(LineIndexShowing, i);
					// Each word is placed at its timing offset within the line, plus the scroll,
					// plus half its pixel width converted to virtual units, so virtualX marks the
					// word's centre.
					viewData.setVirtualX((long)(viewData.data.virtualOffset - _lineVirtualOffsetShowing + _lineVirtualXShowing + _lineWordWidthShowing[i] / 2 / fUnitX));
					viewData.setVirtualY((long)(getSelfVirtualSize() * LineYShowing));
				}
				if (bUseAnimation) {
					int tmpX = (getWidth() - getContentMargin().left - getContentMargin().right - _lineWidthShowing) / 2;
					long offsetY = (long) (getSelfVirtualSize() * (LineYPreview - LineYShowing));
					for(int i = 0; i < _listLyricWordDataShowing.size(); ++i) {
						LyricWordViewData viewData = getLyricWordViewData(LineIndexShowing, i);
						// The horizontal offset is the word's centred preview-row position minus
						// its new position, and the vertical offset is the gap between the two
						// rows, so each word moves from where the preview row laid it out.
						viewData.setNeedAnimation((long)((_lineWordWidthShowing[i] / 2 + tmpX) / fUnitX) - viewData.virtualX(), offsetY);
						tmpX += _lineWordWidthShowing[i];
					}
				}
			}
		}
		
		// Scrolling applies only while the line's remaining length exceeds the view. Once the step
		// passes the tolerance position, _lineVirtualXShowing is recomputed so that point stays
		// fixed, and every word's x is rebuilt with the same formula used when the views were
		// created.
		if (_lineVirtualLengthShowing + _lineVirtualXShowing > getSelfVirtualSize()) {
			if (curVirtualStep - _lineVirtualOffsetShowing + _lineVirtualXShowing > getSelfVirtualSize() * _pointerTolerancePos) {
				requestUpdate();
				_lineVirtualXShowing =  (long) (getSelfVirtualSize() * _pointerTolerancePos) - (curVirtualStep - _lineVirtualOffsetShowing);
				for(int i = 0; i < getLyricWordViewDataCount(LineIndexShowing); ++i) {
					LyricWordViewData viewData = getLyricWordViewData(LineIndexShowing, i);
					viewData.setVirtualX((long)(viewData.data.virtualOffset - _lineVirtualOffsetShowing + _lineVirtualXShowing + _lineWordWidthShowing[i] / 2 / fUnitX));
				}
			}
		}

		for(int i = 0; i < getLyricWordViewDataCount(LineIndexShowing); ++i) {
			LyricWordViewData viewData = getLyricWordViewData(LineIndexShowing, i);
			// Highlight fraction is 0 before the word, 1 after it, and proportional within it;
			// e.g. 30 steps into a 120-step word gives 0.25.
			float newHighlightPos = 1f;
			if (curVirtualStep < viewData.data.virtualOffset) {
				newHighlightPos = 0f;
			}
			else if (curVirtualStep >= viewData.data.virtualOffset && curVirtualStep <= viewData.data.virtualOffset + viewData.data.virtualLength) {
				newHighlightPos = (float)(curVirtualStep - viewData.data.virtualOffset) / viewData.data.virtualLength;
			}
			if (newHighlightPos != viewData.highlightPos()) {
				viewData.setHighlightPos(newHighlightPos);
				requestUpdate();
				// Scanning stops at the first word whose highlight is reset to 0, leaving later
				// words' values untouched.
				if (newHighlightPos == 0) {
					break;
				}
			}
		}
		
		if (getLyricWordViewDataCount(LineIndexPreview) == 0 && !_listLyricWordDataPreview.isEmpty()) {
			if (curVirtualStep >= _lineVirtualOffsetPreview - getVirtualStepBeforeStart()) {
				requestUpdate();
				for (int i = 0; i < _listLyricWordDataPreview.size(); ++i) {
					LyricWordViewData viewData = new LyricWordViewData(_listLyricWordDataPreview.get(i), getLyricStylePreviewNormal(), null);
					addLyricWordViewData(LineIndexPreview, viewData);
				}
				_lineWordWidthPreview = new int[getLyricWordViewDataCount(LineIndexPreview)];
				_lineWidthPreview = getLyricLineWidthInfo(LineIndexPreview, _lineWordWidthPreview);
				
				// Centres the preview line: e.g. 1000 px of content and a 600 px line gives a
				// start at 200, and each word's centre is at its half width past the running x.
				int tmpX = (getWidth() - getContentMargin().left - getContentMargin().right - _lineWidthPreview) / 2;
				for(int i = 0; i < _listLyricWordDataPreview.size(); ++i) {
					LyricWordViewData viewData = getLyricWordViewData(LineIndexPreview, i);
					viewData.setVirtualX((long)((_lineWordWidthPreview[i] / 2 + tmpX) / fUnitX));
					viewData.setVirtualY((long)(getSelfVirtualSize() * LineYPreview));
					tmpX += _lineWordWidthPreview[i];
				}
				
				if (bUseAnimation) {
					// Preview words animate in from the distance between their row and the bottom
					// of the view.
					long offsetY = (long) (getSelfVirtualSize() * (1 - LineYPreview));
					for(int i = 0; i < _listLyricWordDataPreview.size(); ++i) {
						LyricWordViewData viewData = getLyricWordViewData(LineIndexPreview, i);
						viewData.setNeedAnimation(0, offsetY);
					}
				}
			}
		}
	}

	@Override
	protected void onStop() {
		removeAllLyricWordViewData(LineIndexShowing);
		removeAllLyricWordViewData(LineIndexPreview);
		// Also clears the exhausted flag, since onStart does no resetting and a new run depends on
		// this.
		_bNoNextLyricFlag = false;
		_listLyricWordDataShowing.clear();
		_lineVirtualXShowing = 0;
		_lineVirtualOffsetShowing = 0;
		_lineVirtualLengthShowing = 0;
		_listLyricWordDataPreview.clear();
		_lineVirtualOffsetPreview = 0;
		_lineVirtualLengthPreview = 0;
	}

	@Override
	protected void onUpdateSetting() {
		removeAllLyricWordViewDataLine();
		onUpdateToVirtualStep(getCurVirtualStep());
	}

	/**
	 * Vertical positions of the two rows as fractions of the view's virtual size.
	 */
	private float LineYShowing = 0.3f;
	private boolean _bNoNextLyricFlag = false;
	private List<KaraokeLyricWordData> _listLyricWordDataShowing = new ArrayList<KaraokeLyricWordData>();
	private long _lineVirtualXShowing = 0;
	private long _lineVirtualOffsetShowing = 0;
	private long _lineVirtualLengthShowing = 0;
	private int _lineWidthShowing = 0;
	private int[] _lineWordWidthShowing = null;
	
	private float LineYPreview = 0.7f;
	private List<KaraokeLyricWordData> _listLyricWordDataPreview = new ArrayList<KaraokeLyricWordData>();
	private long _lineVirtualOffsetPreview = 0;
	private long _lineVirtualLengthPreview = 0;
	private int _lineWidthPreview = 0;
	private int[] _lineWordWidthPreview = null;

	private void init(Context context) {
		setPointerTolerancePos(0.6f);
		
		LyricStyle styleShowingNormal = new LyricStyle();
		styleShowingNormal.textSize = EvFrameworkResManager.getInstance().styleCommon().textSizeBig;
		styleShowingNormal.textColor = Color.WHITE;
		styleShowingNormal.shadowColor = Color.LTGRAY;
		setLyricStyleNormal(styleShowingNormal);
		
		LyricStyle styleShowingHighlight = new LyricStyle();
		styleShowingHighlight.textSize = styleShowingNormal.textSize;
		styleShowingHighlight.textColor = Color.BLUE;
		styleShowingHighlight.shadowColor = Color.WHITE;
		setLyricStyleHighlight(styleShowingHighlight);
		
		LyricStyle stylePreviewNormal = new LyricStyle();
		stylePreviewNormal.textSize = EvFrameworkResManager.getInstance().styleCommon().textSizeNormal;
		stylePreviewNormal.textColor = Color.rgb(192, 192, 192);
		stylePreviewNormal.shadowColor = Color.rgb(128, 128, 128);
		setLyricStylePreviewNormal(stylePreviewNormal);
	}

	/**
	 * Appends words starting after offset up to and including the next LastWord word. If the
	 * source returns null first, the list holds a partial line and the exhausted flag is set.
	 */
	private void loadOneLine(List<KaraokeLyricWordData> list, long offset) {
		KaraokeLyricWordData data = getDataSource().getNextLyricAfterVirtualOffset(offset);
		while(data != null) {
			list.add(data);
			if (data.flag == KaraokeLyricWordData.WordFlag.LastWord) {
				break;
			}
			data = getDataSource().getNextLyricAfterVirtualOffset(data.virtualOffset + 1);
		}
		if (data == null) {
			_bNoNextLyricFlag = true;
		}
	}
}
