/*
 * Stand-in of the Tencent Weibo SDK's OAuth 2 holder: what the app asks for (client id, secret,
 * redirect URI) and what the authorize screen gives back (token, openid, expiry, status).
 */
package com.tencent.weibo.oauthv2;

import java.io.Serializable;

public class OAuthV2 implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String redirectUri;
    private String clientId;
    private String clientSecret;
    private String accessToken;
    private String openid;
    private String expiresIn;
    /** 0 once authorized, 1 while not. */
    private int status = 1;

    public OAuthV2(String redirectUri)
    {
        this.redirectUri = redirectUri;
    }

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret)
    {
        this.clientSecret = clientSecret;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public void setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
    }

    public String getOpenid()
    {
        return openid;
    }

    public void setOpenid(String openid)
    {
        this.openid = openid;
    }

    public String getExpiresIn()
    {
        return expiresIn;
    }

    public void setExpiresIn(String expiresIn)
    {
        this.expiresIn = expiresIn;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }
}
