/*
 * Drives the singing page end to end under Robolectric against a local stub server. Each test
 * opens the page with song or record parameters, waits through the download until singing starts,
 * and checks the result view, the saved records and the replays. The microphone is fed synthesized
 * PCM of the song's ERC melody through SingHost, and media durations come from the MP3 files.
 * Scores therefore follow the pitch shift and loudness each test picks. Views are found by walking
 * the window's whole view tree, and waits poll through Net.idleUntil with a 90 s limit.
 */
package com.cynonex.MobileKTV.intonation.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynonex.CommonUI.view.EvPage;
import com.cynonex.EvFramework.FrameworkTest;
import com.cynonex.MobileKTV.intonation.IntonationRes;
import com.cynonex.MobileKTV.intonation.R;
import com.cynonex.MobileKTV.intonation.SingHost;
import com.cynonex.MobileKTV.intonation.data.Config;
import com.cynonex.MobileKTV.intonation.view.IntonationViewBase;
import com.cynonex.MobileKTV.intonation.view.KaraokeLyricViewBase;
import com.cynonex.MobileKTV.intonation.view.KaraokeLyricWordData;
import com.cynonex.common.DB.DBManager;
import com.cynonex.common.DB.LocalDataTest;
import com.cynonex.common.DB.ResManager;
import com.cynonex.common.Load.DataItem;
import com.cynonex.common.Load.DownloadManager;
import com.cynonex.common.net.Net;
import com.cynonex.common.utils.EvFilePath;
import com.cynonex.stubserver.KtvStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The singing page opened as the song list and the recordings page open it. */
@RunWith(RobolectricTestRunner.class)
public class IntonationPageTest
{
    private Context ctx;
    private FrameworkTest.Host host;

    @Before
    public void setUp() throws Exception
    {
        ctx = RuntimeEnvironment.getApplication();
        // setUp brings up the stub server, mounted external storage, file paths, the resource
        // database, the network and the download manager before building the host. tearDown shuts
        // down downloads, the network and the database between tests.
        KtvStubServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EvFilePath.initEvFilePath(1);
        LocalDataTest.resetResources(ctx);
        assertTrue(Net.init());
        DownloadManager.initDownloadManager();
        SingHost.mediaDurations();
        // The static background id is set before any IntonationPage is created.
        IntonationRes.IntonationRes_intonation_page_bg = R.drawable.intonation_page_bg;
        host = Robolectric.buildActivity(FrameworkTest.Host.class).setup().get();
        // A plain FirstPage is pushed first, so the singing page opens on top of it, and saving or
        // leaving brings FirstPage back to the front.
        host.requestCreate(FrameworkTest.FirstPage.class, new EvPage.EvPageParam(1));
        idle(() -> host.getForegroundPage() instanceof FrameworkTest.FirstPage);
    }

    @After
    public void tearDown()
    {
        DownloadManager.finiDownloadManager();
        Net.reset();
        DBManager.finiDBManager();
    }

    private static void idle(BooleanSupplier done) throws InterruptedException
    {
        // Polls the condition with a limit of 90000 ms.
        Net.idleUntil(done, 90000);
    }

    /** The microphone hears the song's melody shifted by some semitones at this loudness. */
    private void singer(String songId, float shift, double loudness) throws Exception
    {
        // The ERC is read from the stub server's data folder by song id. The PCM is synthesized at
        // the sample rate from the app's Config, so the microphone data matches the rate the page
        // records at.
        SingHost.singer("stubs/server/data/erc/" + songId + ".erc", Config.getConfig(ctx).getSampleRate(), shift, loudness);
    }

    private static IntonationPage.IntonationPageParam song(String id, String name, String singer)
    {
        IntonationPage.IntonationPageParam param = new IntonationPage.IntonationPageParam(1);
        param.songId = id;
        param.songName = name;
        param.singerId = "9";
        param.singerName = singer;
        return param;
    }

    private void open(IntonationPage.IntonationPageParam param) throws InterruptedException
    {
        // The page is created through a background hop: give it real time, not only looper time.
        host.requestCreate(IntonationPage.class, param);
        // One task at a time, so that the page is seen as its onCreate leaves it.
        for (int i = 0; i < 12000 && view(R.id.IntonationPageMainView_songNameText) == null; i++)
        {
            // Runs one queued main-looper task per pass and sleeps 5 ms so background work can
            // post back. The loop stops once the song name view exists, or after 12000 passes,
            // which is at least 60 s of sleeping.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
    }

    /** The view of that id on the page shown (a finished page may leave its views behind). */
    private View view(int id)
    {
        // Collects every view with the id in depth-first order. It returns the first one that is
        // shown, otherwise the last one found, or null if there is none.
        List<View> found = new ArrayList<View>();
        find(host.getWindow().getDecorView(), id, found);
        for (View v : found)
        {
            if (v.isShown())
            {
                return v;
            }
        }
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static void find(View v, int id, List<View> found)
    {
        if (v.getId() == id)
        {
            found.add(v);
        }
        // The instanceof check in the loop condition guards the cast; a plain View has no children
        // to visit.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            find(((ViewGroup) v).getChildAt(i), id, found);
        }
    }

    private boolean shown(int id)
    {
        View v = view(id);
        return v != null && v.isShown();
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Depth-first search for the first TextView whose text equals the string exactly, or null.
     */
    private static TextView withText(View v, String text)
    {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
        {
            return (TextView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
        {
            TextView found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    private void click(int id)
    {
        view(id).performClick();
        // Idles the main looper so the work the click posts has run before the test looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean singing()
    {
        // Singing means the pause button is shown and the downloading view's back button is no
        // longer anywhere in the tree.
        return shown(R.id.IntonationPageMainView_playCtrlBtnPause) && view(R.id.IntonationPageDownloadingView_backButton) == null;
    }

    /** Idles until the result shows, gathering the sentence comments on the way. */
    private Set<String> untilResult() throws InterruptedException
    {
        Set<String> comments = new HashSet<String>();
        idle(() -> {
            // On each poll a non-empty sentence feedback text is added to the set, which drops
            // repeats.
            if (shown(R.id.IntonationPageMainView_feedBackText) && text(R.id.IntonationPageMainView_feedBackText).length() > 0)
            {
                comments.add(text(R.id.IntonationPageMainView_feedBackText));
            }
            return shown(R.id.IntonationPageResultView_songScoreText);
        });
        return comments;
    }

    private int resultScore()
    {
        // The score text ends with the suffix 分, which is stripped before parsing.
        return Integer.parseInt(text(R.id.IntonationPageResultView_songScoreText).replace("分", ""));
    }

    private IntonationPage.IntonationPageParam replay(long resId, String recordId)
    {
        // Replay parameters always use song 101, with either a local resource id or a server
        // record id and the record resource type.
        IntonationPage.IntonationPageParam param = song("101", "月亮代表我的心", "邓丽君");
        param.resId = resId;
        param.recordId = recordId;
        param.resIdType = IntonationPage.IntonationPageParam.RES_ID_TYPE_RECORD;
        param.type = IntonationPage.IntonationPageType.Replay;
        return param;
    }

    @Test
    public void inTuneTakeOfANewSongIsSavedAndReplayedWithItsScore() throws Exception
    {
        // Shift 0 at loudness 0.5 is the in-tune take.
        singer("101", 0, 0.5);
        open(song("101", "月亮代表我的心", "邓丽君"));
        // Right after opening, the downloading view shows its hint text, before the song is ready.
        assertEquals("正在下载歌曲...", text(R.id.IntonationPageDownloadingView_downloadingHintText));
        idle(this::singing);
        assertFalse(shown(R.id.IntonationPageMainView_playCtrlBtnPlay));
        assertEquals("月亮代表我的心", text(R.id.IntonationPageMainView_songNameText));
        assertEquals("邓丽君", text(R.id.IntonationPageMainView_singerNameText));
        // The total time shown depends on the media duration, which SingHost.mediaDurations reads
        // from the song's file.
        assertEquals("00:27", text(R.id.IntonationPageMainView_songTimeTotal));

        Set<String> comments = untilResult();
        assertTrue(comments.toString(), comments.size() >= 1);
        int score = resultScore();
        assertTrue("score " + score, score >= 80);
        assertEquals("00:27", text(R.id.IntonationPageResultView_songRecordTimeText));
        String comment = text(R.id.IntonationPageResultView_feedBackText);
        assertTrue(comment.length() > 0);

        // Saving returns to FirstPage and stores one local record. Its score, remark and 27 s
        // length must match the result view, and it must have two files of more than 1000 bytes
        // each.
        click(R.id.IntonationPageResultView_saveButton);
        idle(() -> host.getForegroundPage() instanceof FrameworkTest.FirstPage);
        List<DataItem> records = new ArrayList<DataItem>();
        ResManager.getInstance().getLocalRecordList(records);
        assertEquals(1, records.size());
        int resId = records.get(0).getResID();
        DataItem detail = ResManager.getInstance().getResDetailWithResId(resId);
        assertEquals(score, (int) detail.getScore());
        assertEquals(comment, detail.getRemark());
        assertEquals(27, detail.getTimeLength());
        List<DataItem> files = new ArrayList<DataItem>();
        ResManager.getInstance().getFileInfoWithResId(resId, files);
        assertEquals(2, files.size());
        for (DataItem f : files)
        {
            assertTrue(f.getFileLocalPath(), new File(f.getFileLocalPath()).length() > 1000);
        }

        // Replays the saved record by its local id. The live score must rise above 0, the final
        // score must equal the saved one, and save and share must be disabled.
        open(replay(resId, null));
        idle(this::singing);
        idle(() -> Integer.parseInt(text(R.id.IntonationPageMainView_scoreText)) > 0);
        untilResult();
        assertEquals(score, resultScore());
        assertFalse(view(R.id.IntonationPageResultView_saveButton).isEnabled());
        assertFalse(view(R.id.IntonationPageResultView_shareButton).isEnabled());
    }

    @Test
    public void offKeyScoresLowAndRestartSingsANewTakeInSilence() throws Exception
    {
        // Five semitones sharp is the off-key take, expected to score below 20.
        singer("102", 5, 0.5);
        open(song("102", "甜蜜蜜", "邓丽君"));
        idle(this::singing);
        untilResult();
        int offKey = resultScore();
        assertTrue("score " + offKey, offKey < 20);
        // 分享 saves the take before sharing (the share page asks to log in first).
        click(R.id.IntonationPageResultView_shareButton);
        // The share click moves to another page, and a back press returns to the singing page with
        // its result still shown.
        idle(() -> !(host.getForegroundPage() instanceof IntonationPage));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(() -> host.getForegroundPage() instanceof IntonationPage);

        // Loudness 0 makes the microphone silent for the restarted take, which must score 0.
        singer("102", 0, 0);
        click(R.id.IntonationPageResultView_restartButton);
        idle(this::singing);
        untilResult();
        assertEquals(0, resultScore());
        // Sharing again saves the second take. That gives two records and four distinct files, two
        // per take.
        click(R.id.IntonationPageResultView_shareButton);
        List<DataItem> records = new ArrayList<DataItem>();
        ResManager.getInstance().getLocalRecordList(records);
        assertEquals(2, records.size());
        List<Integer> scores = new ArrayList<Integer>();
        Set<String> files = new HashSet<String>();
        for (DataItem record : records)
        {
            scores.add((int) ResManager.getInstance().getResDetailWithResId(record.getResID()).getScore());
            List<DataItem> f = new ArrayList<DataItem>();
            ResManager.getInstance().getFileInfoWithResId(record.getResID(), f);
            f.forEach(file -> files.add(file.getFileLocalPath()));
        }
        assertTrue(scores.contains(offKey) && scores.contains(0));
        assertEquals(4, files.size());
    }

    @Test
    public void pauseVocalVolumeAndGameViewWhileSinging() throws Exception
    {
        singer("104", 0, 0.5);
        open(song("104", "小幸运", "田馥甄"));
        idle(this::singing);
        click(R.id.IntonationPageMainView_playCtrlBtnPause);
        assertTrue(shown(R.id.IntonationPageMainView_playCtrlBtnPlay));
        String paused = text(R.id.IntonationPageMainView_songTimeCur);
        // Three seconds of looper time pass while paused, and the current time must not move.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(paused, text(R.id.IntonationPageMainView_songTimeCur));
        // the song's disclaimer (D536, disclaimers.tsv)
        idle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("本歌曲伴奏仅供个人练唱，请勿用于商业用途", ShadowToast.getTextOfLatestToast());
        click(R.id.IntonationPageMainView_playCtrlBtnPlay);
        idle(() -> !text(R.id.IntonationPageMainView_songTimeCur).equals(paused));
        assertTrue(shown(R.id.IntonationPageMainView_playCtrlBtnPause));

        assertTrue(shown(R.id.IntonationPageMainView_playCtrlBtnVocalOn));
        click(R.id.IntonationPageMainView_playCtrlBtnVocalOn);
        assertTrue(shown(R.id.IntonationPageMainView_playCtrlBtnVocalOff));

        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        click(R.id.IntonationPageMainView_playCtrlBtnVolume);
        assertTrue(shown(R.id.seek));
        ((SeekBar) view(R.id.seek)).setProgress(50);
        // Seek progress 50 sets the music stream to half of max, using integer division; a
        // volume-up key then adds one step.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max / 2 + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        IntonationViewBase pitch = (IntonationViewBase) ((ViewGroup) view(R.id.IntonationPageMainView_intonationContainer)).getChildAt(0);
        // Before the mode switch the pitch view has no floating pointer list. Tapping the TextView
        // that shows the mode label changes the label, and the view then has two pointer images.
        assertNull(pitch.getFloatingPointerImageList());
        TextView mode = withText(host.getWindow().getDecorView(), "游戏");
        mode.performClick();
        assertEquals("标准", mode.getText().toString());
        assertEquals(2, pitch.getFloatingPointerImageList().size());

        // Leaving with back at 00:08 still grades the partial take. The result shows a positive
        // score and an 00:08 record time, with save disabled.
        idle(() -> text(R.id.IntonationPageMainView_songTimeCur).equals("00:08"));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(() -> shown(R.id.IntonationPageResultView_songScoreText));
        assertTrue(resultScore() > 0);
        assertEquals("00:08", text(R.id.IntonationPageResultView_songRecordTimeText));
        assertFalse(view(R.id.IntonationPageResultView_saveButton).isEnabled());
    }

    @Test
    public void serverRecordOfASongNotOnThePhoneReplaysWithItsScore() throws Exception
    {
        // resId -1 with server record id 5003: the record, together with its song package, is
        // downloaded before the replay starts.
        open(replay(-1, "5003"));
        assertEquals("正在下载录音...", text(R.id.IntonationPageDownloadingView_downloadingHintText));
        idle(this::singing);
        // In this replay the vocal toggle is disabled.
        assertFalse(view(R.id.IntonationPageMainView_playCtrlBtnVocalOn).isEnabled());
        // the song's package came with the record: its lyrics and pitch bars show
        KaraokeLyricWordData word = ((KaraokeLyricViewBase) ((ViewGroup) view(R.id.IntonationPageMainView_karaokeLyricContainer))
                .getChildAt(0)).getDataSource().getNextLyricAfterVirtualOffset(0);
        assertEquals("月", word == null ? null : word.lyric);
        IntonationViewBase pitch = (IntonationViewBase) ((ViewGroup) view(R.id.IntonationPageMainView_intonationContainer)).getChildAt(0);
        assertNotNull(pitch.getDataSource().getNextToneAfterVirtualOffset(0));
        Set<String> comments = untilResult();
        assertTrue(comments.size() >= 1);
        // Replaying record 5003 must end at exactly 95.
        assertEquals(95, resultScore());
    }
}
