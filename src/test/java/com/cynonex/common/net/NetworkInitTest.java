package com.cynonex.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynonex.common.utils.EvAppState;
import com.cynonex.stubserver.KtvStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkInitTest
{
    @After
    public void tearDown()
    {
        Net.reset();
    }

    @Test
    public void initTakesTheDataCentreAndValidateCodeFromD000() throws Exception
    {
        KtvStubServer.start();
        assertTrue(Net.init());
        assertTrue(EvNetworkChecker.getInstance().isInitNetworkSucc());
        assertEquals(KtvStubServer.HOST, EvAppState.getInstance().getDCIP());
        assertEquals(KtvStubServer.start().validateCode, EvAppState.getInstance().getValidCode());
    }

    @Test
    public void initFailsWhenNoServerAnswers()
    {
        assertFalse(Net.init());
        assertFalse(EvNetworkChecker.getInstance().isInitNetworkSucc());
    }
}
