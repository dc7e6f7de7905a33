/*
 * Checks that an ExceptionManager configured from an XML stream runs a handler only for the
 * exception that lists it. handleException's return value reports that exception's throw setting,
 * and an exception the configuration does not name is reported as true. RecordingHandler appends
 * to a static list, which the test clears before making its three calls.
 */
package com.cynonex.common.EvException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExceptionManagerTest
{
    /**
     * The list is static because the manager creates the handler itself from its name, so the test
     * has no instance through which to hand it a list.
     */
    static final List<String> handled = new ArrayList<>();

    /** A handler the configuration names; loaded by its name in the manager's package. */
    public static class RecordingHandler extends ExceptionHandlerAbstract
    {
        @Override
        public void onExecute(EvExceptionAbstract exception)
        {
            handled.add(exception.mExceptionName);
        }
    }

    static class Report extends EvExceptionAbstract
    {
        Report(String name)
        {
            mExceptionName = name;
        }
    }

    @Test
    public void configuredHandlerRunsForItsExceptionOnly()
    {
        // The nested class is named in its binary form, with $, both as a top-level handler entry
        // and inside NetTimeout.
        String config = "<exceptions><handler name=\"ExceptionManagerTest$RecordingHandler\"/>"
                + "<exception name=\"NetTimeout\" throw=\"false\"><handler name=\"ExceptionManagerTest$RecordingHandler\"/></exception>"
                + "<exception name=\"DiskFull\" throw=\"true\"/></exceptions>";
        ExceptionManager manager = new ExceptionManager();
        manager.init(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
        // Clearing after init means the final assertion sees only what the three handleException
        // calls caused.
        handled.clear();

        assertFalse(manager.handleException(new Report("NetTimeout")));
        assertTrue(manager.handleException(new Report("DiskFull")));
        // an exception the configuration does not name is thrown on
        assertTrue(manager.handleException(new Report("Unknown")));
        // Only NetTimeout appears. The top-level handler entry did not run for DiskFull or for the
        // unnamed exception.
        assertEquals(List.of("NetTimeout"), handled);
    }
}
