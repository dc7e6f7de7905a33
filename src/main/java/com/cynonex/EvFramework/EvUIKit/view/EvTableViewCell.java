/*
 * Implements a table-row cell as a FrameLayout that builds and positions its own children. It
 * stacks a ToggleButton background, a custom background container, a content container (icon, two
 * labels, accessory and optional edit-mode slots), optional expand views on the four sides and an
 * optional foreground view. onMeasure and onLayout size and place these children themselves, using
 * the package-visible cellWidthHint, cellHeightHint and cellMargin rather than the incoming
 * measure specs, so those fields must be set before the cell is measured. A tap toggles the
 * background button, whose listener sends the event to the cell-click listener in edit mode None
 * and to the edit-mode listener otherwise. Delete mode adds a delete button and a hidden confirm
 * button, and resetting the mode state hides the confirm button again.
 */
package com.cynonex.EvFramework.EvUIKit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cynonex.EvFramework.EvUIKit.EvMargin;
import com.cynonex.EvFramework.EvUIKit.EvUIKit;
import com.cynonex.EvFramework.R;
import com.cynonex.EvFramework.res.EvFrameworkResManager;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.EvFramework.util.animation.EvBasicAnimation;

public class EvTableViewCell extends FrameLayout
{
    /**
     * Reuse key for the owning table. It stays INVALID_REUSEID (-1) when the one-argument
     * constructor is used.
     */
    public int                      reuseId                     = INVALID_REUSEID;
    public static final int         INVALID_REUSEID             = -1;
    
    /**
     * Inner margin added on top of cellMargin around the content container. setContentMargin turns
     * null into EvMargin.Zero, so onMeasure and onLayout can read its fields without a null check.
     */
    private EvMargin                _contentLayoutMargin        = null;
    
    // --------------------------------------------------------------------------------------------

    public EvTableViewCell(Context context)
    {
        super(context);
        // init must run before anything else, because every accessor below dereferences the
        // subviews it creates.
        init(context);
    }
    
    public EvTableViewCell(Context context, int reuseId)
    {
        super(context);
        init(context);
        // Assigned after init; init never reads reuseId.
        this.reuseId = reuseId;
    }
    
    /**
     * Returns the edit mode to None, which tears down the delete buttons and hides the edit-mode
     * containers, and then runs the subclass hook. setCellEditMode does nothing when the mode is
     * unchanged, so a cell already in None only gets the hook.
     */
    public void prepareForReuse()
    {
        setCellEditMode(CellEditMode.None);
        onPrepareForReuse();
    }
    
    /**
     * Empty by default. It runs after the edit mode has been reset to None.
     */
    protected void onPrepareForReuse()
    {
        // override in subclass
    }
    
    public int section()
    {
        // Stays -1 until package code assigns cellSection.
        return cellSection;
    }
    
    public int row()
    {
        return cellRow;
    }
    
    public void setHighlightable(boolean value)
    {
        // Forwarded to the background toggle. When false, its onDraw paints the background with
        // the WILD_CARD state and skips the button's own drawing.
        _cellBackgroundView.bHighlightable = value;
    }
    
    public boolean isHighlightable()
    {
        return _cellBackgroundView.bHighlightable;
    }
    
    @Override
    public void setSelected(boolean selected)
    {
        // Maps selection to the checked state of the background toggle. The non-animated path
        // detaches the checked-change listener while the state changes, so no click callback
        // fires.
        _cellBackgroundView.setChecked(selected, false);
    }
    
    public void setSelected(boolean selected, boolean animated)
    {
        // With animated true the plain ToggleButton path runs with the listener attached, so a
        // real change of state fires onCheckedChanged and reaches the click or edit listener.
        _cellBackgroundView.setChecked(selected, animated);
    }
    
    @Override
    public boolean isSelected()
    {
        // Reads the toggle's checked state, not View's own selected flag.
        return _cellBackgroundView.isChecked();
    }
    
    public void setContentMargin(EvMargin margin)
    {
        if (margin == null)
        {
            _contentLayoutMargin = EvMargin.Zero;
        }
        else
        {
            _contentLayoutMargin = margin;
        }
    }
    
    public EvMargin getContentMargin()
    {
        return _contentLayoutMargin;
    }
    
    public void setCellBackgroundImage(Drawable drawable)
    {
        // The override wins over the image the table supplies through
        // setCellBackgroundImageForTableView; passing null falls back to the table image.
        _cellBackgroundView.setCellBackgroundViewImageOverride(drawable);
    }
    
    public Drawable getCellBackgroundImage()
    {
        return _cellBackgroundView.getCellBackgroundViewImageOverride();
    }
    
    public void setCustomBackgroundView(View view)
    {
        // Any previous custom background is detached first, so the container holds at most one
        // view set through this method.
        if (_customBackgroundView != null)
        {
            _customBackgroundViewContainer.removeView(_customBackgroundView);
        }
        _customBackgroundView = view;
        if (view != null)
        {
            // The container is measured and laid out to the full cell bounds, not inset by
            // cellMargin, so this view also covers the margin area.
            _customBackgroundViewContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
                                                                          LayoutParams.MATCH_PARENT));
        }
    }
    
    public View getCustomBackgroundView()
    {
        return _customBackgroundView;
    }
    
    public void setCustomForegroundView(View view)
    {
        if (_customForegroundView != null)
        {
            // The foreground is a direct child of the cell, added after the standard children, so
            // it is drawn over them.
            removeView(_customForegroundView);
        }
        _customForegroundView = view;
        if (view != null)
        {
            // onMeasure measures it at the full hint width and may grow the cell height to fit it;
            // onLayout stretches it over the whole cell.
            addView(view);
        }
    }
    
    public View getCustomForegroundView()
    {
        return _customForegroundView;
    }
    
    public void setCustomContentView(View view)
    {
        if (_customContentView != null)
        {
            _customContentViewContainer.removeView(_customContentView);
        }
        _customContentView = view;
        if (view != null)
        {
            // The content view shares the middle FrameLayout with the icon/label/accessory row and
            // is drawn above it.
            _customContentViewContainer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                                   FrameLayout.LayoutParams.MATCH_PARENT));
            // The container is shown only while a custom content view is set and is GONE once it
            // is cleared.
            _customContentViewContainer.setVisibility(VISIBLE);
        }
        else
        {
            _customContentViewContainer.setVisibility(GONE);
        }
    }
    
    public void setCustomIconView(View view)
    {
        if (_iconViewCustom != null)
        {
            _iconViewContainer.removeView(_iconViewCustom);
        }
        _iconViewCustom = view;
        if (view != null)
        {
            // Added beside the built-in icon in the same RelativeLayout, so both are drawn
            // centred. The built-in icon is not hidden here; it is hidden only while its
            // background is null. Adding without params gives a RelativeLayout.LayoutParams, so
            // the cast below holds.
            _iconViewContainer.addView(view);
            ((RelativeLayout.LayoutParams) view.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        }
    }
    
    public View getCustomIconView()
    {
        return _iconViewCustom;
    }
    
    public Button getIconView()
    {
        return _iconView;
    }
    
    public void setIconSize(int size)
    {
        // A positive size gives a fixed square. Any other value stores -1 and switches to
        // wrap_content; for example 0 becomes -1.
        if (size > 0)
        {
            _iconSize = size;
            // The existing layout params are changed in place without a requestLayout call, so the
            // new size shows at the next layout pass.
            _iconView.getLayoutParams().width = size;
            _iconView.getLayoutParams().height = size;
        }
        else
        {
            _iconSize = -1;
            _iconView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
            _iconView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        }
    }
    
    public int getIconSize()
    {
        return _iconSize;
    }
    
    public void setIconViewReserveSpace(boolean value)
    {
        // Read by updateSettings at every measure: when the icon has no background, true makes it
        // INVISIBLE and keeps its slot, while false makes it GONE and frees it.
        _iconViewReserveSpace = value;
    }
    
    public boolean isIconViewReserveSpace()
    {
        return _iconViewReserveSpace;
    }
    
    public void setIconMaskWithRoundedRect(boolean value)
    {
        _iconView.bMaskWithRoundedRect = value;
        // IconView.draw checks the flag on every draw, so an invalidate is enough to apply it.
        _iconView.invalidate();
    }
    
    public boolean isIconMaskWithRoundedRect()
    {
        return _iconView.bMaskWithRoundedRect;
    }
    
    public void setIconRoundedRectMaskSize(int sizeInPixel)
    {
        // Non-positive values are ignored and the previous radius stays.
        if (sizeInPixel > 0)
        {
            _iconView.cornerRadius = sizeInPixel;
            _iconView.invalidate();
        }
    }
    
    public int getIconRoundedRectMaskSize()
    {
        return _iconView.cornerRadius;
    }
    
    public void setCustomCenterMainLabel(View view)
    {
        if (_centerMainLabelCustom != null)
        {
            // The previous custom label is removed first. The built-in label stays in the
            // container and is hidden only when its text is empty.
            _centerMainLabelContainer.removeView(_centerMainLabelCustom);
        }
        _centerMainLabelCustom = view;
        if (view != null)
        {
            // The custom label spans the container's width and is centred in it.
            _centerMainLabelContainer.addView(view,
                                              new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                              RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) view.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        }
    }
    
    public View getCustomCenterMainLabel()
    {
        return _centerMainLabelCustom;
    }
    
    public TextView getCenterMainLabel()
    {
        return _centerMainLabel;
    }
    
    public void setCustomCenterSubLabel(View view)
    {
        if (_centerSubLabelCustom != null)
        {
            // Same replacement rule as the main label: remove the old view, then add the new one
            // full-width and centred.
            _centerSubLabelContainer.removeView(_centerSubLabelCustom);
        }
        _centerSubLabelCustom = view;
        if (view != null)
        {
            _centerSubLabelContainer.addView(view,
                                             new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                             RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) view.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        }
    }
    
    public View getCustomCenterSubLabel()
    {
        return _centerSubLabelCustom;
    }
    
    public TextView getCenterSubLabel()
    {
        return _centerSubLabel;
    }
    
    public void setCustomAccessoryView(View view)
    {
        if (_accessoryViewCustom != null)
        {
            // The previous custom accessory is removed first, and the new one is centred over the
            // built-in accessory button.
            _accessoryViewContainer.removeView(_accessoryViewCustom);
        }
        _accessoryViewCustom = view;
        if (view != null)
        {
            _accessoryViewContainer.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                                  RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) view.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        }
    }
    
    public View getCustomAccessoryView()
    {
        return _accessoryViewCustom;
    }
    
    public Button getAccessoryView()
    {
        return _accessoryView;
    }
    
    public void setExpandViewMargin(EvMargin margin)
    {
        // Stored as given with no null replacement. onMeasure and onLayout read its fields
        // whenever a visible expand view exists, so it must be non-null then.
        _expandViewMargin = margin;
    }
    
    public EvMargin getExpandViewMargin()
    {
        return _expandViewMargin;
    }
    
    public void setExpandViewLeft(View view)
    {
        // Expand views are direct children of the cell. They are measured and placed only in edit
        // modes None and DeleteDisabled, and their size shrinks the content area on that side.
        if (_expandViewLeft != null)
        {
            removeView(_expandViewLeft);
        }
        _expandViewLeft = view;
        if (_expandViewLeft != null)
        {
            addView(_expandViewLeft);
        }
    }
    
    public View getExpandViewLeft()
    {
        return _expandViewLeft;
    }
    
    public void setExpandViewTop(View view)
    {
        // Same replacement rule as the left expand view; the top view is measured at the full
        // width between the outer margins.
        if (_expandViewTop != null)
        {
            removeView(_expandViewTop);
        }
        _expandViewTop = view;
        if (_expandViewTop != null)
        {
            addView(_expandViewTop);
        }
    }
    
    public View getExpandViewTop()
    {
        return _expandViewTop;
    }
    
    public void setExpandViewRight(View view)
    {
        // Same replacement rule; the right view is measured at most as wide as the cell minus the
        // outer margins.
        if (_expandViewRight != null)
        {
            removeView(_expandViewRight);
        }
        _expandViewRight = view;
        if (_expandViewRight != null)
        {
            addView(_expandViewRight);
        }
    }
    
    public View getExpandViewRight()
    {
        return _expandViewRight;
    }
    
    public void setExpandViewBottom(View view)
    {
        // Same replacement rule; the bottom view gets the full inner width, like the top view.
        if (_expandViewBottom != null)
        {
            removeView(_expandViewBottom);
        }
        _expandViewBottom = view;
        if (_expandViewBottom != null)
        {
            addView(_expandViewBottom);
        }
    }
    
    public View getExpandViewBottom()
    {
        return _expandViewBottom;
    }
    
    // --------------------------------------------------------------------------------------------
    
    /* packet */
    EvMargin                        cellMargin                  = EvMargin.Zero;
    /* packet */
    int                             cellSection                 = -1;
    /* packet */
    int                             cellRow                     = -1;
    
    /**
     * Outer inset of the cell. The background toggle is laid out inside it, and both content
     * offsets start from it.
     */
    protected EvMargin getCellMargin()
    {
        return cellMargin;
    }
    
    /**
     * Set by package code and invoked from the background toggle's listener only while the edit
     * mode is None.
     */
    private OnCellClickListener     _listenerOnCellClick        = null;
    
    void setOnCellClickListener(OnCellClickListener listener)
    {
        _listenerOnCellClick = listener;
    }
    
    void setCellBackgroundImageForTableView(Drawable image)
    {
        // Base image supplied by the table. An override set through setCellBackgroundImage takes
        // its place while non-null.
        _cellBackgroundView.setCellBackgroundViewImage(image);
    }
    
    /**
     * Starts as None, but init first forces DeleteDisabled so that the switch to None really runs
     * its setup.
     */
    private CellEditMode            _cellEditMode               = CellEditMode.None;
    
    public enum CellEditMode
    {
        None,
        Delete,
        DeleteDisabled,
    }
    
    void setCellEditMode(CellEditMode mode)
    {
        if (_cellEditMode != mode)
        {
            // The reset must come before the assignment, because resetEditModeState chooses its
            // work from the old _cellEditMode. For example, Delete to None first hides the confirm
            // button and clears the rotation, then editModeSetupWithNone empties the containers.
            resetEditModeState();
            _cellEditMode = mode;
            // A null mode passes the inequality test, is stored, and then makes this switch throw
            // a NullPointerException.
            switch (mode)
            {
                case None:
                    editModeSetupWithNone();
                    break;
                case Delete:
                    editModeSetupWithDelete();
                    break;
                case DeleteDisabled:
                    editModeSetupWithDeleteDisabled();
                    break;
                default:
                    // Reached by no current enum value, since all three are handled above.
                    EvLog.assertMsg(getClass().getSimpleName(), "should not go here");
                    break;
            }
        }
    }
    
    CellEditMode getCellEditMode()
    {
        return _cellEditMode;
    }
    
    /**
     * Fired from the background toggle in any mode other than None, and from the delete button
     * when it reveals the confirm button.
     */
    private OnCellClickInEditModeListener _onEditActionListener = null;
    
    void setOnCellClickInEditModeListener(OnCellClickInEditModeListener listener)
    {
        _onEditActionListener = listener;
    }
    
    // Restores the transient state of the current edit mode (e.g. hides a shown delete confirmation).
    void resetEditModeState()
    {
        // Called before every mode change and on every checked change of the background toggle.
        // Delete mode is the one with transient state to drop.
        switch (_cellEditMode)
        {
            case None:
                break;
            case Delete:
                resetEditModeStateOfDelete();
                break;
            case DeleteDisabled:
                resetEditModeStateOfDeleteDisabled();
                break;
            default:
                EvLog.assertMsg(getClass().getSimpleName(), "should not go here");
        }
    }
    
    /**
     * Both images are read only when editModeSetupWithDelete builds its buttons, so changing them
     * later affects the buttons only after Delete mode is entered again.
     */
    private Drawable                _editModeDeleteImage        = null;
    private Drawable                _editModeDeleteConfirmImage = null;
    
    void setEditModeDeleteImage(Drawable deleteImage, Drawable deleteConfirmImage)
    {
        _editModeDeleteImage = deleteImage;
        _editModeDeleteConfirmImage = deleteConfirmImage;
    }
    
    /**
     * Fired only by the confirm button in Delete mode.
     */
    private OnEditModeDeleteListener _onEditModeDeleteListener  = null;
    
    void setOnEditModeDeleteListener(OnEditModeDeleteListener listener)
    {
        _onEditModeDeleteListener = listener;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The measure specs passed in are ignored: width is always cellWidthHint and height is at
        // least cellHeightHint. For example, with hints 400 by 100, no cellMargin, a content
        // margin of 10 on every side and no expand views, content gets 380 wide; content measuring
        // 60 keeps the cell at 100, and content measuring 120 makes it 140.
        updateSettings();
        
        // Each side starts with the outer and content margins; visible expand views add to these
        // below.
        int marginUsedLeft = cellMargin.left + _contentLayoutMargin.left;
        int marginUsedTop = cellMargin.top + _contentLayoutMargin.top;
        int marginUsedRight = cellMargin.right + _contentLayoutMargin.right;
        int marginUsedBottom = cellMargin.bottom + _contentLayoutMargin.bottom;
        
        // calculate width
        int expandViewWidthMax = cellWidthHint - cellMargin.left - cellMargin.right;
        // Used only as the size of UNSPECIFIED height specs, so it is a hint to the expand views
        // rather than a limit.
        int expandViewHeightMax = cellHeightHint - cellMargin.top - cellMargin.bottom;
        // In Delete mode the expand views are not measured and take no space, which matches
        // onLayout moving them out of view.
        if (_cellEditMode == CellEditMode.None || _cellEditMode == CellEditMode.DeleteDisabled)
        {
            if (_expandViewLeft != null && _expandViewLeft.getVisibility() == VISIBLE)
            {
                _expandViewLeft.measure(MeasureSpec.makeMeasureSpec(expandViewWidthMax, MeasureSpec.AT_MOST),
                                        MeasureSpec.makeMeasureSpec(expandViewHeightMax, MeasureSpec.UNSPECIFIED));
                // Each expand view adds its side's expand margin plus its own size. For example, a
                // left view 50 wide with a left margin of 8 adds 58 to marginUsedLeft.
                marginUsedLeft += _expandViewMargin.left + _expandViewLeft.getMeasuredWidth();
            }
            if (_expandViewTop != null && _expandViewTop.getVisibility() == VISIBLE)
            {
                // Top and bottom views are EXACTLY as wide as the cell minus its outer margins,
                // while side views are only bounded by that width.
                _expandViewTop.measure(MeasureSpec.makeMeasureSpec(expandViewWidthMax, MeasureSpec.EXACTLY),
                                       MeasureSpec.makeMeasureSpec(expandViewHeightMax, MeasureSpec.UNSPECIFIED));
                marginUsedTop += _expandViewMargin.top + _expandViewTop.getMeasuredHeight();
            }
            if (_expandViewRight != null && _expandViewRight.getVisibility() == VISIBLE)
            {
                _expandViewRight.measure(MeasureSpec.makeMeasureSpec(expandViewWidthMax, MeasureSpec.AT_MOST),
                                         MeasureSpec.makeMeasureSpec(expandViewHeightMax, MeasureSpec.UNSPECIFIED));
                marginUsedRight += _expandViewMargin.right + _expandViewRight.getMeasuredWidth();
            }
            if (_expandViewBottom != null && _expandViewBottom.getVisibility() == VISIBLE)
            {
                _expandViewBottom.measure(MeasureSpec.makeMeasureSpec(expandViewWidthMax, MeasureSpec.EXACTLY),
                                          MeasureSpec.makeMeasureSpec(expandViewHeightMax, MeasureSpec.UNSPECIFIED));
                marginUsedBottom += _expandViewMargin.bottom + _expandViewBottom.getMeasuredHeight();
            }
        }
        
        int widthTmp = 0, heightTmp = 0;
        
        // Clamped at 0 so that margins larger than the hint cannot produce a negative size in the
        // spec.
        widthTmp = Math.max(cellWidthHint - marginUsedLeft - marginUsedRight, 0);
        heightTmp = Math.max(cellHeightHint - marginUsedTop - marginUsedBottom, 0);
        
        // Exact width but UNSPECIFIED height, so the container reports the natural height of its
        // rows.
        _contentContainer.measure(MeasureSpec.makeMeasureSpec(widthTmp, MeasureSpec.EXACTLY),
                                  MeasureSpec.makeMeasureSpec(heightTmp, MeasureSpec.UNSPECIFIED));
        
        // calculate height===
        int contentWidth = _contentContainer.getMeasuredWidth();
        int contentHeight = _contentContainer.getMeasuredHeight();
        // The content area never gets shorter than the space the height hint leaves.
        heightTmp = Math.max(heightTmp, contentHeight);
        
        if (_customForegroundView != null)
        {
            // The foreground gets the full hint width, and the height reached so far is passed as
            // a size under UNSPECIFIED.
            _customForegroundView.measure(MeasureSpec.makeMeasureSpec(cellWidthHint, MeasureSpec.EXACTLY),
                                          MeasureSpec.makeMeasureSpec(heightTmp + marginUsedTop + marginUsedBottom,
                                                                      MeasureSpec.UNSPECIFIED));
            // A taller foreground stretches the content height so that the cell covers it. For
            // example, with top and bottom margins of 20 in total, content of 80 and a foreground
            // of 150, heightTmp becomes 130 and the cell 150.
            heightTmp = Math.max(heightTmp,
                                 _customForegroundView.getMeasuredHeight() - marginUsedTop - marginUsedBottom);
        }
        
        // Height is whichever is larger: content plus all margins, or the height hint.
        setMeasuredDimension(cellWidthHint,
                             Math.max(heightTmp + marginUsedTop + marginUsedBottom, cellHeightHint));
        
        // Measured last, because it needs the cell's final measured size.
        _customBackgroundViewContainer.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                                                                           MeasureSpec.EXACTLY),
                                               MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
                                                                           MeasureSpec.EXACTLY));
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Starts from the same margins as onMeasure, so the content container lands where its
        // measured size was reserved, as long as the bounds match the hints.
        int marginUsedLeft = cellMargin.left + _contentLayoutMargin.left;
        int marginUsedTop = cellMargin.top + _contentLayoutMargin.top;
        int marginUsedRight = cellMargin.right + _contentLayoutMargin.right;
        int marginUsedBottom = cellMargin.bottom + _contentLayoutMargin.bottom;
        
        int expandViewWidthMax = cellWidthHint - cellMargin.left - cellMargin.right;
        int expandViewHeightMax = cellHeightHint - cellMargin.top - cellMargin.bottom;
        
        // The background toggle is inset by cellMargin; the custom background container below is
        // not.
        _cellBackgroundView.layout(cellMargin.left,
                                   cellMargin.top,
                                   right - left - cellMargin.right,
                                   bottom - top - cellMargin.bottom);
        
        _customBackgroundViewContainer.layout(0, 0, right - left, bottom - top);
        
        // The exact complement of onMeasure's condition, so this branch runs only in Delete mode.
        // There each expand view keeps its last width and height but is placed at negative
        // coordinates, outside the cell.
        if (_cellEditMode != CellEditMode.None && _cellEditMode != CellEditMode.DeleteDisabled)
        {
            if (_expandViewLeft != null)
            {
                _expandViewLeft.layout(-_expandViewLeft.getWidth(),
                                       -_expandViewLeft.getHeight(),
                                       0,
                                       0);
            }
            if (_expandViewTop != null)
            {
                _expandViewTop.layout(-_expandViewTop.getWidth(),
                                      -_expandViewTop.getHeight(),
                                      0,
                                      0);
            }
            if (_expandViewRight != null)
            {
                _expandViewRight.layout(-_expandViewRight.getWidth(),
                                        -_expandViewRight.getHeight(),
                                        0,
                                        0);
            }
            if (_expandViewBottom != null)
            {
                _expandViewBottom.layout(-_expandViewBottom.getWidth(),
                                         -_expandViewBottom.getHeight(),
                                         0,
                                         0);
            }
        }
        else
        {
            // Expand views are aligned within the whole cell rect, not inset by cellMargin, using
            // EvUIKit.calcAlign with an align code and the expand margin.
            Rect rectRef = new Rect(0, 0, right - left, bottom - top);
            if (_expandViewLeft != null && _expandViewLeft.getVisibility() == VISIBLE)
            {
                // Measured with the same specs as in onMeasure, so the space added to
                // marginUsedLeft here matches the space reserved there.
                _expandViewLeft.measure(MeasureSpec.makeMeasureSpec(expandViewWidthMax, MeasureSpec.AT_MOST),
                                        MeasureSpec.makeMeasureSpec(expandViewHeightMax, MeasureSpec.UNSPECIFIED));
                Rect rect = EvUIKit.calcAlign(2,
                                              rectRef,
                                              new EvUIKit.Size(_expandViewLeft.getMeasuredWidth(),
                                                               _expandViewLeft.getMeasuredHeight()),
                                              _expandViewMargin);
                _expandViewLeft.layout(rect.left, rect.top, rect.right, rect.bottom);
                marginUsedLeft += _expandViewMargin.left + _expandViewLeft.getMeasuredWidth();
            }
            if (_expandViewTop != null && _expandViewTop.getVisibility() == VISIBLE)
            {
                _expandViewTop.measure(MeasureSpec.makeMeasureSpec(expandViewWidthMax, MeasureSpec.EXACTLY),
                                       MeasureSpec.makeMeasureSpec(expandViewHeightMax, MeasureSpec.UNSPECIFIED));
                // The top view is aligned by the same helper with its own code; its height moves
                // the content's top edge down.
                Rect rect = EvUIKit.calcAlign(8,
                                              rectRef,
                                              new EvUIKit.Size(_expandViewTop.getMeasuredWidth(),
                                                               _expandViewTop.getMeasuredHeight()),
                                              _expandViewMargin);
                _expandViewTop.layout(rect.left, rect.top, rect.right, rect.bottom);
                marginUsedTop += _expandViewMargin.top + _expandViewTop.getMeasuredHeight();
            }
            if (_expandViewRight != null && _expandViewRight.getVisibility() == VISIBLE)
            {
                _expandViewRight.measure(MeasureSpec.makeMeasureSpec(expandViewWidthMax, MeasureSpec.AT_MOST),
                                         MeasureSpec.makeMeasureSpec(expandViewHeightMax, MeasureSpec.UNSPECIFIED));
                // Same pattern for the right view; its width moves the content's right edge
                // inward.
                Rect rect = EvUIKit.calcAlign(32,
                                              rectRef,
                                              new EvUIKit.Size(_expandViewRight.getMeasuredWidth(),
                                                               _expandViewRight.getMeasuredHeight()),
                                              _expandViewMargin);
                _expandViewRight.layout(rect.left, rect.top, rect.right, rect.bottom);
                marginUsedRight += _expandViewMargin.right + _expandViewRight.getMeasuredWidth();
            }
            if (_expandViewBottom != null && _expandViewBottom.getVisibility() == VISIBLE)
            {
                _expandViewBottom.measure(MeasureSpec.makeMeasureSpec(expandViewWidthMax, MeasureSpec.EXACTLY),
                                          MeasureSpec.makeMeasureSpec(expandViewHeightMax, MeasureSpec.UNSPECIFIED));
                // Same pattern for the bottom view; its height moves the content's bottom edge up.
                Rect rect = EvUIKit.calcAlign(128,
                                              rectRef,
                                              new EvUIKit.Size(_expandViewBottom.getMeasuredWidth(),
                                                               _expandViewBottom.getMeasuredHeight()),
                                              _expandViewMargin);
                _expandViewBottom.layout(rect.left, rect.top, rect.right, rect.bottom);
                marginUsedBottom += _expandViewMargin.bottom + _expandViewBottom.getMeasuredHeight();
            }
        }
        
        // The content fills whatever the margins and expand views leave. At a width equal to
        // cellWidthHint this equals the width used in onMeasure.
        _contentContainer.layout(marginUsedLeft,
                                 marginUsedTop,
                                 right - left - marginUsedRight,
                                 bottom - top - marginUsedBottom);
        
        if (_customForegroundView != null)
        {
            // Measured again against the actual bounds, because these may differ from the hints
            // used in onMeasure.
            _customForegroundView.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                                          MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.UNSPECIFIED));
            _customForegroundView.layout(0, 0, right - left, bottom - top);
        }
    }
    
    /* packet */
    int                             cellWidthHint               = 0;
    /* packet */
    int                             cellHeightHint              = 0;
    
    /**
     * Passed to setDuration of both delete-mode animations.
     */
    private static final long       _EDIT_MODE_ANI_DURATION     = 200;
    
    // --------------------------------------------------------------------------------------------
    
    private static class IconView extends EvButton
    {
        /**
         * Checked on every draw. init also sets it to true through setIconMaskWithRoundedRect.
         */
        public boolean bMaskWithRoundedRect = true;
        
        /**
         * Radius in pixels for both corner axes. The constructor sets 10 times the screen density,
         * for example 20 px at density 2.0.
         */
        public int     cornerRadius         = 0;
        
        // --------------------------------------------------------------------------------------------
        
        public IconView(Context context)
        {
            super(context);
            cornerRadius = (int) (10 * EvUIKit.getScreenDensity(context));
            // The icon image is expected as the background drawable; updateSettings hides the icon
            // while the background is null.
            setBackgroundDrawable(null);
            setEllipsize(TextUtils.TruncateAt.END);
            setCompoundDrawablePadding(0);
            // Padding and compound drawable padding are zeroed so the content fills the view
            // bounds.
            setPadding(0, 0, 0, 0);
        }
        
        @Override
        public void draw(Canvas canvas)
        {
            if (bMaskWithRoundedRect)
            {
                // Allocates two full-size bitmaps on every masked draw: a mask holding a black
                // rounded rect, and a buffer the button is drawn into.
                Bitmap bitmapMask = Bitmap.createBitmap(getWidth(),
                                                        getHeight(),
                                                        Bitmap.Config.ARGB_8888);
                Canvas canvasMask = new Canvas(bitmapMask);
                Paint paintMask = new Paint();
                Rect rect = new Rect(0, 0, bitmapMask.getWidth(), bitmapMask.getHeight());
                RectF rectF = new RectF(rect);
                paintMask.setAntiAlias(true);
                paintMask.setColor(Color.BLACK);
                canvasMask.drawRoundRect(rectF, cornerRadius, cornerRadius, paintMask);
                
                Bitmap bitmapTmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvasTmp = new Canvas(bitmapTmp);
                // The button draws into the offscreen buffer rather than the real canvas, so the
                // mask can be applied first.
                super.draw(canvasTmp);
                
                Paint paint = new Paint();
                // DST_IN keeps the buffer's pixels only where the mask is opaque, so the corners
                // outside the rounded rect become transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                canvasTmp.drawBitmap(bitmapMask, rect, rect, paint);
                
                // The masked result is then copied onto the real canvas at the same position.
                canvas.drawBitmap(bitmapTmp, rect, rect, null);
                
                // The mask is released once applied. The result bitmap is released only on a
                // software canvas, because a hardware canvas keeps a reference to it for rendering.
                bitmapMask.recycle();
                if (!canvas.isHardwareAccelerated())
                {
                    bitmapTmp.recycle();
                }
            }
            else
            {
                super.draw(canvas);
            }
        }
    }
    
    private void init(Context context)
    {
        // Subviews first, since prepareResource and every setter below dereference them.
        prepareSubview(context);
        prepareResource(context);
        // Starts unchecked without firing the click listener, which prepareSubview has already
        // attached.
        setSelected(false, false);
        
        // Forcing DeleteDisabled makes the next call see a real change, so editModeSetupWithNone
        // runs and hides all four edit-mode containers. Resetting DeleteDisabled does nothing.
        _cellEditMode = CellEditMode.DeleteDisabled;
        setCellEditMode(CellEditMode.None);
        
        // Expand and content margins are both built from the common widgetSpace style value.
        setExpandViewMargin(new EvMargin(EvFrameworkResManager.getInstance().styleCommon().widgetSpace));
        // The fields already start null, so these calls leave the children unchanged.
        setExpandViewLeft(null);
        setExpandViewTop(null);
        setExpandViewRight(null);
        setExpandViewBottom(null);
        
        setContentMargin(new EvMargin(EvFrameworkResManager.getInstance().styleCommon().widgetSpace));
        
        // Default icon of 40 dp, for example 80 px at density 2.0.
        setIconSize((int) (40 * EvUIKit.getScreenDensity(context)));
        setIconViewReserveSpace(false);
        // Rounded masking is on by default.
        setIconMaskWithRoundedRect(true);
    }
    
    private void prepareSubview(Context context)
    {
        // Child order sets drawing order: background toggle, custom background, content container,
        // then any foreground and expand views added later.
        _cellBackgroundView = new _CellBackgroundView(context);
        addView(_cellBackgroundView);
        _cellBackgroundView.setBackgroundDrawable(null);
        
        _customBackgroundViewContainer = new FrameLayout(context);
        addView(_customBackgroundViewContainer);
        
        // >> layout contents
        // >>>> self
        _contentContainer = new RelativeLayout(context);
        // The content container holds the main horizontal row and, on top of it, the two floating
        // containers.
        addView(_contentContainer);
        
        // >>>>>> contentLayout 1
        LinearLayout layoutContent1 = new LinearLayout(context);
        // The horizontal row holds the left embedded slot, the middle stack and the right embedded
        // slot, in that order.
        _contentContainer.addView(layoutContent1, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                  RelativeLayout.LayoutParams.WRAP_CONTENT));
        layoutContent1.setOrientation(LinearLayout.HORIZONTAL);
        {
            
            // >>>>>> contentLayout 2
            {
                // >>>>>> contentLayout 2 1
                _embededViewLeftContainer = new FrameLayout(context);
                // The left embedded slot hosts the delete button. Its right margin separates it
                // from the content.
                layoutContent1.addView(_embededViewLeftContainer,
                                       new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                     LinearLayout.LayoutParams.WRAP_CONTENT));
                ((LinearLayout.LayoutParams) _embededViewLeftContainer.getLayoutParams()).gravity = Gravity.CENTER;
                ((LinearLayout.LayoutParams) _embededViewLeftContainer.getLayoutParams()).rightMargin


                = EvFrameworkResManager.getInstance().styleCommon().widgetSpace;
                
                // >>>>>> contentLayout 2 2
                {
                    // The middle stack overlays the icon/label/accessory row with the custom
                    // content container.
                    FrameLayout layoutContent2 = new FrameLayout(context);
                    layoutContent1.addView(layoutContent2,
                                           new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                         LinearLayout.LayoutParams.WRAP_CONTENT));
                    
                    // >>>>>> contentLayout 3
                    {
                        LinearLayout layoutContent3 = new LinearLayout(context);
                        layoutContent2.addView(layoutContent3,
                                               new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                            FrameLayout.LayoutParams.WRAP_CONTENT));
                        // The inner row holds the icon container, the label column and the
                        // accessory container.
                        layoutContent3.setOrientation(LinearLayout.HORIZONTAL);
                        {
                            // >>>>> icon
                            _iconViewContainer = new RelativeLayout(context);
                            layoutContent3.addView(_iconViewContainer);
                            ((LinearLayout.LayoutParams) _iconViewContainer.getLayoutParams()).gravity = Gravity.CENTER;
                            
                            _iconView = new IconView(context);
                            _iconViewContainer.addView(_iconView);
                            ((RelativeLayout.LayoutParams) _iconView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
                            
                            // >>>>> center label
                            {
                                {
                                    LinearLayout layoutCenter = new LinearLayout(context);
                                    // Weight 1 lets the label column take the width left after the
                                    // icon and accessory.
                                    layoutContent3.addView(layoutCenter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                                                       LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                                       1));
                                    ((LinearLayout.LayoutParams) layoutCenter.getLayoutParams()).gravity = Gravity.CENTER;
                                    ((LinearLayout.LayoutParams) layoutCenter.getLayoutParams()).leftMargin


                                    = EvFrameworkResManager.getInstance().styleCommon().widgetSpace;
                                    ((LinearLayout.LayoutParams) layoutCenter.getLayoutParams()).rightMargin


                                    = EvFrameworkResManager.getInstance().styleCommon().widgetSpace;
                                    // Vertical column: placeholder, main label, sub label,
                                    // placeholder.
                                    layoutCenter.setOrientation(LinearLayout.VERTICAL);
                                    
                                    // >>>>>> place holder
                                    layoutCenter.addView(new RelativeLayout(context),
                                                         new LinearLayout.LayoutParams(1,
                                                                                       LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                       1));
                                    
                                    {
                                        _centerMainLabelContainer = new RelativeLayout(context);
                                        layoutCenter.addView(_centerMainLabelContainer,
                                                             new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                           LinearLayout.LayoutParams.WRAP_CONTENT));
                                        // main label
                                        {
                                            _centerMainLabel = new TextView(context);
                                            _centerMainLabelContainer.addView(_centerMainLabel);
                                            ((RelativeLayout.LayoutParams) _centerMainLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                            ((RelativeLayout.LayoutParams) _centerMainLabel.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
                                            _centerMainLabel.setEllipsize(TextUtils.TruncateAt.END);
                                        }
                                    }
                                    
                                    {
                                        _centerSubLabelContainer = new RelativeLayout(context);
                                        layoutCenter.addView(_centerSubLabelContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                                                     LinearLayout.LayoutParams.WRAP_CONTENT));
                                        // sub label
                                        {
                                            _centerSubLabel = new TextView(context);
                                            _centerSubLabelContainer.addView(_centerSubLabel);
                                            ((RelativeLayout.LayoutParams) _centerSubLabel.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                            ((RelativeLayout.LayoutParams) _centerSubLabel.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
                                            _centerSubLabel.setEllipsize(TextUtils.TruncateAt.END);
                                        }
                                    }
                                    
                                    // >>>>>> place holder
                                    layoutCenter.addView(new RelativeLayout(context),
                                                         new LinearLayout.LayoutParams(1,
                                                                                       LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                                       1));
                                }
                            }
                            
                            // >>>>> accessory
                            _accessoryViewContainer = new RelativeLayout(context);
                            // The accessory container stays at its content width, to the right of
                            // the label column.
                            layoutContent3.addView(_accessoryViewContainer);
                            ((LinearLayout.LayoutParams) _accessoryViewContainer.getLayoutParams()).gravity = Gravity.CENTER;
                            
                            _accessoryView = new EvButton(getContext());
                            _accessoryViewContainer.addView(_accessoryView);
                            ((RelativeLayout.LayoutParams) _accessoryView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
                        }
                        
                        _customContentViewContainer = new FrameLayout(context);
                        // Added after the inner row, so a custom content view is drawn over the
                        // icon and labels.
                        layoutContent2.addView(_customContentViewContainer,
                                               new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                            FrameLayout.LayoutParams.MATCH_PARENT));
                        
                    }// >>>>>> contentLayout 3 end
                    
                }// >>>>>> contentLayout 2 2 end
                
                // >>>>>> contentLayout 2 3
                {
                    // The right embedded slot has a left margin of widgetSpace and is emptied and
                    // hidden by editModeSetupWithNone.
                    _embededViewRightContainer = new FrameLayout(context);
                    layoutContent1.addView(_embededViewRightContainer,
                                           new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                                         LinearLayout.LayoutParams.WRAP_CONTENT));
                    ((LinearLayout.LayoutParams) _embededViewRightContainer.getLayoutParams()).gravity = Gravity.CENTER;
                    ((LinearLayout.LayoutParams) _embededViewRightContainer.getLayoutParams()).leftMargin


                    = EvFrameworkResManager.getInstance().styleCommon().widgetSpace;
                }
                
            }// >>>>>> contentLayout 2 end
            
        }// >>>>>> contentLayout 1 end
         // >> layout contents end
        
        // >>> floating view left
        _floatingViewLeftContainer = new FrameLayout(context);
        // Floating containers overlay the row instead of taking part in it: aligned left or right
        // and vertically centred. The right one hosts the delete-confirm button.
        _contentContainer.addView(_floatingViewLeftContainer,
                                  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                  RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) _floatingViewLeftContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ((RelativeLayout.LayoutParams) _floatingViewLeftContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        
        _floatingViewRightContainer = new FrameLayout(context);
        _contentContainer.addView(_floatingViewRightContainer,
                                  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                                  RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) _floatingViewRightContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams) _floatingViewRightContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        
        // Any change of the checked state, whether from a tap or an animated setSelected, first
        // drops edit-mode transient state, for example hiding a shown delete confirmation.
        _cellBackgroundView.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    resetEditModeState();
                    // DeleteDisabled also counts as edit mode here, so taps then go to the edit
                    // listener and not to the click listener.
                    if (_cellEditMode != CellEditMode.None)
                    {
                        if (_onEditActionListener != null)
                        {
                            // Section and row are read at the time of the change, so they reflect
                            // the latest values package code assigned.
                            _onEditActionListener.onCellClickInEditMode(EvTableViewCell.this,
                                                                        cellSection,
                                                                        cellRow);
                        }
                    }
                    else
                    {
                        if (_listenerOnCellClick != null)
                        {
                            _listenerOnCellClick.onCellClick(EvTableViewCell.this, cellSection, cellRow);
                        }
                    }
                }
            });
    }
    
    /**
     * Package-visible, unlike the other subview fields.
     */
    _CellBackgroundView             _cellBackgroundView         = null;
    
    private RelativeLayout          _contentContainer           = null;
    /**
     * Embedded containers take part in the row's horizontal layout and move the content; the
     * floating ones overlay it.
     */
    private FrameLayout             _embededViewLeftContainer   = null;
    private FrameLayout             _embededViewRightContainer  = null;
    private FrameLayout             _floatingViewLeftContainer  = null;
    private FrameLayout             _floatingViewRightContainer = null;
    
    private FrameLayout             _customBackgroundViewContainer = null;
    private View                    _customBackgroundView            = null;
    private View                    _customForegroundView            = null;
    private FrameLayout             _customContentViewContainer      = null;
    private View                    _customContentView          = null;
    private RelativeLayout          _iconViewContainer          = null;
    private View                    _iconViewCustom             = null;
    private IconView                _iconView                   = null;
    /**
     * -1 means the icon wraps its content; a positive value is a fixed square size.
     */
    private int                     _iconSize                   = -1;
    private boolean                 _iconViewReserveSpace       = false;
    private RelativeLayout          _centerMainLabelContainer   = null;
    private View                    _centerMainLabelCustom      = null;
    private TextView                _centerMainLabel            = null;
    private RelativeLayout          _centerSubLabelContainer    = null;
    private View                    _centerSubLabelCustom       = null;
    private TextView                _centerSubLabel             = null;
    private RelativeLayout          _accessoryViewContainer     = null;
    private View                    _accessoryViewCustom        = null;
    private Button                  _accessoryView              = null;
    
    private EvMargin                _expandViewMargin           = EvMargin.Zero;
    private View                    _expandViewLeft             = null;
    private View                    _expandViewTop              = null;
    private View                    _expandViewRight            = null;
    private View                    _expandViewBottom           = null;
    
    /**
     * Confirm button in Delete mode; null in the other modes.
     */
    private View                    _editModeView2              = null;
    /**
     * Delete button in Delete mode; null in the other modes.
     */
    private View                    _editModeView1              = null;
    
    private void prepareResource(Context context)
    {
        // The built-in icon is disabled and has its background cleared, so it stays hidden until a
        // background is set.
        _iconView.setEnabled(false);
        _iconView.setBackgroundDrawable(null);
        
        // Label colours are fixed, and text sizes come from the common style.
        _centerMainLabel.setTextColor(Color.BLACK);
        _centerMainLabel.setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeNormal);
        _centerSubLabel.setTextColor(Color.LTGRAY);
        _centerSubLabel.setTextSize(EvFrameworkResManager.getInstance().styleCommon().textSizeSmall);
        
        _accessoryView.setBackgroundDrawable(null);
    }
    
    /**
     * Updates the visibility of the icon and the center labels according to their current content.
     */
    private void updateSettings()
    {
        // The icon counts as empty when it has no background drawable, because its image is held
        // as the background. For example, with reserve space on and no background it becomes
        // INVISIBLE and keeps its 40 dp slot.
        if (_iconView.getBackground() == null)
        {
            if (_iconViewReserveSpace)
            {
                _iconView.setVisibility(View.INVISIBLE);
            }
            else
            {
                _iconView.setVisibility(View.GONE);
            }
        }
        else
        {
            _iconView.setVisibility(View.VISIBLE);
        }
        
        // A label with empty text is GONE, so the remaining label is centred alone in the column.
        _centerMainLabel.setVisibility(_centerMainLabel.getText().length() > 0 ? View.VISIBLE
                                                                               : View.GONE);
        
        _centerSubLabel.setVisibility(_centerSubLabel.getText().length() > 0 ? View.VISIBLE
                                                                             : View.GONE);
    }
    
    /**
     * ToggleButton whose checked state stands for the cell's selection. Its background comes from
     * either the table image or the override image.
     */
    private static class _CellBackgroundView extends ToggleButton
    {
        /**
         * Read by onDraw; when false, the background is drawn without pressed or checked
         * appearance.
         */
        public boolean                          bHighlightable              = true;
        
        private Drawable                        _cellBackgroundViewImage            = null;
        private Drawable                        _cellBackgroundViewImageOverride    = null;
        
        /**
         * Kept here because setChecked(checked, false) must reattach the same listener after
         * detaching it.
         */
        private OnCheckedChangeListener         _listenerOnCheckedChange;
        
        // --------------------------------------------------------------------------------------------
        
        public _CellBackgroundView(Context context)
        {
            super(context);
            _listenerOnCheckedChange = null;
            // Empty on and off texts keep the toggle from showing a label.
            setTextOn("");
            setTextOff("");
        }
        
        public void setCellBackgroundViewImage(Drawable image)
        {
            _cellBackgroundViewImage = image;
            _updateBackground();
        }
        
        public void setCellBackgroundViewImageOverride(Drawable image)
        {
            _cellBackgroundViewImageOverride = image;
            _updateBackground();
        }
        
        public Drawable getCellBackgroundViewImageOverride()
        {
            return _cellBackgroundViewImageOverride;
        }
        
        private void _updateBackground()
        {
            // The override takes priority while non-null; otherwise the table image is used, which
            // may itself be null.
            if (_cellBackgroundViewImageOverride == null)
            {
                setBackgroundDrawable(_cellBackgroundViewImage);
            }
            else
            {
                setBackgroundDrawable(_cellBackgroundViewImageOverride);
            }
        }
        
        @Override
        public void setChecked(boolean checked)
        {
            // Plain setChecked, including the one CompoundButton's toggle calls on a tap, always
            // takes the path that fires the listener.
            setChecked(checked, true);
        }
        
        public void setChecked(boolean checked, boolean animated)
        {
            // The flag only chooses whether the listener hears the change; this class runs no
            // animation itself.
            if (animated)
            {
                super.setChecked(checked);
            }
            else
            {
                // The listener is detached, the state set and the listener restored, so the state
                // changes without a callback.
                super.setOnCheckedChangeListener(null);
                super.setChecked(checked);
                super.setOnCheckedChangeListener(_listenerOnCheckedChange);
            }
        }
        
        @Override
        public void setOnCheckedChangeListener(OnCheckedChangeListener listener)
        {
            // Stored first so that setChecked(checked, false) can restore it later.
            _listenerOnCheckedChange = listener;
            super.setOnCheckedChangeListener(listener);
        }
        
        @Override
        protected void onDraw(Canvas canvas)
        {
            if (!bHighlightable)
            {
                // When not highlightable, the background's state is replaced with
                // StateSet.WILD_CARD before it is drawn, and super.onDraw is skipped.
                Drawable background = getBackground();
                if (background != null)
                {
                    background.setState(StateSet.WILD_CARD);
                    background.draw(canvas);
                }
            }
            else
            {
                super.onDraw(canvas);
            }
        }
    }
    
    private void editModeSetupWithNone()
    {
        if (_editModeView1 != null)
        {
            // Drops any filled-after rotation before the reference is released.
            _editModeView1.clearAnimation();
            _editModeView1 = null;
        }
        if (_editModeView2 != null)
        {
            _editModeView2.clearAnimation();
            _editModeView2 = null;
        }
        // All four edit-mode containers are emptied and made GONE, so they take no space in the
        // row.
        _floatingViewLeftContainer.removeAllViews();
        _floatingViewLeftContainer.setVisibility(GONE);
        _floatingViewRightContainer.removeAllViews();
        _floatingViewRightContainer.setVisibility(GONE);
        _embededViewLeftContainer.removeAllViews();
        _embededViewLeftContainer.setVisibility(GONE);
        _embededViewRightContainer.removeAllViews();
        _embededViewRightContainer.setVisibility(GONE);
    }
    
    private void editModeSetupWithDelete()
    {
        // Starts from the clean None state, so re-entering Delete always builds fresh buttons.
        editModeSetupWithNone();
        // The left slot becomes visible and moves the content right; the right floating slot
        // overlays the row.
        _embededViewLeftContainer.setVisibility(VISIBLE);
        _floatingViewRightContainer.setVisibility(VISIBLE);
        {
            Button viewLeft = new EvButton(getContext());
            _editModeView1 = viewLeft;
            _embededViewLeftContainer.addView(viewLeft,
                                              new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                           FrameLayout.LayoutParams.MATCH_PARENT));
            viewLeft.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The delete button toggles the confirm button. While the confirm is
                        // hidden, it rotates the delete button to 90 with fill-after so it stays
                        // turned, slides the confirm in and notifies the edit listener; otherwise
                        // resetEditModeStateOfDelete undoes both.
                        if (_editModeView2.getVisibility() == View.GONE)
                        {
                            EvBasicAnimation ani = new EvBasicAnimation();
                            ani.rotateZTo = 90;
                            ani.setDuration(_EDIT_MODE_ANI_DURATION);
                            ani.setFillAfter(true);
                            _editModeView1.startAnimation(ani);
                            
                            EvBasicAnimation ani1 = new EvBasicAnimation();
                            _editModeView2.setVisibility(View.VISIBLE);
                            // The confirm button slides in over the animation from a
                            // translateXFrom of 1.0.
                            ani1.translateXFrom = 1.0f;
                            ani1.setDuration(_EDIT_MODE_ANI_DURATION);
                            _editModeView2.startAnimation(ani1);
                            
                            if (_onEditActionListener != null)
                            {
                                _onEditActionListener.onCellClickInEditMode(EvTableViewCell.this,
                                                                            cellSection,
                                                                            cellRow);
                            }
                        }
                        else
                        {
                            resetEditModeStateOfDelete();
                        }
                    }
                });
            viewLeft.setBackgroundDrawable(_editModeDeleteImage);
            viewLeft.setCompoundDrawablePadding(0);
            viewLeft.setPadding(0, 0, 0, 0);
        }
        {
            Button viewRight = new EvButton(getContext());
            _editModeView2 = viewRight;
            _floatingViewRightContainer.addView(viewRight,
                                                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                             FrameLayout.LayoutParams.MATCH_PARENT));
            viewRight.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The confirm button only notifies; removing the row is left to the
                        // listener.
                        if (_onEditModeDeleteListener != null)
                        {
                            _onEditModeDeleteListener.onEditModeDelete(EvTableViewCell.this,
                                                                       cellSection,
                                                                       cellRow);
                        }
                    }
                });
            // Starts hidden until the delete button is tapped.
            viewRight.setVisibility(GONE);
            viewRight.setBackgroundDrawable(_editModeDeleteConfirmImage);
            // White text on the confirm image, with the framework's delete string as its label.
            viewRight.setTextColor(Color.WHITE);
            viewRight.setText(EvFrameworkResManager.getInstance().getString(R.string.ev_framework_delete));
        }
    }
    
    /**
     * clearAnimation removes the filled-after rotation and returns the delete button to its
     * resting pose. Hiding the confirm makes the next delete tap reveal it again.
     */
    private void resetEditModeStateOfDelete()
    {
        if (_editModeView1 != null)
        {
            _editModeView1.clearAnimation();
        }
        if (_editModeView2 != null)
        {
            _editModeView2.setVisibility(GONE);
        }
    }
    
    private void editModeSetupWithDeleteDisabled()
    {
        // Builds no buttons. INVISIBLE instead of GONE keeps the empty left slot in layout, so its
        // right margin still moves the content.
        editModeSetupWithNone();
        _embededViewLeftContainer.setVisibility(INVISIBLE);
        _floatingViewRightContainer.setVisibility(INVISIBLE);
    }
    
    /**
     * DeleteDisabled has no transient state to reset.
     */
    private void resetEditModeStateOfDeleteDisabled()
    {
    }
    
    // --------------------------------------------------------------------------------------------
    
    interface OnCellClickListener
    {
        /**
         * Called from the background toggle's listener in edit mode None.
         */
        void onCellClick(EvTableViewCell cell, int section, int row);
    }
    
    interface OnCellClickInEditModeListener
    {
        /**
         * Called from the background toggle in any other mode, and from the delete button when it
         * reveals the confirm button.
         */
        void onCellClickInEditMode(EvTableViewCell cell, int section, int row);
    }
    
    interface OnEditModeDeleteListener
    {
        /**
         * Called when the confirm button is tapped in Delete mode.
         */
        void onEditModeDelete(EvTableViewCell cell, int section, int row);
    }
}
