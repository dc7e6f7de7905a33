/*
 * Part of the KTV stand-in server: the messages of the network layer. D000 hands out the
 * data-centre address and the validate code (checked by the core), D002 registers a device,
 * D008 offers a newer version from its data, D010 names the push broker, D400/E404 bind a room
 * by its bind code, D520/D534 rank the records the server holds.
 */
package com.cynonex.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no state; the handlers installed here read the server's data tables again on each request.
 */
final class CoreMessages
{
    /** Rank rows a page may hold and keep its body under MAX_BODY. */
    static final int MAX_RANK_ROWS = 20;

    private CoreMessages()
    {
    }

    static void install(KtvStubServer server)
    {
        ServerData data = server.data;
        server.handle("D000", (req, reply) -> reply.put("serverip", KtvStubServer.HOST)
                .put("validatecode", server.validateCode));
        // Rows are keyed by devicetoken, so registering a device again replaces its row. A missing
        // token is stored under the key "null".
        server.handle("D002", (req, reply) -> {
            Map<String, String> device = new LinkedHashMap<>();
            device.put("devicetoken", req.get("devicetoken"));
            device.put("customerid", req.get("customerid"));
            device.put("apptype", req.get("apptype"));
            data.table("devices").put(String.valueOf(req.get("devicetoken")), device);
        });
        // Among versions of the same apptype, picks the highest one strictly above the client's
        // version; when none is newer, all three fields come back empty. Example: a client on 1.2,
        // with 1.10 and 1.3 listed, gets 1.10, since parts compare as numbers.
        server.handle("D008", (req, reply) -> {
            Map<String, String> newest = null;
            for (Map<String, String> v : data.load("versions").values())
            {
                if (v.get("apptype").equals(req.get("apptype")) && compareVersions(v.get("version"), req.get("version")) > 0
                        && (newest == null || compareVersions(v.get("version"), newest.get("version")) > 0))
                {
                    newest = v;
                }
            }
            reply.put("newversion", newest == null ? "" : newest.get("version"))
                    .put("versiondesc", newest == null ? "" : newest.get("versiondesc"))
                    .put("url", newest == null ? "" : newest.get("url"));
        });
        server.handle("D010", (req, reply) -> reply.put("pushserverip", KtvStubServer.HOST));
        // Only checks that some room carries the company code; the reply points the client at this
        // server's own host.
        server.handle("D400", (req, reply) -> {
            if (findRoom(data, "companycode", req.get("companycode")) == null)
            {
                reply.fail(1, "公司代码不存在");
            }
            else
            {
                reply.put("proxyserverexternalip", KtvStubServer.HOST);
            }
        });
        // Accepts only control type 20 with a bind code some room holds. A success adds nothing to
        // the reply.
        server.handle("E404", (req, reply) -> {
            if (!"20".equals(req.get("controltype")) || findRoom(data, "roombindingcode", req.get("roombindingcode")) == null)
            {
                reply.fail(1, "包厢绑定码无效");
            }
        });
        // Rows follow sortedRecords' best-first order, filtered to the song. Photo and location
        // come from the member's row, or "" when that member no longer exists.
        server.handle("D520", (req, reply) -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> r : sortedRecords(data))
            {
                if (r.get("songid").equals(req.get("songid")))
                {
                    Map<String, String> user = data.load("users").get(r.get("customerid"));
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("soundrecordidlst", r.get("soundrecordid"));
                    row.put("recordname", r.get("recordname"));
                    row.put("recordscore", r.get("recordscore"));
                    row.put("customerid", r.get("customerid"));
                    row.put("customerphoto", user == null ? "" : user.get("photo"));
                    row.put("nickname", r.get("nickname"));
                    row.put("location", user == null ? "" : user.get("location"));
                    rows.add(row);
                }
            }
            reply.page(req, rows, MAX_RANK_ROWS);
        });
        // ranks counts the records seen per song. Walking best-first, that count is each record's
        // 1-based rank within its song, and the user's first record met for a song is their best.
        // Example: scores 95 (another user), 90 and 80 (this user) give one row, rank 2, score 90.
        server.handle("D534", (req, reply) -> {
            // the user's best record of each song, with its rank among that song's records
            List<Map<String, String>> rows = new ArrayList<>();
            Map<String, Integer> ranks = new LinkedHashMap<>();
            for (Map<String, String> r : sortedRecords(data))
            {
                int rank = ranks.merge(r.get("songid"), 1, Integer::sum);
                if (r.get("customerid").equals(req.get("customerid"))
                        && rows.stream().noneMatch(x -> x.get("songid").equals(r.get("songid"))))
                {
                    Map<String, String> song = data.load("songs").get(r.get("songid"));
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put("songid", r.get("songid"));
                    row.put("rank", String.valueOf(rank));
                    row.put("recordscore", r.get("recordscore"));
                    row.put("songname", song == null ? r.get("recordname") : song.get("songname"));
                    row.put("songstername", song == null ? "" : song.get("songstername"));
                    rows.add(row);
                }
            }
            reply.page(req, rows, MAX_RANK_ROWS);
        });
    }

    /** The records, best score first. */
    private static List<Map<String, String>> sortedRecords(ServerData data) throws java.io.IOException
    {
        // Copies the rows while holding the lock of data.load("records"), then sorts the copy
        // after releasing it. A recordscore that is not a number makes parseDouble throw.
        List<Map<String, String>> records;
        synchronized (data.load("records"))
        {
            records = new ArrayList<>(data.table("records").values());
        }
        records.sort(Comparator.comparingDouble((Map<String, String> r) -> Double.parseDouble(r.get("recordscore"))).reversed());
        return records;
    }

    /**
     * Returns the first room whose column equals value, or null. A null value matches no room.
     */
    private static Map<String, String> findRoom(ServerData data, String column, String value) throws java.io.IOException
    {
        synchronized (data.load("rooms"))
        {
            return data.table("rooms").values().stream().filter(r -> r.get(column).equals(value)).findFirst().orElse(null);
        }
    }

    /**
     * Compares dot-separated parts as numbers, padding the shorter list with 0, so 1.2 equals
     * 1.2.0 and 1.10 ranks above 1.9. A null b counts as all zeros.
     */
    static int compareVersions(String a, String b)
    {
        String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            int d = Integer.compare(i < x.length ? parse(x[i]) : 0, i < y.length ? parse(y[i]) : 0);
            if (d != 0)
            {
                return d;
            }
        }
        return 0;
    }

    /**
     * Trims before parsing, so " 3" reads as 3; anything that is not an int, including "", counts
     * as 0.
     */
    private static int parse(String s)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}
