/*
 * Routes login, logout, user checks, tokens and sharing to one of four platform singletons, chosen
 * by a ShareType value compared in if-else chains; TYPE_NONE or null matches no branch and does
 * nothing. initEvShare must run first: it keeps the Context that checkUser uses for writing, and
 * it initializes each platform before setAppType calls getInstance on it. A grant type list in
 * EvAppState holds '|'-separated ShareType ordinals. The checkUser methods write it, and bind and
 * getShareTypes read it back. bind chains the app's own login page with the weibo bind page and
 * reports the outcome through BindResultListener.
 */
package com.cynonex.common.EvShare;

import android.content.Context;

import com.cynonex.CommonUI.page.KmeBindWeiboPage;
import com.cynonex.CommonUI.page.UserLoginPage;
import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.utils.EvAppState;
import com.renren.api.connect.android.exception.RenrenException;
import com.weibo.net.WeiboException;

import java.io.IOException;
import java.net.MalformedURLException;

public class EvShare {
    private static final String TAG = EvShare.class.getSimpleName();
    /**
     * setAppType forwards any int to all four platforms without checking it against these two
     * values.
     */
    public static final int APP_TYPE_DIANGE = 0;
    public static final int APP_TYPE_KGE = 1;

    /**
     * Ordinals of these constants are saved in the grant type list, so reordering them changes
     * what stored lists mean; TYPE_NONE's ordinal (4) is filtered out when the list is read by
     * getShareTypes.
     */
    public enum ShareType {
        TYPE_SINA, TYPE_TENCENT, TYPE_RENREN, TYPE_DOUBAN, TYPE_NONE
    };

    /**
     * Null until initEvShare runs; checkUser passes it to EvAppState when writing the grant type
     * list.
     */
    private static Context m_context = null;

    public interface BindResultListener {
        public void bindResult(boolean bSuccess);
    }

    /**
     * Every platform is initialized before setAppType, because setAppType reaches each one through
     * getInstance.
     */
    public static void initEvShare(Context context, int app_type) {
        m_context = context;
        TencentWeiBo.initTencentWeibo(context);
        SinaWeibo.initSinaWeibo(context);
        RenrenShare.initRenrenShare(context);
        DoubanShare.initDoubanShare(context);

        setAppType(app_type);
    }

    public static void setAppType(int app_type) {
        TencentWeiBo.getInstance().setAppType(app_type);
        SinaWeibo.getInstance().setAppType(app_type);
        RenrenShare.getInstance().setAppType(app_type);
        DoubanShare.getInstance().setAppType(app_type);
    }

    /**
     * Returns false for TYPE_NONE or null, since no branch matches.
     */
    public static boolean isLogin(ShareType streamType) {
        boolean login = false;
        if (streamType == ShareType.TYPE_TENCENT)           //腾讯微博
        {
            login = TencentWeiBo.getInstance().isLogin();
        }
        else if (streamType == ShareType.TYPE_SINA)         //新浪微博
        {
            login = SinaWeibo.getInstance().isLogin();
        }
        else if (streamType == ShareType.TYPE_RENREN)       //人人网
        {
            login = RenrenShare.getInstance().isLogin();
        }
        else if (streamType == ShareType.TYPE_DOUBAN)       //豆瓣
        {
            login = DoubanShare.getInstance().isLogin();
        }
        return login;
    }

    /**
     * Logs out of all four platforms in turn by delegating to the single-type overload.
     */
    public static void clearLogin() {
        clearLogin(ShareType.TYPE_SINA);
        clearLogin(ShareType.TYPE_TENCENT);
        clearLogin(ShareType.TYPE_RENREN);
        clearLogin(ShareType.TYPE_DOUBAN);
    }

    public static void clearLogin(ShareType streamType) {
        if (streamType == ShareType.TYPE_SINA)          //新浪微博
        {
            SinaWeibo.getInstance().Logout();
        }
        else if (streamType == ShareType.TYPE_TENCENT) //腾讯微博
        {
            TencentWeiBo.getInstance().Logout();
        }
        else if (streamType == ShareType.TYPE_RENREN) //人人网
        {
            RenrenShare.getInstance().Logout();
        }
        else if (streamType == ShareType.TYPE_DOUBAN) //豆瓣
        {
            DoubanShare.getInstance().Logout();
        }
    }

    public static void checkWhenLoginWithWeibo(ShareType streamType) {
        if (streamType == ShareType.TYPE_SINA)          //新浪微博
        {
            SinaWeibo.getInstance().checkWhenLoginWithWeibo();
        }
        else if (streamType == ShareType.TYPE_TENCENT) //腾讯微博
        {
            TencentWeiBo.getInstance().checkWhenLoginWithWeibo();
        }
        else if (streamType == ShareType.TYPE_RENREN) //人人网
        {
            RenrenShare.getInstance().checkWhenLoginWithWeibo();
        }
        else if (streamType == ShareType.TYPE_DOUBAN) //豆瓣
        {
            DoubanShare.getInstance().checkWhenLoginWithWeibo();
        }
    }

    /**
     * Checks all four platforms in turn and writes the ordinals of those that pass, '|'-separated
     * in ShareType order (e.g. "0|2"), as the grant type list. When none passes, the list is left
     * as it is.
     */
    public static void checkUser() {
        StringBuilder ids = new StringBuilder();
        appendIfChecked(ids, ShareType.TYPE_SINA);
        appendIfChecked(ids, ShareType.TYPE_TENCENT);
        appendIfChecked(ids, ShareType.TYPE_RENREN);
        appendIfChecked(ids, ShareType.TYPE_DOUBAN);
        // checkUser(ShareType) has already saved each passing ordinal alone, so this write
        // replaces the last single ordinal with the joined list; for example, Sina and Renren
        // passing saves "0", then "2", then "0|2".
        if (ids.length() > 0) {
            EvAppState.setGrantTypeList(m_context, ids.toString());
        }
    }

    /**
     * The separator goes only before the second and later entries, so the list never starts with
     * '|'.
     */
    private static void appendIfChecked(StringBuilder ids, ShareType type) {
        if (checkUser(type)) {
            if (ids.length() > 0) {
                ids.append('|');
            }
            ids.append(type.ordinal());
        }
    }

    /**
     * A passing check also saves this single ordinal as the whole grant type list, replacing any
     * earlier value; TYPE_NONE returns false and writes nothing.
     */
    public static boolean checkUser(ShareType streamType) {
        boolean check = false;
        if (streamType == ShareType.TYPE_SINA) //新浪微博
        {
            check = SinaWeibo.getInstance().checkUser();
        }
        else if (streamType == ShareType.TYPE_TENCENT) //腾讯微博
        {
            check = TencentWeiBo.getInstance().checkUser();
        }
        else if (streamType == ShareType.TYPE_RENREN) //人人网
        {
            check = RenrenShare.getInstance().checkUser();
        }
        else if (streamType == ShareType.TYPE_DOUBAN) //豆瓣
        {
            check = DoubanShare.getInstance().checkUser();
        }
        if (check) {
            EvAppState.setGrantTypeList(m_context, String.valueOf(streamType.ordinal()));
        }
        return check;
    }

    /**
     * For TYPE_NONE no branch runs, so the listener is never handed to a platform.
     */
    public static void toLogin(ShareType type, LoginListener listener) {
        if (type == ShareType.TYPE_TENCENT) {
            TencentWeiBo.getInstance().toLogin(listener);
        } else if (type == ShareType.TYPE_SINA) {
            SinaWeibo.getInstance().toLogin(listener);
        } else if (type == ShareType.TYPE_RENREN) {
            RenrenShare.getInstance().toLogin(listener);
        } else if (type == ShareType.TYPE_DOUBAN) {
            DoubanShare.getInstance().toLogin(listener);
        }
    }

    public static void toLogin(ShareType type) {
        toLogin(type, null);
    }


    /**
     * The boolean returned by share2SinaWeibo is dropped here; only Sina's path declares the
     * checked exceptions that propagate.
     */
    public static void share(String text, String pic_path, ShareType streamType) throws MalformedURLException,
            IOException {
        if (streamType == ShareType.TYPE_TENCENT) {
            share2TencentWeibo(text, pic_path);
        } else if (streamType == ShareType.TYPE_SINA) {
            share2SinaWeibo(text, pic_path);
        } else if (streamType == ShareType.TYPE_RENREN) {
            share2Renren(text, pic_path);
        } else if (streamType == ShareType.TYPE_DOUBAN) {
            share2Douban(text, pic_path);
        }
    }

    /**
     * Two stages: if the app user is not logged in, the login page opens, and on success bind
     * re-enters itself and takes the else branch. Otherwise the first granted platform is checked,
     * and the bind page opens only when that platform is not logged in.
     */
    public static void bind(final EvPage page, final BindResultListener bindResultListener) {
        if (!EvAppState.getInstance().isLogin()) {
            UserLoginPage.UserLoginPageParam pageParam = new UserLoginPage.UserLoginPageParam(page.getTabIndex());
            pageParam.onLoginResultListener = new UserLoginPage.OnLoginResultListener() {
                @Override
                public void onLoginResult(boolean bSuccess, Object onLoginResultParam) {
                    // The whole callback is guarded by this null check, so with a null listener a
                    // successful login does not re-enter bind.
                    if (bindResultListener != null) {
                        if (bSuccess == false) {
                            if (bindResultListener != null) {
                                bindResultListener.bindResult(false);
                            }
                        } else {
                            EvShare.bind(page, bindResultListener);
                        }
                    }
                }
            };
            pageParam.onLoginResultParam = null;
            page.getOwnerController().requestCreate(UserLoginPage.class, pageParam);
        } else {
            // Only the first list entry is consulted; for "2|0" only Renren's login state decides
            // whether the bind page is skipped.
            ShareType weiboType = getFirstShartTypeFormList(page.getContext());
            if (weiboType != ShareType.TYPE_NONE && isLogin(weiboType)) {
                if (bindResultListener != null) {
                    bindResultListener.bindResult(true);
                }
            } else {
                KmeBindWeiboPage.KmeBindPageParam pageParam = new KmeBindWeiboPage.KmeBindPageParam(page.getTabIndex());
                pageParam.onBindResultListener = new KmeBindWeiboPage.OnBindResultListener() {
                    @Override
                    public void onBindResult(boolean bSuccess) {
                        if (bindResultListener != null) {
                            bindResultListener.bindResult(bSuccess);
                        }
                    }
                };
                page.getOwnerController().requestCreate(KmeBindWeiboPage.class, pageParam);
            }
        }
    }

    /**
     * Parses the first '|'-separated entry as an ordinal, for example "1|3" gives "1" and then
     * TYPE_TENCENT; an empty list, a non-numeric first entry or an ordinal outside the enum yields
     * TYPE_NONE.
     */
    private static ShareType getFirstShartTypeFormList(Context context) {
        ShareType type = ShareType.TYPE_NONE;
        String ids = EvAppState.getGrantTypeList(context, "");

        if (ids == null || "".equals(ids)) {
            return type;
        }
        EvLog.e("test", "grantTypeList=" + ids);
        // the grant type list holds ShareType ordinals separated by '|'
        String[] idList = ids.split("\\|");

        if (idList == null || idList[0] == null) {
            return type;
        }
        String ids_first = idList[0];

        // Overwritten by the parse; a failed parse returns early instead of using this value.
        int ids_int = ShareType.TYPE_NONE.ordinal();
        try {
            ids_int = Integer.valueOf(ids_first);
        } catch (NumberFormatException e) {
            return type;
        }

        // A linear match on ordinal; an out-of-range number leaves type as TYPE_NONE.
        ShareType[] types = ShareType.values();
        loop:
        for (ShareType t : types) {
            if (t.ordinal() == ids_int) {
                type = t;
                break loop;
            }
        }
        return type;
    }

    /**
     * Returns null for an empty list; otherwise an array sized to the entry count, where skipped
     * entries leave trailing null slots. Example: "0|x|2" gives [TYPE_SINA, TYPE_RENREN, null],
     * because "x" fails to parse.
     */
    public static ShareType[] getShareTypes(Context context) {
        ShareType[] typeList = null;
        String ids = EvAppState.getGrantTypeList(context, "");

        if (ids == null || "".equals(ids)) {
            return typeList;
        }
        String[] idList = ids.split("\\|");
        if (idList == null || idList.length == 0) {
            return typeList;
        }
        // j counts filled slots separately from i, so valid types are packed at the front.
        typeList = new ShareType[idList.length];
        int j = 0;
        String ids_first;
        for (int i = 0; i < idList.length; i++) {
            ids_first = idList[i];
            int ids_int;
            // A failed parse keeps TYPE_NONE's ordinal, which the ordinal check below then
            // rejects, so bad entries are skipped rather than aborting.
            ids_int = ShareType.TYPE_NONE.ordinal();
            try {
                ids_int = Integer.valueOf(ids_first);
            } catch (NumberFormatException e) {
            }
            ShareType[] types = ShareType.values();
            loop:
            for (ShareType t : types) {
                if (t.ordinal() == ids_int && ShareType.TYPE_NONE.ordinal() != ids_int) {
                    typeList[j] = t;
                    j++;
                    break loop;
                }
            }
        }
        return typeList;
    }

    /**
     * Returns null for TYPE_NONE or null.
     */
    public static String getShareAccessToken(ShareType streamType) {
        String token = null;
        if (streamType == ShareType.TYPE_SINA)           //新浪微博
        {
            token = SinaWeibo.getInstance().getAccessToken();
        } else if (streamType == ShareType.TYPE_TENCENT)//腾讯微博
        {
            token = TencentWeiBo.getInstance().getAccessToken();
        } else if (streamType == ShareType.TYPE_RENREN)//人人网
        {
            token = RenrenShare.getInstance().getAccessToken();
        } else if (streamType == ShareType.TYPE_DOUBAN)//豆瓣
        {
            DoubanShare dou = DoubanShare.getInstance();
            token = dou.getAccessToken();
        }
        return token;
    }

    /**
     * WeiboException is caught and turned into false; MalformedURLException and IOException
     * propagate to the caller.
     */
    public static boolean share2SinaWeibo(String weibo_text, String pic_path) throws MalformedURLException, IOException {
        boolean success = true;
        if (SinaWeibo.getInstance() == null) {
            log("sinaweibo has not been inited!");
        } else {
            try {
                success = SinaWeibo.getInstance().share2weibo(weibo_text, pic_path);
            } catch (WeiboException e) {
                e.printStackTrace();
                success = false;
            }
        }
        return success;
    }

    public static void share2TencentWeibo(String weibo_text, String pic_path) {
        if (TencentWeiBo.getInstance() == null) {
            log("tencentweibo has not been inited!");
        } else {
            TencentWeiBo.getInstance().share2weibo(weibo_text, pic_path);
        }
    }

    public static void share2Renren(String message, String path) {
        if (RenrenShare.getInstance() == null) {
            log("renrenshare has not been inited!");
        } else {
            // A non-empty path selects the picture overload; null or "" sends text only.
            if (path != null && path.length() > 0) {
                // Any Throwable from the picture upload is printed and swallowed, while the
                // text-only call below is not wrapped.
                try {
                    RenrenShare.getInstance().share2renren(message, path);
                } catch (RenrenException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                RenrenShare.getInstance().share2renren(message);
            }
        }
    }

    public static void share2Douban(String message, String path) {
        if (DoubanShare.getInstance() == null) {
            log("doubanshare has not been inited!");
        } else {
            log("share to douban=====================");
                 // As with Renren, a non-empty path chooses the picture upload and otherwise the
                 // text-only overload.
                 if(path != null && path.length() > 0)
                 {
                     DoubanShare.getInstance().share2douban(message, path);
                 }
                 else
                 {
                     DoubanShare.getInstance().share2douban(message);
                 }
        }
    }

    /**
     * Verbose-level logging under the class's simple name as tag.
     */
    private static void log(String log) {
        EvLog.v(TAG, log);
    }

}
