/*
 * Part of the KTV stand-in server: the audio of a song package made from its ERC melody. The
 * original track sings the notes (a tone with two overtones) over the accompaniment, which plays
 * each note an octave and a twelfth lower, softly; both are encoded as mp3 by jump3r (LAME).
 */
package com.cynonex.stubserver;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

public final class SongAudio
{
    public static final int RATE = 16000;

    private SongAudio()
    {
    }

    /** The notes of an ERC: {startMs, endMs, midi}. */
    public static List<int[]> notes(byte[] erc)
    {
        List<int[]> notes = new ArrayList<>();
        for (String line : new String(erc, StandardCharsets.UTF_8).split("\n"))
        {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("P") && f.length >= 5)
            {
                notes.add(new int[] {Integer.parseInt(f[2]), Integer.parseInt(f[3]), Math.round(Float.parseFloat(f[4]))});
            }
        }
        return notes;
    }

    /**
     * 16-bit little-endian mono PCM of lengthMs: the melody sung shifted by some semitones at this
     * loudness (0 for none), over the accompaniment at its loudness (0 for none).
     */
    public static byte[] pcm(List<int[]> notes, int rate, int lengthMs, float shift, double voice, double accompaniment)
    {
        int samples = (int) ((long) lengthMs * rate / 1000);
        byte[] out = new byte[samples * 2];
        double phase = 0;
        double bass = 0;
        int n = 0;
        for (int i = 0; i < samples; i++)
        {
            double ms = i * 1000.0 / rate;
            while (n < notes.size() && notes.get(n)[1] <= ms)
            {
                n++;
            }
            double v = 0;
            if (n < notes.size() && notes.get(n)[0] <= ms)
            {
                int[] note = notes.get(n);
                phase += 2 * Math.PI * hz(note[2] + shift) / rate;
                bass += 2 * Math.PI * hz(note[2] - 12) / rate;
                double fade = Math.min(1, Math.min(ms - note[0], note[1] - ms) / 20);
                v = fade * (voice * (0.6 * Math.sin(phase) + 0.25 * Math.sin(2 * phase) + 0.15 * Math.sin(3 * phase))
                        + accompaniment * (0.7 * Math.sin(bass) + 0.3 * Math.sin(3 * bass)));
            }
            short s = (short) Math.max(-32767, Math.min(32767, v * 32767));
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
        return out;
    }

    private static double hz(double midi)
    {
        return 440 * Math.pow(2, (midi - 69) / 12);
    }

    /** Mono 16-bit PCM at RATE as a 64 kbit/s mp3. */
    public static byte[] mp3(byte[] pcm)
    {
        LameEncoder encoder = new LameEncoder(new AudioFormat(RATE, 16, 1, true, false), 64,
                LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[encoder.getMP3BufferSize()];
        int chunk = encoder.getPCMBufferSize();
        for (int off = 0; off < pcm.length; off += chunk)
        {
            out.write(buf, 0, encoder.encodeBuffer(pcm, off, Math.min(chunk, pcm.length - off), buf));
        }
        out.write(buf, 0, encoder.encodeFinish(buf));
        encoder.close();
        return out.toByteArray();
    }
}
