/*
 * Stand-in of the Renren Connect SDK's Renren class (sign-in and share service; no network).
 * It signs in by handing out tokens of its own (AuthorizationHelper), keeps the session the app
 * gives it, and keeps what is published in POSTS so that a share can be seen.
 */
package com.renren.api.connect.android;

import android.content.Context;

import com.renren.api.connect.android.exception.RenrenException;
import com.renren.api.connect.android.photos.PhotoUploadRequestParam;
import com.renren.api.connect.android.photos.PhotoUploadResponseBean;
import com.renren.api.connect.android.status.StatusSetRequestParam;
import com.renren.api.connect.android.status.StatusSetResponseBean;
import com.renren.api.connect.android.users.UserInfo;
import com.renren.api.connect.android.users.UsersGetInfoRequestParam;
import com.renren.api.connect.android.users.UsersGetInfoResponseBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Renren
{
    /** The service side: access token → user id, session key → user id. */
    static final Map<String, Long> TOKENS = new ConcurrentHashMap<String, Long>();
    static final Map<String, Long> SESSIONS = new ConcurrentHashMap<String, Long>();
    /** What the service published: "status:text" or "photo:caption:path". */
    public static final List<String> POSTS = Collections.synchronizedList(new ArrayList<String>());

    final String apiKey;
    private RenrenParam param;
    private String accessToken;

    public static class RenrenParam
    {
        public String accessToken;
        public String apiKey;
        public String appId;
        public String secret;
        public String sessionKey;
        public String sessionSecret;
        public long uid;
        public long sessionCreateTime;
        public long expires;
    }

    /**
     * Only the API key is kept here; the secret, app id and context are ignored by this stub,
     * while the real SDK class keeps them for its signed requests.
     */
    public Renren(String apiKey, String secret, String appId, Context context)
    {
        this.apiKey = apiKey;
    }

    void authorized(String token)
    {
        accessToken = token;
    }

    public void updateAccessToken(String token, RenrenParam param)
    {
        this.accessToken = token;
        this.param = param;
    }

    public void logout(Context context)
    {
        accessToken = null;
        param = null;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public long getCurrentUid()
    {
        Long uid = accessToken == null ? null : TOKENS.get(accessToken);
        return uid == null ? 0 : uid;
    }

    private long sessionUser() throws RenrenException
    {
        Long uid = param == null || param.sessionKey == null ? null : SESSIONS.get(param.sessionKey);
        if (uid == null || param.sessionCreateTime + param.expires < System.currentTimeMillis())
        {
            throw new RenrenException("invalid session");
        }
        return uid;
    }

    public UsersGetInfoResponseBean getUsersInfo(UsersGetInfoRequestParam request) throws RenrenException
    {
        sessionUser();
        List<UserInfo> users = new ArrayList<UserInfo>();
        for (String id : request.getUids())
        {
            users.add(new UserInfo(Long.parseLong(id), "renren" + id));
        }
        return new UsersGetInfoResponseBean(users);
    }

    public PhotoUploadResponseBean publishPhoto(PhotoUploadRequestParam request) throws RenrenException
    {
        long uid = sessionUser();
        POSTS.add("photo:" + request.getCaption() + ":" + request.getFile());
        return new PhotoUploadResponseBean("photo/" + uid + "/" + POSTS.size());
    }

    public StatusSetResponseBean publishStatus(StatusSetRequestParam request) throws RenrenException, Throwable
    {
        sessionUser();
        POSTS.add("status:" + request.getStatus());
        return new StatusSetResponseBean();
    }
}
