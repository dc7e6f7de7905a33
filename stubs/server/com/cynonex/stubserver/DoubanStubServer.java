/*
 * Stand-in of Douban's API server (a sign-in and share service) for tests and the start: the
 * OAuth 1.0 token steps (request token over https, the authorize page, access token) and the two
 * API calls the app makes (a person's title, posting a "saying"), on 127.0.0.1 ports 80 and 443,
 * where the address setting (ktv.host) sends the app's Douban hosts. It hands out its own tokens,
 * checks that each call names a consumer key and a token it issued, answers gzip as the app
 * reads it, and keeps the sayings it received. The https side uses the self-signed key in
 * data/douban.p12 (for localhost and 127.0.0.1-9), which the test run trusts. Signatures are not
 * checked.
 */
package com.cynonex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DoubanStubServer
{
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;
    private static final char[] KEY_PASS = "stubpass".toCharArray();

    /** Token → secret; request tokens are authorized by the authorize page. */
    private final Map<String, String> requestTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> authorized = new ConcurrentHashMap<>();
    /** Access token → user id. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final AtomicLong nextUser = new AtomicLong(5000);
    /** The sayings posted, in order. */
    public final List<String> sayings = Collections.synchronizedList(new ArrayList<>());
    private final List<HttpServer> servers = new ArrayList<>();

    DoubanStubServer() throws Exception
    {
        HttpServer http = HttpServer.create(new InetSocketAddress(KtvStubServer.HOST, HTTP_PORT), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(KtvStubServer.HOST, HTTPS_PORT), 0);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = java.nio.file.Files.newInputStream(ServerData.DATA_DIR.resolve("douban.p12")))
        {
            keys.load(in, KEY_PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEY_PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : List.of(http, https))
        {
            server.createContext("/", this::serve);
            server.start();
            servers.add(server);
        }
    }

    void stop()
    {
        servers.forEach(s -> s.stop(0));
    }

    private static Map<String, String> oauth(HttpExchange ex)
    {
        Map<String, String> params = new HashMap<>();
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth "))
        {
            for (String part : header.substring(6).split(","))
            {
                int eq = part.indexOf('=');
                if (eq > 0)
                {
                    params.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        return params;
    }

    private void serve(HttpExchange ex) throws IOException
    {
        try (ex)
        {
            String path = ex.getRequestURI().getPath();
            Map<String, String> oauth = oauth(ex);
            String token = oauth.getOrDefault("oauth_token", "");
            boolean consumer = !oauth.getOrDefault("oauth_consumer_key", "").isEmpty()
                && !oauth.getOrDefault("oauth_signature", "").isEmpty();
            if (path.equals("/service/auth/authorize"))
            {
                String query = String.valueOf(ex.getRequestURI().getQuery());
                String asked = query.startsWith("oauth_token=") ? query.substring(12) : "";
                if (!requestTokens.containsKey(asked))
                {
                    reply(ex, 400, "unknown request token");
                    return;
                }
                authorized.put(asked, true);
                ex.getResponseHeaders().add("Location",
                    "https://www.douban.com/service/auth/revoke_token?oauth_token=" + asked);
                // Unlike the OAuth 1.0 flow, where the provider sends the user back to the
                // consumer's callback, this stub reads no callback from the query and always
                // redirects to one fixed Douban address.
                ex.sendResponseHeaders(302, -1);
            }
            else if (!consumer)
            {
                reply(ex, 401, "signature required");
            }
            else if (path.equals("/service/auth/request_token"))
            {
                String rt = UUID.randomUUID().toString().replace("-", "");
                String secret = UUID.randomUUID().toString().replace("-", "");
                requestTokens.put(rt, secret);
                reply(ex, 200, "oauth_token=" + rt + "&oauth_token_secret=" + secret);
            }
            else if (path.equals("/service/auth/access_token"))
            {
                if (authorized.remove(token) == null)
                {
                    reply(ex, 401, "request token not authorized");
                    return;
                }
                requestTokens.remove(token);
                String at = UUID.randomUUID().toString().replace("-", "");
                String uid = String.valueOf(nextUser.incrementAndGet());
                accessTokens.put(at, uid);
                reply(ex, 200, "oauth_token=" + at + "&oauth_token_secret=" + UUID.randomUUID().toString()
                    .replace("-", "") + "&douban_user_id=" + uid);
            }
            else if (!accessTokens.containsKey(token))
            {
                reply(ex, 401, "invalid access token");
            }
            else if (path.startsWith("/people/") && ex.getRequestMethod().equals("GET"))
            {
                String uid = path.substring("/people/".length());
                reply(ex, 200, "<?xml version='1.0' encoding='UTF-8'?><entry><title>douban" + uid + "</title></entry>");
            }
            else if (path.equals("/miniblog/saying") && ex.getRequestMethod().equals("POST"))
            {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("<content>(.*)</content>", Pattern.DOTALL).matcher(body);
                if (!m.find())
                {
                    reply(ex, 400, "no content");
                    return;
                }
                String content = m.group(1).replaceAll("^<!\\[CDATA\\[|\\]\\]>$", "").replace("]]]]><![CDATA[>", "]]>");
                sayings.add(accessTokens.get(token) + ":" + content);
                reply(ex, 201, "<?xml version='1.0' encoding='UTF-8'?><entry><content><![CDATA[" + m.group(1)
                    + "]]></content></entry>");
            }
            else
            {
                reply(ex, 404, "not found");
            }
        }
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream gz = new GZIPOutputStream(bytes))
        {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().add("Content-Encoding", "gzip");
        ex.sendResponseHeaders(status, bytes.size());
        ex.getResponseBody().write(bytes.toByteArray());
    }
}
