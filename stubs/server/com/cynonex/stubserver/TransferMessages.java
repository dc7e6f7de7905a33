/*
 * Part of the KTV stand-in server: the data area's messages and servers. It starts the HTTP file
 * server (port 9393) and the FastDFS stand-in (port 9394), and answers D504 (a song package's
 * file URLs), D510 (a record's file URLs), D512 (the FastDFS address) and D506 (registers an
 * uploaded record for the customer and answers its soundrecordid).
 */
package com.cynonex.stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TransferMessages
{
    public static final int FILE_PORT = 9393;
    public static final int DFS_PORT = 9394;

    private static FileServer files;
    private static FastDfsServer dfs;

    private TransferMessages()
    {
    }

    /** The running HTTP file server (other modules serve their pictures through it). */
    public static FileServer files()
    {
        return files;
    }

    /** The running FastDFS stand-in. */
    public static FastDfsServer dfs()
    {
        return dfs;
    }

    /** The URL of a song package file: kind ori.mp3, acc.mp3, song.erc or cover.jpg. */
    public static String songUrl(String songId, String kind)
    {
        return files.url("/song/" + songId + "/" + kind);
    }

    static void install(KtvStubServer server)
    {
        ServerData data = server.data;
        FileServer fileServer;
        FastDfsServer dfsServer;
        try
        {
            // servers left by a start that failed later on
            if (files != null)
            {
                files.close();
                dfs.close();
            }
            fileServer = new FileServer(FILE_PORT);
            dfsServer = new FastDfsServer(DFS_PORT);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        files = fileServer;
        dfs = dfsServer;
        server.onStop(() -> {
            fileServer.close();
            dfsServer.close();
        });
        fileServer.addSource(path -> path.startsWith("/" + FastDfsServer.GROUP + "/") ? dfsServer.file(path.substring(1)) : null);
        Map<String, byte[]> made = new ConcurrentHashMap<>();
        fileServer.addSource(path -> {
            byte[] bytes = made.get(path);
            if (bytes == null && (bytes = make(data, path)) != null)
            {
                made.put(path, bytes);
            }
            return bytes;
        });

        server.handle("D504", (req, rep) -> {
            String id = req.get("songid");
            Map<String, String> song = id == null ? null : data.load("songs").get(id);
            if (song == null)
            {
                rep.fail(1, "歌曲不存在");
                return;
            }
            String album = song.get("albumurl");
            rep.put("songid", id).put("audiofile_y", songUrl(id, "ori.mp3")).put("audiofile_b", songUrl(id, "acc.mp3"))
                    .put("soundaccuracyfile", songUrl(id, "song.erc"))
                    .put("albumurl", album == null || album.isEmpty() ? songUrl(id, "cover.jpg") : album);
        });
        server.handle("D510", (req, rep) -> {
            String id = req.get("soundrecordid");
            Map<String, String> r = id == null ? null : data.load("records").get(id);
            if (r == null)
            {
                rep.fail(1, "录音不存在");
                return;
            }
            String base = "/record/" + id + "/";
            String record = r.get("recordfile");
            String features = r.get("recordfeaturesfile");
            boolean mix = "1".equals(r.get("mixflag"));
            rep.put("songid", r.get("songid")).put("mixflag", mix ? "1" : "0")
                    .put("recordfile", fileServer.url(empty(record) ? base + "record.mp3" : "/" + record))
                    .put("recordfeaturesfile", fileServer.url(empty(features) ? base + "record.eur" : "/" + features));
            if (mix)
            {
                rep.put("mixrecordfile", fileServer.url(empty(record) ? base + "mix.mp3" : "/" + record));
            }
        });
        server.handle("D512", (req, rep) -> rep.put("serverip", KtvStubServer.HOST).put("serverport", dfsServer.port())
                .put("pathindex", 0));
        server.handle("D506", (req, rep) -> {
            String record = req.get("recordgroup") + "/" + req.get("recordfile");
            String features = req.get("recordfeaturesgroup") + "/" + req.get("recordfeaturesfile");
            if (req.get("customerid") == null || req.get("recordfile") == null || dfsServer.file(record) == null)
            {
                rep.fail(1, "录音文件不存在");
                return;
            }
            Map<String, Map<String, String>> records = data.load("records");
            Map<String, String> row = null;
            synchronized (records)
            {
                for (Map<String, String> r : records.values())
                {
                    row = record.equals(r.get("recordfile")) ? r : row;
                }
                if (row == null)
                {
                    row = new LinkedHashMap<>();
                    row.put("soundrecordid", data.newId(records));
                    records.put(row.get("soundrecordid"), row);
                }
            }
            Map<String, String> user = data.load("users").getOrDefault(req.get("customerid"), Map.of());
            row.put("songid", nz(req.get("songid")));
            row.put("customerid", nz(req.get("customerid")));
            row.put("nickname", user.getOrDefault("nickname", ""));
            row.put("recordname", nz(req.get("recordname")));
            row.put("recordscore", nz(req.get("recordscore")));
            row.put("recordtime", nz(req.get("recordtime")));
            row.put("uploaddatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            row.put("mixflag", "0");
            row.put("sharecode", nz(req.get("sharecode")));
            row.put("sharecodeid", nz(req.get("sharecodeid")));
            row.put("remark", nz(req.get("remark")));
            row.put("recordfile", record);
            row.put("recordfeaturesfile", empty(req.get("recordfeaturesfile")) ? "" : features);
            rep.put("soundrecordid", row.get("soundrecordid"));
        });
    }

    /** A song package file (/song/<id>/<kind>) or a record file (/record/<id>/<kind>), made from the data. */
    private static byte[] make(ServerData data, String path) throws Exception
    {
        String[] p = path.split("/");
        if (p.length != 4)
        {
            return null;
        }
        Map<String, String> record = p[1].equals("record") ? data.load("records").get(p[2]) : null;
        String songId = p[1].equals("song") ? p[2] : record == null ? null : record.get("songid");
        Map<String, String> song = songId == null ? null : data.load("songs").get(songId);
        if (song == null)
        {
            return null;
        }
        switch (p[1] + "/" + p[3])
        {
        case "song/ori.mp3":
            return SongFiles.original(song);
        case "song/acc.mp3":
            return SongFiles.accompaniment(song);
        case "song/song.erc":
            return SongFiles.erc(song);
        case "song/cover.jpg":
            return SongFiles.cover(song);
        case "record/record.mp3":
            return SongFiles.recordMp3(song, record);
        case "record/record.eur":
            return SongFiles.recordEur(song, record);
        case "record/mix.mp3":
            return SongFiles.mixMp3(song, record);
        default:
            return null;
        }
    }

    private static String nz(String s)
    {
        return s == null ? "" : s;
    }

    private static boolean empty(String s)
    {
        return s == null || s.isEmpty();
    }
}
