/*
 * Sends OAuth 1.0 signed GET and POST requests over one lazily built, shared Apache HttpClient and
 * returns the response body as a string. Each public request method first calls initHttpClient and
 * rewrites the target host through EvNetworkConst.host. It then signs the call with HMAC-SHA1 from
 * the keys and tokens in a DhttpParam and puts the signature in a hand-built Authorization header.
 * A reply counts only when checkResponseStatus accepts its exact status code; its body is then
 * unzipped and decoded as UTF-8. A rejected status or a read error ends in a null return, while
 * URI, network and signing errors propagate as exceptions.
 */
package com.cynonex.common.EvShare.douban;

import com.cynonex.EvFramework.util.EvLog;
import com.cynonex.common.net.EvNetworkConst;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * All members are static, so every caller shares httpClient and its single-connection manager;
 * each request method ends with request.abort(), which hands that one connection back for the next
 * call.
 */
public class DoubanRequest {
    private static final String TAG = DoubanRequest.class.getSimpleName();
    
    /**
     * GET counts as successful only with exactly 200 and POST only with exactly 201; any other
     * code, even another 2xx, fails checkResponseStatus.
     */
    private static final int GET_CODE = 200;
    private static final int POST_CODE = 201;
    
    /**
     * Built once by initHttpClient and then reused by every request; null means it has not been
     * built yet.
     */
    private static HttpClient httpClient = null;
    
    public static void shutdownConnection() {
    }
    
    /**
     * Builds the client only when httpClient is null, so later calls reuse the same instance.
     * Plain http is bound to port 80. If the https registration throws, the exception is printed
     * and the client is still built with http alone, which leaves https URLs with no registered
     * scheme.
     */
    private static void initHttpClient() {
        
        if (httpClient == null) {
            SchemeRegistry supportedSchemes = new SchemeRegistry();
            supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            
            // https goes through DSSLSocketFactory on port 443
            try {
                SSLSocketFactory.getSocketFactory().setHostnameVerifier(
                        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                supportedSchemes.register(new Scheme("https", new DSSLSocketFactory(), 443));
            } catch (Exception e) {
                e.printStackTrace();
            }
            HttpParams httpparams = new BasicHttpParams();
            
            HttpProtocolParams.setVersion(httpparams, HttpVersion.HTTP_1_1);
            // Expect: 100-continue is turned off, so a POST sends its body together with its
            // headers instead of first waiting for an interim reply.
            HttpProtocolParams.setUseExpectContinue(httpparams, false);
            
            // The timeouts set just below still take effect, because this same httpparams object
            // is also passed to DefaultHttpClient.
            ClientConnectionManager ccm = new SingleClientConnManager(httpparams, supportedSchemes);
            
            // Connecting and each socket read wait at most 5000 ms; a slow server surfaces as an
            // exception thrown out of execute to the caller.
            HttpConnectionParams.setConnectionTimeout(httpparams, 5000);
            HttpConnectionParams.setSoTimeout(httpparams, 5000);
            
            HttpClientParams.setCookiePolicy(httpparams, CookiePolicy.BROWSER_COMPATIBILITY);
            
            httpClient = new DefaultHttpClient(ccm, httpparams);
        }
    }
    
    /** The url with its host read through the address setting (ktv.host). */
    private static String address(String url) throws URISyntaxException {
        URI uri = new URI(url);
        return URIUtils.createURI(uri.getScheme(), EvNetworkConst.host(uri.getHost()), uri.getPort(),
                uri.getRawPath(), uri.getRawQuery(), uri.getRawFragment()).toString();
    }
    
    /**
     * Performs a signed GET and returns the body text, or null when the status is not 200 or the
     * body cannot be read. The signature is computed over param.url exactly as given, while the
     * request itself goes to the URL rebuilt by address with its host mapped.
     */
    public static String httpRequestGet(DhttpParam param) throws IOException, OAuthException,
            URISyntaxException {
        String response = null;
        initHttpClient();
        HttpGet request = new HttpGet(address(param.url));
        
        // The timestamp is whole seconds, e.g. 1234567 ms gives "1234"; the nonce is the decimal
        // System.nanoTime() value.
        String time = new StringBuilder(String.valueOf(System.currentTimeMillis() / 1000))
                .toString();
        String nonce = new StringBuilder(String.valueOf(System.nanoTime())).toString();
        
        // No callback URL and no service provider are given; signing uses the consumer secret here
        // together with the token secret set on the accessor below.
        OAuthConsumer consumer = new OAuthConsumer("", param.apiKey, param.apiSecret, null);
        OAuthAccessor accessor = new OAuthAccessor(consumer);
        accessor.accessToken = param.accessToken;
        accessor.requestToken = param.requestToken;
        accessor.tokenSecret = param.tokenSecret;
        
        OAuthMessage oAuthMsg = new OAuthMessage("GET", param.url, null);
        
        oAuthMsg.addParameter(OAuth.OAUTH_CONSUMER_KEY, param.apiKey);
        oAuthMsg.addParameter(OAuth.OAUTH_SIGNATURE_METHOD, "HMAC-SHA1");
        oAuthMsg.addParameter(OAuth.OAUTH_TIMESTAMP, time);
        oAuthMsg.addParameter(OAuth.OAUTH_NONCE, nonce);
        oAuthMsg.addParameter(OAuth.OAUTH_VERSION, "1.0");
        
        // The token is signed only when it is non-empty, and the header below applies the same
        // test, so the signed parameters and the sent parameters stay the same set.
        if (param.oauthToken != null && param.oauthToken.length() > 0) {
            oAuthMsg.addParameter(OAuth.OAUTH_TOKEN, param.oauthToken);
        }
        // sign computes the HMAC-SHA1 value over the method, the URL and the parameters added
        // above, and stores it as the oauth_signature parameter that is read back below.
        oAuthMsg.sign(accessor);
        
        // Authorization header with unquoted values
        String tempStr = "OAuth ";
        
        // The header starts with an empty realm and joins key=value pairs with commas, e.g. OAuth
        // realm=,oauth_token=T,oauth_consumer_key=K,..., ending in oauth_version=1.0 with no
        // trailing comma.
        tempStr = tempStr + "realm=" + ",";
        
        if (param.oauthToken != null && param.oauthToken.length() > 0) {
            
            tempStr = tempStr + OAuth.OAUTH_TOKEN + "=" + param.oauthToken + ",";
        }
        
        tempStr = tempStr + OAuth.OAUTH_CONSUMER_KEY + "=" + param.apiKey + ",";
        
        tempStr = tempStr + OAuth.OAUTH_SIGNATURE_METHOD + "=" + "HMAC-SHA1" + ",";
        
        tempStr = tempStr + OAuth.OAUTH_SIGNATURE + "="
                + oAuthMsg.getParameter(OAuth.OAUTH_SIGNATURE) + ",";
        
        tempStr = tempStr + OAuth.OAUTH_TIMESTAMP + "=" + time + ",";
        
        tempStr = tempStr + OAuth.OAUTH_NONCE + "=" + nonce + ",";
        
        tempStr = tempStr + OAuth.OAUTH_VERSION + "=" + "1.0";
        
        request.addHeader("Authorization", tempStr);
        // Gzip is requested because the success path reads the body only through GZIPInputStream.
        request.addHeader("Accept-Encoding", "gzip");
        
        HttpResponse httpResponse = httpClient.execute(request);
        
        StatusLine status = httpResponse.getStatusLine();
        
        // Any status other than 200 is logged and the request aborted, so response stays null.
        boolean isSuccess = checkResponseStatus("GET", status.getStatusCode());
        
        if (!isSuccess) {
            EvLog.i(TAG, status.toString());
            // abort releases the single managed connection so the shared client can serve the next
            // request.
            request.abort();
        }
        else {
            boolean isTransOk = true;
            StringBuilder totalStr = new StringBuilder();
            try {
                // the response body is read as gzip
                char[] b = new char[2048];
                // A body that is not gzip data makes GZIPInputStream throw; the catch then turns
                // the result into null instead of raising.
                InputStreamReader gzin = new InputStreamReader(new GZIPInputStream(httpResponse.getEntity().getContent()), "UTF-8");
                while (true) {
                    int lenth = gzin.read(b);
                    if (lenth == -1) {
                        break;
                    }
                    // Only the first lenth chars of the 2048-char buffer are new on each pass; the
                    // read at end of stream returns -1 and ends the loop.
                    totalStr.append(new String(b, 0, lenth));
                }
                gzin.close();
                
            } catch (Exception e) {
                e.printStackTrace();
                isTransOk = false;
            }
            finally {
                // Runs whether reading succeeded or threw, so the connection is released in both
                // cases.
                request.abort();
            }
            if (!isTransOk) {
                response = null;
            }
            else {
                EvLog.w(TAG, "Response = " + totalStr.toString());
                response = totalStr.toString();
            }
            
        }
        return response;
    }
    
    /**
     * Works like the GET variant, but the signature is computed over param.url as given while the
     * request goes to that URL without its fragment. A non-empty content is wrapped in an
     * Atom entry as the body.
     */
    @SuppressWarnings("deprecation")
    public static String httpRequestPost(DhttpParam param) throws IOException, OAuthException,
            URISyntaxException {
        String response = null;
        initHttpClient();
        
        URI tmpUri = new URI(param.url);
        
        // request URI without fragment
        URI uri = URIUtils.createURI(tmpUri.getScheme(), EvNetworkConst.host(tmpUri.getHost()), tmpUri.getPort(),
                tmpUri.getPath(), tmpUri.getRawQuery(), null);
        
        HttpPost request = new HttpPost(uri);
        
        String time = new StringBuilder(String.valueOf(System.currentTimeMillis() / 1000))
                .toString();
        String nonce = new StringBuilder(String.valueOf(System.nanoTime())).toString();
        
        OAuthConsumer consumer = new OAuthConsumer("", param.apiKey, param.apiSecret, null);
        OAuthAccessor accessor = new OAuthAccessor(consumer);
        accessor.accessToken = param.accessToken;
        accessor.requestToken = param.requestToken;
        accessor.tokenSecret = param.tokenSecret;
        
        OAuthMessage oAuthMsg = new OAuthMessage("POST", param.url, null);
        
        oAuthMsg.addParameter(OAuth.OAUTH_CONSUMER_KEY, param.apiKey);
        oAuthMsg.addParameter(OAuth.OAUTH_SIGNATURE_METHOD, "HMAC-SHA1");
        oAuthMsg.addParameter(OAuth.OAUTH_TIMESTAMP, time);
        oAuthMsg.addParameter(OAuth.OAUTH_NONCE, nonce);
        oAuthMsg.addParameter(OAuth.OAUTH_VERSION, "1.0");
        
        // Without a token the request is still signed and sent with the consumer credentials only;
        // this branch just logs that case.
        if (param.oauthToken != null && param.oauthToken.length() > 0) {
            oAuthMsg.addParameter(OAuth.OAUTH_TOKEN, param.oauthToken);
        }
        else {
            EvLog.w(TAG, "null 1");
        }
        
        oAuthMsg.sign(accessor);
        
        // Authorization header with unquoted values
        String tempStr = "OAuth ";
        
        tempStr = tempStr + "realm=" + ",";
        
        if (param.oauthToken != null && param.oauthToken.length() > 0) {
            
            tempStr = tempStr + OAuth.OAUTH_TOKEN + "=" + param.oauthToken + ",";
        }
        
        tempStr = tempStr + OAuth.OAUTH_CONSUMER_KEY + "=" + param.apiKey + ",";
        
        tempStr = tempStr + OAuth.OAUTH_SIGNATURE_METHOD + "=" + "HMAC-SHA1" + ",";
        
        tempStr = tempStr + OAuth.OAUTH_SIGNATURE + "="
                + oAuthMsg.getParameter(OAuth.OAUTH_SIGNATURE) + ",";
        
        tempStr = tempStr + OAuth.OAUTH_TIMESTAMP + "=" + time + ",";
        
        tempStr = tempStr + OAuth.OAUTH_NONCE + "=" + nonce + ",";
        
        tempStr = tempStr + OAuth.OAUTH_VERSION + "=" + "1.0";
        
        request.addHeader("Authorization", tempStr);
        
        request.addHeader("Accept-Encoding", "gzip");
        
        // A body is attached only when content is non-null and non-empty; otherwise the POST goes
        // out with no entity.
        if (param.content != null && param.content.length() > 0) {
            
            // The body is built on one line: the XML declaration, an entry element with its
            // namespace declarations, then a content element holding the text inside CDATA.
            StringBuilder bodyBuilder = new StringBuilder(
                    "<?xml version='1.0' encoding='UTF-8'?>");
            
            bodyBuilder
                    .append("<entry xmlns:ns0=\"http://www.w3.org/2005/Atom\" xmlns:db=\"http://www.douban.com/xmlns/\">");
            bodyBuilder.append("<content>");
            // a "]]>" inside the content is split so it cannot close the CDATA section
            bodyBuilder.append("<![CDATA[" + param.content.replace("]]>", "]]]]><![CDATA[>") + "]]>");
            bodyBuilder.append("</content>");
            bodyBuilder.append("</entry>");
            
            // StringEntity keeps the text in memory and is repeatable, so the EntityUtils.toString
            // logging below does not use up the body before execute.
            StringEntity entity = new StringEntity(bodyBuilder.toString(), HTTP.UTF_8);
            entity.setContentType("application/atom+xml");
            request.setEntity(entity);
            EvLog.w(TAG, bodyBuilder.toString());
            EvLog.w(TAG, EntityUtils.toString(request.getEntity()));
        }
        EvLog.w(TAG, request.getURI().toURL().toString());
        HttpResponse httpResponse = httpClient.execute(request);
        
        StatusLine status = httpResponse.getStatusLine();
        
        // A POST succeeds only with 201; for example, a 200 reply is logged, aborted and yields
        // null.
        boolean isSuccess = checkResponseStatus("POST", status.getStatusCode());
        
        if (!isSuccess) {
            EvLog.i(TAG, status.toString());
            request.abort();
        }
        else {
            EvLog.i(TAG, status.getStatusCode() + "," + status.toString() + ","
                    + status.getReasonPhrase());
            boolean isTransOk = true;
            StringBuilder totalStr = new StringBuilder();
            try {
                // the response body is read as gzip
                char[] b = new char[2048];
                InputStreamReader gzin = new InputStreamReader(new GZIPInputStream(httpResponse.getEntity().getContent()), "UTF-8");
                while (true) {
                    int lenth = gzin.read(b);
                    if (lenth == -1) {
                        break;
                    }
                    totalStr.append(new String(b, 0, lenth));
                }
                gzin.close();
                
            } catch (Exception e) {
                e.printStackTrace();
                isTransOk = false;
            }
            finally {
                request.abort();
            }
            if (!isTransOk) {
                response = null;
            }
            else {
                EvLog.w(TAG, "Response = " + totalStr.toString());
                response = totalStr.toString();
            }
            
        }
        
        return response;
    }
    
    /**
     * Returns false for a null or empty method and for any method other than GET or POST;
     * otherwise the status must equal the code paired with that method, e.g. ("GET", 201) gives
     * false and ("POST", 201) gives true.
     */
    private static boolean checkResponseStatus(String method, int status) {
        boolean success = false;
        if (method == null || method.length() <= 0) {
            success = false;
            return success;
        }
        if (method.equals("GET") && status == GET_CODE) {
            success = true;
        }
        else if (method.equals("POST") && status == POST_CODE) {
            success = true;
        }
        
        return success;
    }
    
    /**
     * Holds one request's inputs. The constructor sets only the consumer key and secret, so url
     * must be set before either request method runs, since new URI(null) throws a
     * NullPointerException.
     */
    public static class DhttpParam {
        public String url = null;
        public String accessToken = null;
        public String requestToken = null;
        public String tokenSecret = null;
        public String method = null;
        public String apiKey = null;
        public String apiSecret = null;
        /**
         * Sent as oauth_token in both the signature and the header when it is non-empty; it is
         * separate from accessToken and requestToken, which are placed on the accessor instead.
         */
        public String oauthToken = null;
        /**
         * Read only by httpRequestPost, which wraps it in the Atom entry body.
         */
        public String content = null;
        public String file = null;
        
        public DhttpParam(String apiKey, String apiSecret) {
            super();
            this.apiKey = apiKey;
            this.apiSecret = apiSecret;
        }
    }
}
