package com.cynonex.MobileKTV.intonation;

import com.cynonex.stubserver.SongAudio;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The host's part for singing under Robolectric: media durations from the real files, a microphone. */
public final class SingHost
{
    private SingHost()
    {
    }

    /** MediaPlayer takes each file's duration from the file itself. */
    public static void mediaDurations()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try
            {
                Field f = DataSource.class.getDeclaredField("dataSource");
                f.setAccessible(true);
                return new ShadowMediaPlayer.MediaInfo((int) new Mp3File((String) f.get(source)).getLengthInMilliseconds(), 0);
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** The microphone hears the melody of this ERC shifted by some semitones, at this loudness. */
    public static void singer(String ercPath, int rate, float shift, double loudness) throws Exception
    {
        List<int[]> notes = SongAudio.notes(Files.readAllBytes(Paths.get(ercPath)));
        int length = notes.get(notes.size() - 1)[1] + 5000;
        byte[] pcm = SongAudio.pcm(notes, rate, length, shift, loudness, 0);
        int[] pos = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
            {
                for (int i = 0; i < size; i++)
                {
                    data[offset + i] = pos[0] < pcm.length ? pcm[pos[0]++] : 0;
                }
                return size;
            }
        });
    }
}
