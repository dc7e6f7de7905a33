/*
 * Part of the KTV stand-in server: makes the files of a song package (original and accompaniment
 * mp3, ERC, cover) and of a record the server holds without uploaded files (record mp3, EUR) from
 * the song's row and its ERC (stubs/server/data/erc/<songid>.erc). One method per file kind, so
 * that each kind can be made otherwise alone. The audio follows the ERC melody (SongAudio).
 */
package com.cynonex.stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class SongFiles
{
    private static final int TAIL_MS = 3000;
    private static final int UNIT_MS = 70;

    private SongFiles()
    {
    }

    public static byte[] erc(Map<String, String> song) throws IOException
    {
        return Files.readAllBytes(ServerData.DATA_DIR.resolve("erc").resolve(song.get("songid") + ".erc"));
    }

    private static List<int[]> notes(Map<String, String> song) throws IOException
    {
        return SongAudio.notes(erc(song));
    }

    private static int lengthMs(List<int[]> notes)
    {
        return notes.get(notes.size() - 1)[1] + TAIL_MS;
    }

    /** The melody sung over the accompaniment. */
    public static byte[] original(Map<String, String> song) throws IOException
    {
        List<int[]> notes = notes(song);
        return SongAudio.mp3(SongAudio.pcm(notes, SongAudio.RATE, lengthMs(notes), 0, 0.5, 0.3));
    }

    public static byte[] accompaniment(Map<String, String> song) throws IOException
    {
        List<int[]> notes = notes(song);
        return SongAudio.mp3(SongAudio.pcm(notes, SongAudio.RATE, lengthMs(notes), 0, 0, 0.3));
    }

    public static byte[] cover(Map<String, String> song) throws IOException
    {
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((song.getOrDefault("songid", "").hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < img.getHeight(); y++)
        {
            for (int x = 0; x < img.getWidth(); x++)
            {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The singer's track of a record: the melody sung alone. */
    public static byte[] recordMp3(Map<String, String> song, Map<String, String> record) throws IOException
    {
        List<int[]> notes = notes(song);
        return SongAudio.mp3(SongAudio.pcm(notes, SongAudio.RATE, lengthMs(notes), 0, 0.5, 0));
    }

    /** The mixed record: the melody sung over the accompaniment. */
    public static byte[] mixMp3(Map<String, String> song, Map<String, String> record) throws IOException
    {
        return original(song);
    }

    /** The EUR of a record: the melody sung in tune, then the record's score. */
    public static byte[] recordEur(Map<String, String> song, Map<String, String> record) throws IOException
    {
        StringBuilder sb = new StringBuilder("#EUR 1 unit=" + UNIT_MS + "\n");
        List<int[]> notes = notes(song);
        for (int t = 0; t < lengthMs(notes); t += UNIT_MS)
        {
            int midi = -1;
            for (int[] n : notes)
            {
                midi = t >= n[0] && t < n[1] ? n[2] : midi;
            }
            sb.append(t).append(' ').append(midi).append('\n');
        }
        sb.append("#SCORE ").append(record.getOrDefault("recordscore", "0")).append('\n');
        sb.append("#COMMENT ").append(record.getOrDefault("remark", "")).append('\n');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
