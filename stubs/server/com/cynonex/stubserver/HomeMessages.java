/*
 * Part of the KTV stand-in server: the messages of the home screen and its tabs (song categories
 * and lists, the customer's records and their deletion, recommended apps), and the push broker: Debian's mosquitto, started on 127.0.0.1:1883 for as long as
 * the stand-in runs.
 */
package com.cynonex.stubserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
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
        // D500 pages over every category in table order.
        server.handle("D500", (req, rep) -> page(req, rep, new ArrayList<>(data.load("categories").values())));
        server.handle("D502", (req, rep) -> {
            // A missing type or "-1" matches every song; the name filter is a plain substring
            // match, so an empty name matches all.
            String type = req.get("soundaccuracytypeid");
            String name = req.get("songname");
            List<Map<String, String>> songs = new ArrayList<>();
            for (Map<String, String> s : songs(data))
            {
                if ((type == null || type.equals("-1") || type.equals(s.get("soundaccuracytypeid")))
                        && (name == null || s.getOrDefault("songname", "").contains(name)))
                {
                    songs.add(s);
                }
            }
            page(req, rep, songs);
        });
        server.handle("D508", (req, rep) -> {
            // Only the caller's records pass; a request without customerid throws here, and answer
            // turns that into errorcode -1.
            List<Map<String, String>> list = select(data, r -> req.get("customerid").equals(r.get("customerid")));
            // Newest first, comparing uploaddatetime as text; records without it sort last.
            list.sort(Comparator.comparing((Map<String, String> r) -> r.getOrDefault("uploaddatetime", "")).reversed());
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> r : list)
            {
                // A record whose song is gone gets an empty map, so its songname and songstername
                // come out null.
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
            // Ids may be split by commas or bars, e.g. "7,9|12"; a missing list becomes the string
            // "null" and is looked up as that id.
            for (String id : (req.get("soundrecordidlst") + "").split("[,|]"))
            {
                Map<String, String> r = data.load("records").get(id);
                // Records of other customers are skipped silently; the reply fails only when
                // nothing at all was removed.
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
        server.handle("D524", (req, rep) -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> a : data.load("apps").values())
            {
                rows.add(row("appid", a.get("appid"), "appname", a.get("appname"),
                        "appsnapshoturl", a.get("appsnapshoturl")));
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
            // The name and description come first, then the version.
            rep.addRow(row("title", app.get("appname"), "content", app.get("content")));
            rep.addRow(row("title", "版本", "content", app.get("version")));
        });
        // Started only after every handler is registered.
        startBroker(server);
    }

    /**
     * Takes alternating keys and values and keeps their order; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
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
        // A startpos below 1 is read as 1; e.g. startpos 11 and requestnum 10 on 25 rows add
        // indexes 10-19, and totalnum is 25.
        int start = Math.max(1, req.getInt("startpos", 1));
        int num = req.getInt("requestnum", 10);
        for (int i = start - 1; i < all.size() && i < start - 1 + num; i++)
        {
            rep.addRow(all.get(i));
        }
        // totalnum counts the whole list, not the page.
        rep.records.put("totalnum", String.valueOf(all.size()));
    }

    private static List<Map<String, String>> songs(ServerData data) throws IOException
    {
        return new ArrayList<>(data.load("songs").values());
    }

    private static List<Map<String, String>> select(ServerData data, Predicate<Map<String, String>> p)
            throws IOException
    {
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (data.load("records"))
        {
            for (Map<String, String> r : data.table("records").values())
            {
                // Rows without customerid are dropped before the predicate runs, so the predicate
                // can read that field without a null check.
                if (r.get("customerid") != null && p.test(r))
                {
                    out.add(r);
                }
            }
        }
        return out;
    }





    /** Starts mosquitto on the loopback port unless a broker already answers there. */
    private static void startBroker(KtvStubServer server)
    {
        // A broker already answering on the port is reused, so a second start launches no rival
        // process.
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
            // Output is discarded so the broker never blocks on a full, unread pipe.
            Process p = new ProcessBuilder(brokerPath(), "-c", conf.getPath()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // stop() ends the broker and waits for it, freeing the port for the next start; the
            // shutdown hook covers a JVM that exits without stop().
            server.onStop(() -> {
                p.destroy();
                try
                {
                    p.waitFor();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            });
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            // Waits up to 100 × 50 ms = 5 s for the port to answer, and gives up early if the
            // process dies.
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
        // Falls back to a PATH lookup when the Debian path is absent.
        return new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
    }

    private static boolean brokerUp()
    {
        try (Socket s = new Socket())
        {
            // A refusal or a 200 ms timeout counts as no broker.
            s.connect(new InetSocketAddress(KtvStubServer.HOST, BROKER_PORT), 200);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
