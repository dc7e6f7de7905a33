/*
 * Part of the KTV stand-in server: the HTTP file server (JDK com.sun.net.httpserver) on 127.0.0.1
 * for song packages, records, covers, avatars and score pictures. A GET of a path is answered from
 * the first source that knows it, whole or, with a "Range: bytes=a-[b]" header, in part (206).
 */
package com.cynonex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileServer
{
    /** The bytes of a path, or null when this source does not know it. */
    public interface Source
    {
        byte[] get(String path) throws Exception;
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer http;
    private final List<Source> sources = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The Range header of each request that had one, in order. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();

    public FileServer(int port) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(KtvStubServer.HOST), port), 50);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        sources.add(files::get);
        http.start();
    }

    /** The full URL of a path ("/a/b.jpg") on this server. */
    public String url(String path)
    {
        return "http://" + KtvStubServer.HOST + ":" + http.getAddress().getPort() + path;
    }

    /** Serves these bytes under path (avatars, score pictures...). */
    public void put(String path, byte[] data)
    {
        files.put(path, data);
    }

    public void addSource(Source source)
    {
        sources.add(source);
    }

    public void close()
    {
        http.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException
    {
        try
        {
            byte[] data = null;
            try
            {
                for (Source s : sources)
                {
                    data = s.get(ex.getRequestURI().getPath());
                    if (data != null)
                    {
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                data = null;
            }
            if (data == null)
            {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            int from = 0;
            int to = data.length - 1;
            int code = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null)
            {
                ranges.add(range);
                Matcher m = RANGE.matcher(range.trim());
                if (m.matches())
                {
                    from = Integer.parseInt(m.group(1));
                    if (!m.group(2).isEmpty())
                    {
                        to = Math.min(to, Integer.parseInt(m.group(2)));
                    }
                    if (from >= data.length || from > to)
                    {
                        ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                        ex.sendResponseHeaders(416, -1);
                        return;
                    }
                    code = 206;
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                }
            }
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            int length = to - from + 1;
            if ("HEAD".equals(ex.getRequestMethod()))
            {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
                ex.sendResponseHeaders(code, -1);
                return;
            }
            ex.sendResponseHeaders(code, length == 0 ? -1 : length);
            OutputStream out = ex.getResponseBody();
            out.write(data, from, length);
        }
        finally
        {
            ex.close();
        }
    }
}
