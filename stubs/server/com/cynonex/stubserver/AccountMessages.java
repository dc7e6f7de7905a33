/*
 * Part of the KTV stand-in server: the account and share messages. Members live in the
 * table "users" (keyed by customerid, the password as its MD5 digest, as the app sends it);
 * validate codes, one per phone number, in "validatecodes"; share requests in "shares".
 */
package com.cynonex.stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Holds no state of its own; install registers each handler on the given server, and the handlers
 * share the server's data together with one codes map and one Random captured below.
 */
final class AccountMessages
{
    /** The member fields D104 returns and D108 stores. */
    private static final String[] DETAILS = {"nickname", "sex", "email", "customername", "msn", "qq",
        "favoritesongster", "favoritesong"};

    private AccountMessages()
    {
    }

    static void install(KtvStubServer server)
    {
        ServerData data = server.data;
        // Fetched once and captured by the D004, D110 and D100 handlers, so a code written by D004
        // is the same entry the other two check and remove.
        Map<String, Map<String, String>> codes = server.data.table("validatecodes");
        Random random = new Random();

        // Issues a code only for an 11-digit number, and a repeat request for the same phone
        // replaces its row, so only the latest code passes validCode. Six digits are always
        // stored: nextInt giving 4217 becomes 004217.
        server.handle("D004", (req, rep) -> {
            String phone = req.get("phoneno");
            if (phone == null || !phone.matches("\\d{11}"))
            {
                rep.fail(-1, "手机号码有误");
                return;
            }
            Map<String, String> row = new LinkedHashMap<>();
            row.put("phoneno", phone);
            row.put("code", String.format("%06d", random.nextInt(1000000)));
            codes.put(phone, row);
        });
        // Binds a phone to an existing member once its code checks. An unknown customerid still
        // gets a reply with no error and changes nothing. Unlike D100, the code is left in place
        // afterwards.
        server.handle("D110", (req, rep) -> {
            Map<String, Map<String, String>> users = data.load("users");
            String phone = req.get("phoneno");
            if (!validCode(codes, req))
            {
                rep.fail(-1, "验证码错误");
                return;
            }
            Map<String, String> user = users.get(String.valueOf(req.get("customerid")));
            if (user != null)
            {
                // The rows are compared by reference: both lookups come from the same users map,
                // so a member rebinding a number it already holds finds its own row and is
                // allowed.
                Map<String, String> owner = find(users, "phoneno", phone);
                if (owner != null && owner != user)
                {
                    rep.fail(-1, "该手机号已注册");
                    return;
                }
                user.put("phoneno", phone);
            }
        });
        // With phoneno, the phone becomes the login name and its code must match. Without phoneno,
        // loginname is used and no code is asked for. In either case a missing password refuses
        // the registration.
        server.handle("D100", (req, rep) -> {
            Map<String, Map<String, String>> users = data.load("users");
            String phone = req.get("phoneno");
            String name = req.get("loginname");
            if (phone != null)
            {
                if (!validCode(codes, req))
                {
                    rep.fail(-1, "验证码错误");
                    return;
                }
                name = phone;
            }
            if (name == null || name.isEmpty() || req.get("loginpsw") == null)
            {
                rep.fail(-1, "注册信息不全");
                return;
            }
            // The duplicate check and the insert run under the users map's lock, so two
            // registrations of the same name cannot both pass find. find takes the same lock
            // again, which Java monitors allow.
            synchronized (users)
            {
                // A name is refused if it is already any member's login name or any member's
                // phone, because D102 looks a user up in both columns.
                if (find(users, "loginname", name) != null || find(users, "phoneno", name) != null)
                {
                    rep.fail(-1, phone != null ? "该手机号已注册" : "用户名已存在");
                    return;
                }
                Map<String, String> user = new LinkedHashMap<>();
                String id = data.newId(users);
                user.put("customerid", id);
                user.put("loginname", name);
                user.put("phoneno", phone == null ? "" : phone);
                user.put("loginpsw", req.get("loginpsw"));
                user.put("nickname", req.get("nickname") == null ? name : req.get("nickname"));
                user.put("gradeid", "1");
                user.put("integral", "0");
                user.put("expvalue", "0");
                user.put("granttypelst", "");
                users.put(id, user);
                rep.put("customerid", id);
            }
            // The code is consumed only after a successful insert, so a refused registration
            // leaves it usable for a retry.
            if (phone != null)
            {
                codes.remove(phone);
            }
        });
        // The phoneno field may hold a phone or a login name. The phone column is tried first, so
        // a login name equal to another member's phone reaches that member. Passwords are compared
        // as the strings stored at registration.
        server.handle("D102", (req, rep) -> {
            Map<String, Map<String, String>> users = data.load("users");
            String name = req.get("phoneno");
            Map<String, String> user = find(users, "phoneno", name);
            user = user != null ? user : find(users, "loginname", name);
            if (user == null)
            {
                rep.fail(-1, "用户不存在");
            }
            else if (!String.valueOf(user.get("loginpsw")).equals(req.get("loginpsw")))
            {
                rep.fail(-1, "密码错误");
            }
            else
            {
                rep.put("customerid", user.get("customerid"));
                rep.put("granttypelst", user.getOrDefault("granttypelst", ""));
            }
        });
        // Each listed key is returned, with "" for any field the member lacks, so the set of reply
        // keys is the same whatever was stored.
        server.handle("D104", (req, rep) -> {
            Map<String, Map<String, String>> users = data.load("users");
            Map<String, String> user = users.get(String.valueOf(req.get("customerid")));
            if (user == null)
            {
                rep.fail(-1, "用户不存在");
                return;
            }
            for (String key : new String[] {"loginname", "phoneno", "photo", "gradeid", "integral", "expvalue",
                "birthday"})
            {
                rep.put(key, user.getOrDefault(key, ""));
            }
            for (String key : DETAILS)
            {
                rep.put(key, user.getOrDefault(key, ""));
            }
        });
        server.handle("D106", (req, rep) -> {
            Map<String, Map<String, String>> users = data.load("users");
            Map<String, String> user = users.get(String.valueOf(req.get("customerid")));
            // An unknown member and a wrong old password give the same answer.
            if (user == null || !String.valueOf(user.get("loginpsw")).equals(req.get("customeroldpsw")))
            {
                rep.fail(-1, "原密码错误");
                return;
            }
            user.put("loginpsw", req.get("customernewpsw"));
        });
        server.handle("D108", (req, rep) -> {
            Map<String, Map<String, String>> users = data.load("users");
            Map<String, String> user = users.get(String.valueOf(req.get("customerid")));
            if (user == null || !String.valueOf(user.get("loginpsw")).equals(req.get("loginpsw")))
            {
                rep.fail(-1, "用户验证失败");
                return;
            }
            // Every DETAILS field is overwritten, so a field missing from the request is cleared
            // to "" rather than kept.
            for (String key : DETAILS)
            {
                user.put(key, req.get(key) == null ? "" : req.get(key));
            }
            // A date such as 1990-05-01 is stored as 1990-05-01 00:00:00, while an empty or
            // missing birthday clears the field.
            String birthday = req.get("birthday");
            user.put("birthday", birthday == null || birthday.isEmpty() ? "" : birthday + " 00:00:00");
        });
        // The score picture is drawn again on every call and put in the file store, and the replay
        // and picture URLs point into that same store.
        server.handle("D532", (req, rep) -> {
            String id = String.valueOf(req.get("soundrecordid"));
            Map<String, String> record = data.load("records").get(id);
            if (record == null)
            {
                rep.fail(-1, "录音不存在");
                return;
            }
            String score = record.getOrDefault("recordscore", "");
            String path = "/scorepic/" + id + ".jpg";
            TransferMessages.files().put(path, scorePicture(score));
            rep.put("desc", shareText(songName(data, record.get("songid"), record.get("recordname")), score));
            rep.put("kmreplayurl", TransferMessages.files().url("/record/" + id + "/record.mp3"));
            // The file is stored under path alone; the soundrecordid query is only appended to the
            // URL handed out.
            rep.put("scorepicurl", TransferMessages.files().url(path + "?soundrecordid=" + id));
        });
        // A given songname wins over the songs table, and the request fails only when both are
        // missing. scores is copied into the text exactly as sent.
        server.handle("D538", (req, rep) -> {
            String name = songName(data, req.get("songid"), req.get("songname"));
            if (name == null)
            {
                rep.fail(-1, "歌曲不存在");
                return;
            }
            rep.put("desc", shareText(name, req.get("scores")));
        });
        // granttype must be a single digit from 0 to 3 and grantoken must be non-empty. The whole
        // request body except cmdid becomes a new shares row.
        server.handle("D540", (req, rep) -> {
            String type = String.valueOf(req.get("granttype"));
            if (!type.matches("[0-3]") || req.get("grantoken") == null || req.get("grantoken").isEmpty())
            {
                rep.fail(-1, "授权信息无效");
                return;
            }
            Map<String, String> share = new LinkedHashMap<>(req.body);
            share.remove("cmdid");
            Map<String, Map<String, String>> shares = data.table("shares");
            shares.put(data.newId(shares), share);
            rep.put("errormessage", "分享成功");
        });
        startDouban(server);
    }

    /**
     * Returns null only when no name is given and songId is null or not found in songs.
     */
    private static String songName(ServerData data, String songId, String given) throws java.io.IOException
    {
        if (given != null && !given.isEmpty())
        {
            return given;
        }
        Map<String, String> song = songId == null ? null : data.load("songs").get(songId);
        return song == null ? null : song.get("songname");
    }

    /** The score picture: a JPEG whose bar is as long as the score (of 100). */
    private static byte[] scorePicture(String score) throws java.io.IOException
    {
        // A score that does not parse draws an empty bar. The value is clamped to 0..100 and
        // doubled into pixels of the 200-wide image: 87.5 gives a bar 175 pixels wide, and 130
        // gives the full 200.
        double value;
        try
        {
            value = Double.parseDouble(score);
        }
        catch (NumberFormatException e)
        {
            value = 0;
        }
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(200, 40,
            java.awt.image.BufferedImage.TYPE_INT_RGB);
        int bar = (int) (Math.max(0, Math.min(100, value)) * 2);
        for (int y = 0; y < 40; y++)
        {
            for (int x = 0; x < 200; x++)
            {
                img.setRGB(x, y, x < bar ? 0xE8A317 : 0xFFFFFF);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static String shareText(String song, String score)
    {
        return "我在K歌助手演唱了《" + song + "》，得分" + score + "，快来听听吧！";
    }

    /** Douban's API stand-in runs beside the KTV one; without its ports the rest still runs. */
    private static void startDouban(KtvStubServer server)
    {
        try
        {
            DoubanStubServer douban = new DoubanStubServer();
            server.onStop(douban::stop);
        }
        catch (Exception e)
        {
            System.err.println("Douban stand-in not started: " + e);
        }
    }

    /**
     * A missing phoneno becomes the key "null", which D004 never stores, so the check fails. It
     * also fails for a phone with no issued code or a phonevalidcode that differs.
     */
    private static boolean validCode(Map<String, Map<String, String>> codes, Message req)
    {
        Map<String, String> code = codes.get(String.valueOf(req.get("phoneno")));
        return code != null && code.get("code").equals(req.get("phonevalidcode"));
    }

    /**
     * Scans rows under the table's lock and returns the first whose column equals value. A null
     * value matches no row, including rows that lack the column.
     */
    static Map<String, String> find(Map<String, Map<String, String>> table, String column, String value)
    {
        synchronized (table)
        {
            for (Map<String, String> row : table.values())
            {
                if (value != null && value.equals(row.get(column)))
                {
                    return row;
                }
            }
        }
        return null;
    }
}
