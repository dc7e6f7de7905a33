/*
 * Builds the member-details form from one layout and switches it between a read view and an edit
 * view. The seven free-text fields sit in parallel edit and text arrays, indexed by the constants
 * from NICK to REALNAME, in the order that values() returns them. showUserDetailData fills the
 * text side and modifyUserDetailData fills both sides. readUserDetailData collects the edit side
 * plus the user name, phone, sex choice and m_birthday. The birthday changes only through
 * setBirthday, which keeps its text in step, and the commit and phone buttons call back to
 * listeners that the owner sets.
 */
package com.cynonex.CommonUI.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cynonex.common.R;
import com.cynonex.common.data.UserDetailData;

import java.util.Date;

/**
 * The member details form (layout user_detail_edit_view): read mode shows the values as text,
 * edit mode lets the editable ones be changed and shows the commit button. The birthday is kept
 * as new Date(fullYear, month0, day), so getYear() is the year itself.
 */
public class UserDetailEditView {
    private final View m_view;
    private final Context m_context;
    // editable rows: edit box and read-only text
    private final EditText[] m_edits;
    /**
     * Read-only counterparts of m_edits; the same index means the same field.
     */
    private final TextView[] m_texts;
    private final TextView m_userNameText;
    /**
     * Level, score and experience rows, shown only in read mode.
     */
    private final View[] m_infoRows;
    private final TextView m_levelText;
    private final TextView m_scoreText;
    private final TextView m_experienceText;
    private final TextView m_phoneText;
    private final View m_phoneButton;
    private final RadioGroup m_sexSelector;
    private final TextView m_sexText;
    private final View m_birthdaySelector;
    private final TextView m_birthdayText;
    private final View m_commit;
    /**
     * Null means no birthday, and the birthday text is then empty.
     */
    private Date m_birthday = null;

    /**
     * Indexes into m_edits and m_texts; they must match the order of the ids table and of
     * values().
     */
    private static final int NICK = 0, SINGER = 1, SONG = 2, EMAIL = 3, QQ = 4, WEIBO = 5, REALNAME = 6;

    public UserDetailEditView(Context context) {
        m_context = context;
        m_view = View.inflate(context, R.layout.user_detail_edit_view, null);
        // Each row pairs a field's edit box with its read-only text, and the row order defines the
        // index constants.
        int[][] ids = {
                { R.id.UserDetailEditView_nickNameEdit, R.id.UserDetailEditView_nickNameText },
                { R.id.UserDetailEditView_favouriteSingerEdit, R.id.UserDetailEditView_favouriteSingerText },
                { R.id.UserDetailEditView_favouriteSongEdit, R.id.UserDetailEditView_favouriteSongText },
                { R.id.UserDetailEditView_eMailEdit, R.id.UserDetailEditView_eMailText },
                { R.id.UserDetailEditView_qqEdit, R.id.UserDetailEditView_qqText },
                { R.id.UserDetailEditView_weiboEdit, R.id.UserDetailEditView_weiboText },
                { R.id.UserDetailEditView_realNameEdit, R.id.UserDetailEditView_realNameText } };
        m_edits = new EditText[ids.length];
        m_texts = new TextView[ids.length];
        for (int i = 0; i < ids.length; i++) {
            m_edits[i] = (EditText) m_view.findViewById(ids[i][0]);
            m_texts[i] = (TextView) m_view.findViewById(ids[i][1]);
        }
        m_userNameText = (TextView) m_view.findViewById(R.id.UserDetailEditView_userNameText);
        m_infoRows = new View[] { m_view.findViewById(R.id.UserDetailEditView_levelLayout),
                m_view.findViewById(R.id.UserDetailEditView_scoreLayout),
                m_view.findViewById(R.id.UserDetailEditView_experienceLayout) };
        m_levelText = (TextView) m_view.findViewById(R.id.UserDetailEditView_levelText);
        m_scoreText = (TextView) m_view.findViewById(R.id.UserDetailEditView_scoreText);
        m_experienceText = (TextView) m_view.findViewById(R.id.UserDetailEditView_experienceText);
        m_phoneText = (TextView) m_view.findViewById(R.id.UserDetailEditView_phoneText);
        m_phoneButton = m_view.findViewById(R.id.UserDetailEditView_phoneButton);
        m_sexSelector = (RadioGroup) m_view.findViewById(R.id.UserDetailEditView_sexSelector);
        m_sexText = (TextView) m_view.findViewById(R.id.UserDetailEditView_sexText);
        m_birthdaySelector = m_view.findViewById(R.id.UserDetailEditView_birthdaySelector);
        m_birthdayText = (TextView) m_view.findViewById(R.id.UserDetailEditView_birthdayText);
        m_commit = m_view.findViewById(R.id.UserDetailEditView_Commit);

        m_view.findViewById(R.id.UserDetailEditView_birthdaySelectorSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no birthday set, the picker opens at 1990-01-01 under the same full-year
                // convention.
                Date d = m_birthday != null ? m_birthday : new Date(1990, 0, 1);
                new DatePickerDialog(m_context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // The picker's full year and zero-based month are stored as they come.
                        setBirthday(new Date(year, month, day));
                    }
                }, d.getYear(), d.getMonth(), d.getDate()).show();
            }
        });
        m_view.findViewById(R.id.UserDetailEditView_birthdaySelectorClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBirthday(null);
            }
        });
        // The form starts in read mode.
        setEditMode(false);
    }

    public View getView() {
        return m_view;
    }

    public void setEditMode(boolean edit) {
        // Edit and read widgets take opposite visibilities, so exactly one widget of each pair
        // shows.
        int inEdit = edit ? View.VISIBLE : View.GONE;
        int inRead = edit ? View.GONE : View.VISIBLE;
        for (int i = 0; i < m_edits.length; i++) {
            m_edits[i].setVisibility(inEdit);
            m_texts[i].setVisibility(inRead);
        }
        for (View row : m_infoRows) {
            row.setVisibility(inRead);
        }
        // The phone text shows in both modes; only the button that changes it is edit-only.
        m_phoneButton.setVisibility(inEdit);
        m_sexSelector.setVisibility(inEdit);
        m_sexText.setVisibility(inRead);
        m_birthdaySelector.setVisibility(inEdit);
        m_commit.setVisibility(inEdit);
    }

    /**
     * Must keep the order of the ids table, since both fill loops index by position.
     */
    private String[] values(UserDetailData data) {
        return new String[] { data.sNickName, data.sFavoriteSinger, data.sFavoriteSong, data.sEmail, data.sQQ,
                data.sWeibo, data.sRealName };
    }

    /** Fills the read-mode texts. */
    public void showUserDetailData(UserDetailData data) {
        String[] values = values(data);
        for (int i = 0; i < values.length; i++) {
            m_texts[i].setText(values[i]);
        }
        m_userNameText.setText(data.sUserName);
        m_levelText.setText(data.sLevel);
        m_scoreText.setText(data.sScore);
        m_experienceText.setText(data.sExperience);
        m_phoneText.setText(data.sPhone);
        // Any sex value other than Male or Female reads as keep secret.
        int sex = data.sex == UserDetailData.UserSex.Male ? R.string.UserDetailEditView_sexSelectorMale
                : data.sex == UserDetailData.UserSex.Female ? R.string.UserDetailEditView_sexSelectorFemale
                        : R.string.UserDetailEditView_sexSelectorKeepSecret;
        m_sexText.setText(sex);
        setBirthday(data.dateBirthday);
    }

    /** Fills the edit widgets (and the texts that stay read-only in edit mode). */
    public void modifyUserDetailData(UserDetailData data) {
        // Sets the birthday and the read-only values first, then copies the same seven strings
        // into the edit boxes.
        showUserDetailData(data);
        String[] values = values(data);
        for (int i = 0; i < values.length; i++) {
            m_edits[i].setText(values[i]);
        }
        m_sexSelector.check(data.sex == UserDetailData.UserSex.Male ? R.id.UserDetailEditView_sexSelectorMale
                : data.sex == UserDetailData.UserSex.Female ? R.id.UserDetailEditView_sexSelectorFemale
                        : R.id.UserDetailEditView_sexSelectorKeepSecret);
    }

    public UserDetailData readUserDetailData() {
        UserDetailData data = new UserDetailData();
        // User name and phone come from their read-only texts, so they return what was last shown
        // there.
        data.sUserName = m_userNameText.getText().toString();
        data.sNickName = m_edits[NICK].getText().toString();
        data.sFavoriteSinger = m_edits[SINGER].getText().toString();
        data.sFavoriteSong = m_edits[SONG].getText().toString();
        data.sEmail = m_edits[EMAIL].getText().toString();
        data.sQQ = m_edits[QQ].getText().toString();
        data.sWeibo = m_edits[WEIBO].getText().toString();
        data.sRealName = m_edits[REALNAME].getText().toString();
        data.sPhone = getPhoneNo();
        // When no radio button is checked, or any other id is checked, the result is KeepSecret.
        int checked = m_sexSelector.getCheckedRadioButtonId();
        data.sex = checked == R.id.UserDetailEditView_sexSelectorMale ? UserDetailData.UserSex.Male
                : checked == R.id.UserDetailEditView_sexSelectorFemale ? UserDetailData.UserSex.Female
                        : UserDetailData.UserSex.KeepSecret;
        // The stored Date object itself goes into the result, not a copy.
        data.dateBirthday = m_birthday;
        return data;
    }

    private void setBirthday(Date date) {
        m_birthday = date;
        // getYear() gives the stored full year and getMonth() is zero-based, so Date(1990, 0, 1)
        // shows as 1990-01-01.
        m_birthdayText.setText(date == null ? ""
                : String.format("%d-%02d-%02d", date.getYear(), date.getMonth() + 1, date.getDate()));
    }

    public void setCommitClickListener(View.OnClickListener listener) {
        m_commit.setOnClickListener(listener);
    }

    public void setModifyPhoneNoClickListener(View.OnClickListener listener) {
        m_phoneButton.setOnClickListener(listener);
    }

    public String getPhoneNo() {
        return m_phoneText.getText().toString();
    }

    public void hideSoftKeyBoard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With an Activity context the focused view supplies the window token; otherwise the
        // form's root view does.
        View focus = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
        imm.hideSoftInputFromWindow((focus != null ? focus : m_view).getWindowToken(), 0);
    }
}
