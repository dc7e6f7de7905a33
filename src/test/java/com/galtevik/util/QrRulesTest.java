package com.galtevik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of room bind codes and of the room QR codes that carry them. */
public class QrRulesTest
{
    @Test
    public void roomBindCodeVersionsAndAddress()
    {
        assertTrue(RoomBindCode.isValid("000019200100"));     // v0: address 192,001 at 4-9
        assertTrue(RoomBindCode.isValid("10000019200100"));   // v1: address at 6-11
        assertFalse(RoomBindCode.isValid("000025500100"));    // first part above 254
        assertFalse(RoomBindCode.isValid("000019200000"));    // second part 0
        assertFalse(RoomBindCode.isValid("10000025500100"));
        assertFalse(RoomBindCode.isValid("00001920010"));     // v0 one digit short
        assertFalse(RoomBindCode.isValid("1000001920010"));   // v1 one digit short
        assertFalse(RoomBindCode.isValid("00001920010a"));
        assertFalse(RoomBindCode.isValid("A00019200100"));
        assertFalse(RoomBindCode.isValid(""));
        assertFalse(RoomBindCode.isValid(null));
        assertEquals(RoomBindCode.VERSION2, RoomBindCode.getVersion("10000019200100"));
        assertEquals(RoomBindCode.VERSION_UNKNOW, RoomBindCode.getVersion("x"));
    }

    @Test
    public void qrCodeCarriesTheBindCodeAfterBarcode()
    {
        String room = "http://m.qrhost.example/bind?barcode=000019200100||A12";
        assertTrue(QrCode.isValid(room));
        assertEquals("000019200100||A12", QrCode.getCodeValue(room));
        assertFalse(QrCode.isValid("http://other.example/bind?barcode=000019200100"));
        assertFalse(QrCode.isValid("http://m.qrhost.example/bind?code=1"));
        assertNull(QrCode.getCodeValue("KS2013A"));
    }
}
