/*
 * Tests that SongGlobalRankDataUpdater and UserSongRankDataUpdater fetch ranking pages built from
 * the records KtvStubServer holds, and that they report each page through the param's finish
 * listener. Each test starts the server and initialises Net, then issues requests. It collects
 * results in a map keyed by the param object, so replies to requests that are pending together can
 * be matched to the request that asked. The cache test does not wait an hour. Instead it uses
 * reflection to shift the timestamps in EvDataUpdater's private cache list back in time. After
 * every test, Net.reset runs.
 */
package com.cynonex.common.DataUpdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cynonex.EvFramework.util.EvDataUpdater;
import com.cynonex.Ui;
import com.cynonex.common.DataUpdater.SongGlobalRankDataUpdater.SongGlobalRankDataUpdateParam;
import com.cynonex.common.DataUpdater.SongGlobalRankDataUpdater.SongGlobalRankDataUpdateResult;
import com.cynonex.common.DataUpdater.UserSongRankDataUpdater.UserSongRankDataUpdateParam;
import com.cynonex.common.DataUpdater.UserSongRankDataUpdater.UserSongRankDataUpdateResult;
import com.cynonex.common.net.Net;
import com.cynonex.stubserver.KtvStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rank updaters page the records the stand-in holds. */
@RunWith(RobolectricTestRunner.class)
public class RankUpdaterTest
{
    @After
    public void tearDown()
    {
        // This runs after every test, including failed ones, so each test's Net.init follows a
        // reset.
        Net.reset();
    }

    @Test
    public void bothRanksArePagedFromTheServersRecords() throws Exception
    {
        KtvStubServer.start();
        assertTrue(Net.init());
        Map<Object, EvDataUpdater.UpdateResult> results = new HashMap<>();
        // A failed update is stored as null rather than skipped. The map size still grows, so the
        // idle loop ends, and the later cast or field read fails at once instead of hanging.
        EvDataUpdater.OnUpdateFinishListener done = (updater, param, result, ok) -> results.put(param, ok ? result : null);

        SongGlobalRankDataUpdateParam song = new SongGlobalRankDataUpdateParam(this);
        song.songId = "101";
        // Index 1 with at most 2 records asks for the second and third entries. With scores 95.5,
        // 92.5 and 88.0, that returns ranks 2 and 3, and data.get(0) is the 92.5 entry.
        song.updateIndexStart = 1;
        song.updateMaxNum = 2;
        song.updateFinishListener = done;
        UserSongRankDataUpdateParam user = new UserSongRankDataUpdateParam(this);
        // No paging fields are set here, so the page returned holds all three of user 1001's
        // songs.
        user.userId = "1001";
        user.updateFinishListener = done;
        // both at once: each listener leaves DataProxy inside its own reply
        SongGlobalRankDataUpdater.instance().updateData(song);
        UserSongRankDataUpdater.instance().updateData(user);
        // This waits until both listeners have fired, which means one map entry per param.
        Ui.idleUntil(() -> results.size() == 2);

        SongGlobalRankDataUpdateResult songRanks = (SongGlobalRankDataUpdateResult) results.get(song);
        // resultTotalNum counts every record for the song (3), while resultNum counts only the
        // page returned (2).
        assertEquals(3, songRanks.resultTotalNum);
        assertEquals(2, songRanks.resultNum);
        // second and third of 95.5, 92.5, 88.0
        assertEquals("5001", songRanks.data.get(0).recordFileId);
        assertEquals(2, songRanks.data.get(0).rank);
        assertEquals(92.5f, songRanks.data.get(0).score, 0.001f);
        assertEquals("北京", songRanks.data.get(0).note);
        assertEquals("阿美", songRanks.data.get(1).userName);

        UserSongRankDataUpdateResult userRanks = (UserSongRankDataUpdateResult) results.get(user);
        assertEquals(3, userRanks.resultTotalNum);
        assertEquals("月亮代表我的心", userRanks.data.get(0).songName);
        // rank is the user's place in that song's ranking, not the position in this list. The 92.5
        // on song 101 is rank 2 here, and it is also rank 2 in the song list above.
        assertEquals(2, userRanks.data.get(0).rank);
        // best score first: 92.5, 86.5, 81.0
        assertEquals("田馥甄", userRanks.data.get(1).singerName);
        assertEquals(1, userRanks.data.get(1).rank);
        assertEquals("甜蜜蜜", userRanks.data.get(2).songName);
        assertEquals(2, userRanks.data.get(2).rank);
    }

    @Test
    public void pendingRequestsForTwoSongsOrUsersEachGetTheirOwnReply() throws Exception
    {
        KtvStubServer.start();
        assertTrue(Net.init());
        Map<Object, EvDataUpdater.UpdateResult> results = new HashMap<>();
        EvDataUpdater.OnUpdateFinishListener done = (updater, param, result, ok) -> results.put(param, ok ? result : null);
        SongGlobalRankDataUpdateParam[] songs = new SongGlobalRankDataUpdateParam[2];
        UserSongRankDataUpdateParam[] users = new UserSongRankDataUpdateParam[2];
        // All four requests are issued before any waiting, so two song ids (101, 102) and two user
        // ids (1001, 1002) are pending at the same time.
        for (int i = 0; i < 2; i++)
        {
            songs[i] = new SongGlobalRankDataUpdateParam(this);
            songs[i].songId = String.valueOf(101 + i);
            songs[i].updateFinishListener = done;
            SongGlobalRankDataUpdater.instance().updateData(songs[i]);
            users[i] = new UserSongRankDataUpdateParam(this);
            users[i].userId = String.valueOf(1001 + i);
            users[i].updateFinishListener = done;
            UserSongRankDataUpdater.instance().updateData(users[i]);
        }
        // This ends only when all four params have an entry, including null entries for failures.
        Ui.idleUntil(() -> results.size() == 4);

        // song 101 has three records, 102 two; user 1001 sang three songs, 1002 two
        assertEquals(3, results.get(songs[0]).resultTotalNum);
        assertEquals(2, results.get(songs[1]).resultTotalNum);
        // Record 5004 is the second entry of song 102's two records.
        assertEquals("5004", ((SongGlobalRankDataUpdateResult) results.get(songs[1])).data.get(1).recordFileId);
        assertEquals(3, results.get(users[0]).resultTotalNum);
        assertEquals(2, results.get(users[1]).resultTotalNum);
    }

    /** Moves the updater's cached results back by ms, as if that long had passed. */
    private static void age(EvDataUpdater updater, long ms) throws Exception
    {
        // The lookup depends on the private field name _cachedResultList. If that field is
        // renamed, this throws NoSuchFieldException.
        Field list = EvDataUpdater.class.getDeclaredField("_cachedResultList");
        list.setAccessible(true);
        for (Object data : (List<?>) list.get(updater))
        {
            // getDeclaredField looks only at the element's own class, so time must be declared
            // there and not in a superclass.
            Field time = data.getClass().getDeclaredField("time");
            time.setAccessible(true);
            // Subtracting from the stored time makes each entry look older by ms without any real
            // waiting.
            time.setLong(data, time.getLong(data) - ms);
        }
    }

    @Test
    public void aCachedRankingIsAskedForAgainAnHourAfterItCame() throws Exception
    {
        KtvStubServer.start();
        assertTrue(Net.init());
        List<EvDataUpdater.UpdateResult> got = new ArrayList<>();
        SongGlobalRankDataUpdateParam song = new SongGlobalRankDataUpdateParam(this);
        song.songId = "104";
        song.updateFinishListener = (updater, param, result, ok) -> got.add(result);
        SongGlobalRankDataUpdater.instance().updateData(song);
        Ui.idleUntil(() -> got.size() == 1);

        // shown again within the hour: the ranking from the cache
        age(SongGlobalRankDataUpdater.instance(), 50 * 60 * 1000L);
        // No idle follows this call. The assertion on the next line therefore needs the cached hit
        // to call the listener before updateData returns.
        SongGlobalRankDataUpdater.instance().updateData(song);
        assertSame(got.get(0), got.get(1));
        // an hour after it came, the server is asked again
        age(SongGlobalRankDataUpdater.instance(), 20 * 60 * 1000L);
        SongGlobalRankDataUpdater.instance().updateData(song);
        Ui.idleUntil(() -> got.size() == 3);
        // A reply fetched from the server is a new result object, unlike the cached one that
        // got.get(1) shares with got.get(0).
        assertNotSame(got.get(0), got.get(2));
    }
}
