/*
 * Part of the KTV stand-in server: the messages of the home screen and its tabs (song categories
 * and lists, the customer's records, ranks, recommended apps, version check, device token, push
 * address), and the push broker: Debian's mosquitto, started on 127.0.0.1:1883 for as long as
 * the stand-in runs.
 */
package com.cynonex.stubserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class HomeMessages
{
    static final int BROKER_PORT = 1883;

    private HomeMessages()
    {
    }

    static void install(KtvStubServer server)
    {
        ServerData data = server.data;
        server.handle("D002", (req, rep) -> data.table("devices").put(req.get("devicetoken") + "", row(
                "devicetoken", req.get("devicetoken"), "customerid", req.get("customerid"))));
        server.handle("D008", (req, rep) -> {
            Map<String, String> app = data.load("apps").get(req.get("apptype"));
            if (app != null && newer(app.get("version"), req.get("version")))
            {
                rep.put("newversion", app.get("version")).put("versiondesc", app.get("content"))
                        .put("url", app.get("url"));
            }
        });
        server.handle("D010", (req, rep) -> rep.put("pushserverip", KtvStubServer.HOST));
        server.handle("D500", (req, rep) -> page(req, rep, new ArrayList<>(data.load("categories").values())));
        server.handle("D502", (req, rep) -> {
            String type = req.get("soundaccuracytypeid");
            String name = req.get("songname");
            List<Map<String, String>> songs = new ArrayList<>();
            for (Map<String, String> s : songs(data))
            {
                if ((type == null || type.equals("-1") || type.equals(s.get("soundaccuracytypeid")))
                        && (name == null || s.getOrDefault("songname", "").contains(name)))
                {
                    songs.add(row("songid", s.get("songid"), "songname", s.get("songname"),
                            "songsterid", s.get("songsterid"), "songstername", s.get("songstername"),
                            "maxscore", maxScore(data, s.get("songid")), "playnum", String.valueOf(
                                    select(data, r -> s.get("songid").equals(r.get("songid"))).size()),
                            "filesize", s.get("filesize"), "albumurl", s.get("albumurl")));
                }
            }
            page(req, rep, songs);
        });
        server.handle("D508", (req, rep) -> {
            List<Map<String, String>> list = select(data, r -> req.get("customerid").equals(r.get("customerid")));
            list.sort(Comparator.comparing((Map<String, String> r) -> r.getOrDefault("uploaddatetime", "")).reversed());
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> r : list)
            {
                Map<String, String> song = songs(data).stream().filter(s -> s.get("songid").equals(r.get("songid")))
                        .findFirst().orElse(Map.of());
                rows.add(row("soundrecordid", r.get("soundrecordid"), "recordname", r.get("recordname"),
                        "uploaddatetime", r.get("uploaddatetime"), "songname", song.get("songname"),
                        "songstername", song.get("songstername"), "recordtime", r.getOrDefault("recordtime", "0"),
                        "recordscore", r.getOrDefault("recordscore", "0"), "songid", r.get("songid"),
                        "mixflag", r.getOrDefault("mixflag", "0"), "sharecodeid", r.get("sharecodeid")));
            }
            page(req, rep, rows);
        });
        server.handle("D514", (req, rep) -> {
            boolean removed = false;
            for (String id : (req.get("soundrecordidlst") + "").split("[,|]"))
            {
                Map<String, String> r = data.table("records").get(id);
                if (r != null && r.get("customerid").equals(req.get("customerid")))
                {
                    data.table("records").remove(id);
                    removed = true;
                }
            }
            if (!removed)
            {
                rep.fail(1, "录音不存在");
            }
        });
        server.handle("D518", (req, rep) -> {
            List<Map<String, String>> shared = select(data, r -> r.get("sharecode") != null
                    && r.get("sharecode").equals(req.get("sharecode")));
            if (shared.isEmpty() || req.get("customerid") == null)
            {
                rep.fail(1, "分享码无效");
                return;
            }
            Map<String, String> copy = new LinkedHashMap<>(shared.get(0));
            copy.put("soundrecordid", data.newId());
            copy.put("customerid", req.get("customerid"));
            copy.put("sharecodeid", shared.get(0).get("soundrecordid"));
            copy.put("uploaddatetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            data.table("records").put(copy.get("soundrecordid"), copy);
        });
        server.handle("D520", (req, rep) -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> r : ranked(data, req.get("songid")))
            {
                Map<String, String> user = data.table("users").getOrDefault(r.get("customerid"), Map.of());
                rows.add(row("soundrecordidlst", r.get("soundrecordid"), "recordname", r.get("recordname"),
                        "recordscore", r.get("recordscore"), "customerid", r.get("customerid"),
                        "customerphoto", user.get("photo"), "nickname", user.getOrDefault("nickname",
                                user.get("loginname")), "location", user.get("location")));
            }
            page(req, rep, rows);
        });
        server.handle("D524", (req, rep) -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> a : data.load("apps").values())
            {
                if (!a.get("appid").equals(req.get("apptype")))
                {
                    rows.add(row("appid", a.get("appid"), "appname", a.get("appname"),
                            "appsnapshoturl", a.get("appsnapshoturl")));
                }
            }
            page(req, rep, rows);
        });
        server.handle("D526", (req, rep) -> {
            Map<String, String> app = data.load("apps").get(req.get("appid"));
            if (app == null)
            {
                rep.fail(1, "没有此软件");
                return;
            }
            rep.put("apppicurl", app.get("apppicurl"));
            rep.addRow(row("title", app.get("appname"), "content", app.get("content")));
            rep.addRow(row("title", "版本", "content", app.get("version")));
        });
        server.handle("D534", (req, rep) -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> s : songs(data))
            {
                List<Map<String, String>> ranked = ranked(data, s.get("songid"));
                for (int i = 0; i < ranked.size(); i++)
                {
                    if (ranked.get(i).get("customerid").equals(req.get("customerid")))
                    {
                        rows.add(row("songid", s.get("songid"), "rank", String.valueOf(i + 1), "recordscore",
                                ranked.get(i).get("recordscore"), "songname", s.get("songname"),
                                "songstername", s.get("songstername")));
                        break;
                    }
                }
            }
            page(req, rep, rows);
        });
        startBroker(server);
    }

    private static Map<String, String> row(String... kv)
    {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
        {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Rows startpos (1-based) .. startpos+requestnum-1, with the total. */
    private static void page(Message req, Message rep, List<Map<String, String>> all)
    {
        int start = Math.max(1, req.getInt("startpos", 1));
        int num = req.getInt("requestnum", 10);
        for (int i = start - 1; i < all.size() && i < start - 1 + num; i++)
        {
            rep.addRow(all.get(i));
        }
        rep.records.put("totalnum", String.valueOf(all.size()));
    }

    private static List<Map<String, String>> songs(ServerData data) throws IOException
    {
        return new ArrayList<>(data.load("songs").values());
    }

    private static List<Map<String, String>> select(ServerData data, Predicate<Map<String, String>> p)
    {
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (data.table("records"))
        {
            for (Map<String, String> r : data.table("records").values())
            {
                if (r.get("customerid") != null && p.test(r))
                {
                    out.add(r);
                }
            }
        }
        return out;
    }

    private static float score(Map<String, String> r)
    {
        try
        {
            return Float.parseFloat(r.get("recordscore"));
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }

    /** Each customer's best record of the song, the highest score first. */
    private static List<Map<String, String>> ranked(ServerData data, String songId)
    {
        Map<String, Map<String, String>> best = new LinkedHashMap<>();
        for (Map<String, String> r : select(data, r -> r.get("songid") != null && r.get("songid").equals(songId)))
        {
            Map<String, String> b = best.get(r.get("customerid"));
            if (b == null || score(r) > score(b))
            {
                best.put(r.get("customerid"), r);
            }
        }
        List<Map<String, String>> list = new ArrayList<>(best.values());
        list.sort(Comparator.comparing((Map<String, String> r) -> score(r)).reversed());
        return list;
    }

    private static String maxScore(ServerData data, String songId)
    {
        List<Map<String, String>> r = ranked(data, songId);
        return r.isEmpty() ? "0" : r.get(0).get("recordscore");
    }

    /** Whether version a is newer than b, compared part by part as numbers. */
    private static boolean newer(String a, String b)
    {
        if (a == null || b == null)
        {
            return a != null;
        }
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0)
            {
                return d > 0;
            }
        }
        return false;
    }

    /** Starts mosquitto on the loopback port unless a broker already answers there. */
    private static void startBroker(KtvStubServer server)
    {
        if (brokerUp())
        {
            return;
        }
        try
        {
            File conf = File.createTempFile("mosquitto", ".conf");
            conf.deleteOnExit();
            Files.writeString(conf.toPath(), "listener " + BROKER_PORT + " " + KtvStubServer.HOST
                    + "\nallow_anonymous true\npersistence false\n");
            Process p = new ProcessBuilder(brokerPath(), "-c", conf.getPath()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            server.onStop(p::destroy);
            for (int i = 0; i < 100 && !brokerUp() && p.isAlive(); i++)
            {
                Thread.sleep(50);
            }
        }
        catch (IOException | InterruptedException e)
        {
            System.err.println("push broker not started: " + e);
        }
    }

    private static String brokerPath()
    {
        return new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
    }

    private static boolean brokerUp()
    {
        try (Socket s = new Socket())
        {
            s.connect(new InetSocketAddress(KtvStubServer.HOST, BROKER_PORT), 200);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
