/*
 * Part of the KTV stand-in server: makes the files of a song package (original and accompaniment
 * mp3, ERC, cover) and of a record the server holds without uploaded files (record mp3, EUR) from
 * the song's row. One method per file kind, so that each kind can be made otherwise alone.
 * The ERC is the song's melody: its name sung as four sentences over a scale; the mp3s are silent
 * MPEG-1 layer III frames that last as long as the melody.
 */
package com.cynonex.stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class SongFiles
{
    private static final int[] SCALE = {60, 62, 64, 65, 67, 69, 71, 72};
    private static final int START_MS = 3000;
    private static final int WORD_MS = 500;
    private static final int GAP_MS = 1000;
    private static final int SENTENCES = 4;
    private static final int UNIT_MS = 70;

    private SongFiles()
    {
    }

    /** One note of the melody: its lyric word, start and end in ms, MIDI note. */
    static final class Note
    {
        final String word;
        final int start;
        final int end;
        final int midi;
        final boolean last;

        Note(String word, int start, int end, int midi, boolean last)
        {
            this.word = word;
            this.start = start;
            this.end = end;
            this.midi = midi;
            this.last = last;
        }
    }

    static List<Note> melody(Map<String, String> song)
    {
        String name = song.getOrDefault("songname", "");
        String words = name.isEmpty() ? song.getOrDefault("songid", "la") : name;
        List<Note> notes = new ArrayList<>();
        int t = START_MS;
        int n = 0;
        for (int s = 0; s < SENTENCES; s++)
        {
            int[] cps = words.codePoints().toArray();
            for (int i = 0; i < cps.length; i++)
            {
                notes.add(new Note(new String(cps, i, 1), t, t + WORD_MS, SCALE[n++ % SCALE.length], i == cps.length - 1));
                t += WORD_MS;
            }
            t += GAP_MS;
        }
        return notes;
    }

    static int durationMs(Map<String, String> song)
    {
        List<Note> notes = melody(song);
        return notes.get(notes.size() - 1).end + 2000;
    }

    public static byte[] erc(Map<String, String> song)
    {
        StringBuilder sb = new StringBuilder("#ERC 1\n");
        List<Note> notes = melody(song);
        for (int i = 0; i < notes.size(); i++)
        {
            Note n = notes.get(i);
            sb.append("L ").append(i).append(' ').append(n.start).append(' ').append(n.end).append(' ')
                    .append(n.last ? 1 : 0).append(' ').append(n.word).append('\n');
        }
        for (int i = 0; i < notes.size(); i++)
        {
            Note n = notes.get(i);
            sb.append("P ").append(i).append(' ').append(n.start).append(' ').append(n.end).append(' ')
                    .append(n.midi).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] original(Map<String, String> song)
    {
        return silentMp3(durationMs(song));
    }

    public static byte[] accompaniment(Map<String, String> song)
    {
        return silentMp3(durationMs(song));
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

    /** The singer's track of a record: as long as the song. */
    public static byte[] recordMp3(Map<String, String> song, Map<String, String> record)
    {
        return silentMp3(durationMs(song));
    }

    /** The EUR of a record: the melody sung in tune, then the record's score. */
    public static byte[] recordEur(Map<String, String> song, Map<String, String> record)
    {
        StringBuilder sb = new StringBuilder("#EUR 1 unit=" + UNIT_MS + "\n");
        List<Note> notes = melody(song);
        int end = durationMs(song);
        for (int t = 0; t < end; t += UNIT_MS)
        {
            int midi = -1;
            for (Note n : notes)
            {
                if (t >= n.start && t < n.end)
                {
                    midi = n.midi;
                }
            }
            sb.append(t).append(' ').append(midi).append('\n');
        }
        sb.append("#SCORE ").append(record.getOrDefault("recordscore", "0")).append('\n');
        sb.append("#COMMENT ").append(record.getOrDefault("remark", "")).append('\n');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Silent MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono) lasting ms. */
    static byte[] silentMp3(int ms)
    {
        int frameLen = 144 * 128000 / 44100;
        int frames = (int) Math.ceil(ms * 44.1 / 1152);
        byte[] out = new byte[frames * frameLen];
        for (int f = 0; f < frames; f++)
        {
            int o = f * frameLen;
            out[o] = (byte) 0xFF;
            out[o + 1] = (byte) 0xFB;
            out[o + 2] = (byte) 0x90;
            out[o + 3] = (byte) 0xC4;
        }
        return out;
    }
}
