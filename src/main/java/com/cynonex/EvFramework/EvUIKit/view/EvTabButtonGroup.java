package com.cynonex.EvFramework.EvUIKit.view;

import android.view.View;

import java.util.ArrayList;

/**
 * A radio group over checkable EvButtons: one button at most is checked. A click on another
 * button checks it and reports the change; a click on the checked one keeps it checked and
 * reports that click.
 */
public class EvTabButtonGroup
{
    public interface OnCheckChangeListener
    {
        void onCheckChange(int newIndex, int oldIndex);
    }

    public interface OnCheckedButtonClickListener
    {
        void onCheckedButtonClick(int index);
    }

    private final ArrayList<EvButton> _buttons = new ArrayList<EvButton>();
    private final ArrayList<Object> _datas = new ArrayList<Object>();
    private int _checkedIndex = -1;
    private OnCheckChangeListener _listenerOnCheckChange;
    private OnCheckedButtonClickListener _listenerOnCheckedButtonClick;

    private final View.OnClickListener _listenerOnButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            onButtonClick(_buttons.indexOf(v));
        }
    };

    public void addButton(EvButton button, Object data)
    {
        button.setCheckable(true);
        button.setOnClickListener(_listenerOnButtonClick);
        _buttons.add(button);
        _datas.add(data);
    }

    public int getButtonCount()
    {
        return _buttons.size();
    }

    public EvButton getButton(int index)
    {
        return _buttons.get(index);
    }

    public Object getButtonData(int index)
    {
        return _datas.get(index);
    }

    public void removeButton(int index)
    {
        _buttons.remove(index).setOnClickListener(null);
        _datas.remove(index);
        if (index == _checkedIndex)
        {
            _checkedIndex = -1;
        }
        else if (index < _checkedIndex)
        {
            _checkedIndex--;
        }
    }

    public void removeAllButton()
    {
        while (!_buttons.isEmpty())
        {
            removeButton(_buttons.size() - 1);
        }
    }

    public int getCheckedButtonIndex()
    {
        return _checkedIndex;
    }

    /**
     * Checks the button at index (-1: none). With bAnimateClick it acts as a click of the user,
     * listeners included; without, only the state changes.
     */
    public void setCheckedButton(int index, boolean bAnimateClick)
    {
        if (bAnimateClick)
        {
            onButtonClick(index);
        }
        else if (index != _checkedIndex)
        {
            check(index);
        }
    }

    public void setOnCheckChangeListener(OnCheckChangeListener l)
    {
        _listenerOnCheckChange = l;
    }

    public void setOnCheckedButtonClickListener(OnCheckedButtonClickListener l)
    {
        _listenerOnCheckedButtonClick = l;
    }

    private void onButtonClick(int index)
    {
        // A touch has already toggled the button, performClick has not: the stored index decides.
        if (index == _checkedIndex)
        {
            check(index);
            if (index >= 0 && _listenerOnCheckedButtonClick != null)
            {
                _listenerOnCheckedButtonClick.onCheckedButtonClick(index);
            }
            return;
        }
        int oldIndex = _checkedIndex;
        check(index);
        if (_listenerOnCheckChange != null)
        {
            _listenerOnCheckChange.onCheckChange(index, oldIndex);
        }
    }

    private void check(int index)
    {
        for (int i = 0; i < _buttons.size(); i++)
        {
            _buttons.get(i).setChecked(i == index);
        }
        _checkedIndex = index;
    }
}
