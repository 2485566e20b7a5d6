/*
 * Parses five BusController objects whose CreationTime values use the "/Date(ms±hhmm)/" form or
 * are unreadable or null. Gson is given ConnectorAPI's inner NetDateTimeAdapter as the Date
 * adapter. The test checks that the millis are taken as they stand, ignoring the offset, and that
 * every unreadable value gives null.
 */
package com.lorrevo.gotolightsetup.connector;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorrevo.gotolightsetup.AppTestBase;
import com.lorrevo.gotolightsetup.model.BusController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** The date rule GetSystemStatus reads CreationTime with, on shapes the stand-in never sends. */
public class NetDateTimeAdapterTest extends AppTestBase {
    @Test
    public void keepsTheMillisBeforeTheOffsetAndGivesNullForUnreadableDates() {
        // The adapter is an inner class, so it needs a ConnectorAPI instance, built here on the
        // test application.
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class,
                new ConnectorAPI(RuntimeEnvironment.getApplication()).new NetDateTimeAdapter()).create();
        BusController[] read = gson.fromJson("[{\"CreationTime\": \"/Date(1500000000000+0200)/\"},"
                + "{\"CreationTime\": \"/Date(1500000000000-0200)/\"}, {\"CreationTime\": \"/Date()/\"},"
                + "{\"CreationTime\": \"/Date(99999999999999999999+0000)/\"}, {\"CreationTime\": null}]", BusController[].class);
        Date[] dates = Arrays.stream(read).map(bc -> bc.CreationTime).toArray(Date[]::new);
        // Both +0200 and -0200 give 1500000000000 ms, so the offset never shifts the value. Empty
        // digits, a 20-digit number past Long.MAX_VALUE and JSON null each give null instead of
        // throwing.
        assertEquals(Arrays.asList(new Date(1500000000000L), new Date(1500000000000L), null, null, null), Arrays.asList(dates));
    }
}
