/*
 * Wraps an auto-complete edit box whose suggestions come from a search history that every
 * SearchView in the application shares. The search key, Enter and a picked suggestion all call
 * search, which records a non-empty text, closes the drop-down and the keyboard, and then calls
 * the click listener with this view as the source. Each text change sets the clear button's
 * visibility and notifies the data listener.
 */
package com.cynonex.CommonUI.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynonex.common.DB.EvSearchManager;
import com.cynonex.common.R;

/**
 * 搜索框（布局 searchview）：输入框的搜索键或选中一条历史记录即触发搜索，清除按钮清空输入，
 * 输入变化通知监听者；搜过的文字存入搜索历史（EvSearchManager），输入时提示。
 */
public class SearchView extends LinearLayout {

    public interface inputDataListener {
        void onInputData();
    }

    /**
     * Application context that the shared EvSearchManager was set up with; it is static, so all
     * instances use one history.
     */
    private static Context s_searchContext = null;

    private AutoCompleteTextView m_edit = null;
    private Button m_clearBtn = null;
    private View.OnClickListener m_searchListener = null;
    private inputDataListener m_dataListener = null;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.searchview, this);
        m_edit = (AutoCompleteTextView) findViewById(R.id.searchview_edit);
        m_clearBtn = (Button) findViewById(R.id.searchview_clear_btn);
        m_clearBtn.setVisibility(View.GONE);
        m_clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through afterTextChanged, which hides this button and notifies the
                // data listener.
                m_edit.setText("");
            }
        });
        m_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter counts only on key release, so one press does not search twice.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_UP)) {
                    search();
                }
                // Returns true for every action, so the box consumes all editor actions, not only
                // search.
                return true;
            }
        });
        m_edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                search();
            }
        });
        m_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                m_clearBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                if (m_dataListener != null) {
                    m_dataListener.onInputData();
                }
            }
        });
        // Skipped in the layout editor, where the history is not opened.
        if (!isInEditMode()) {
            m_edit.setAdapter(searchManager(context).getCursorAdapter());
        }
    }

    /** The search history of this application (opened again when the application changes). */
    private static EvSearchManager searchManager(Context context) {
        Context app = context.getApplicationContext();
        // A different application context finishes the old manager before the new one is set up.
        if (s_searchContext != app) {
            if (s_searchContext != null) {
                EvSearchManager.finiDBManager();
            }
            EvSearchManager.initSearchManager(app);
            s_searchContext = app;
        }
        return EvSearchManager.getInstance();
    }

    private void search() {
        String text = getSearchText();
        if (text.length() > 0) {
            // The trimmed text is stored as both arguments of the history record.
            searchManager(getContext()).addMatchRecord(text, text);
        }
        m_edit.dismissDropDown();
        hideSoftKeyBoard();
        if (m_searchListener != null) {
            m_searchListener.onClick(this);
        }
    }

    public void setOnClickSearchBtnListener(View.OnClickListener listener) {
        m_searchListener = listener;
    }

    public void setDataListener(inputDataListener listener) {
        m_dataListener = listener;
    }

    public String getSearchText() {
        return m_edit.getText().toString().trim();
    }

    public void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(m_edit.getWindowToken(), 0);
        }
    }
}
