/*
 * Part of the KTV stand-in server: the messages of the singing page. D322 counts a song sung
 * (its play count in the song list); D536 answers the song's disclaimer from
 * stubs/server/data/disclaimers.tsv (songid, disclaimer), empty for the other songs.
 */
package com.cynonex.stubserver;

import java.util.Map;

final class SingingMessages
{
    private SingingMessages()
    {
    }

    static void install(KtvStubServer server)
    {
        server.handle("D322", (req, reply) -> {
            Map<String, String> song = server.data.load("songs").get(req.get("songid"));
            if (song == null)
            {
                reply.fail(-1, "no such song");
                return;
            }
            synchronized (song)
            {
                int played = 0;
                try
                {
                    played = Integer.parseInt(song.getOrDefault("playnum", "0"));
                }
                catch (NumberFormatException ignored)
                {
                }
                song.put("playnum", String.valueOf(played + 1));
            }
        });
        server.handle("D536", (req, reply) -> {
            Map<String, String> row = server.data.load("disclaimers").get(req.get("songid"));
            reply.records.put("disclaimer", row == null ? "" : row.getOrDefault("disclaimer", ""));
        });
    }
}
