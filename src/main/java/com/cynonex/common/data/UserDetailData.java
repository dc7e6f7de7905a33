package com.cynonex.common.data;

import java.util.Date;

/**
 * One member's details as D104 returns them and D108 sends them. dateBirthday is built with the
 * full year (new Date(year, month0, day)), so getYear() gives the year itself.
 */
public class UserDetailData {
    public enum UserSex {
        Male, Female, KeepSecret
    }

    public String sUserName;
    public String sNickName;
    public String sPassword;
    public String sLevel;
    public String sScore;
    public String sExperience;
    public String sFavoriteSinger;
    public String sFavoriteSong;
    public String sPhone;
    public String sEmail;
    public String sQQ;
    public String sWeibo;
    public String sRealName;
    public UserSex sex = UserSex.KeepSecret;
    public Date dateBirthday;
}
