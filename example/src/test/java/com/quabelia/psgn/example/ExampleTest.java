package com.quabelia.psgn.example;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleTest {

    @Test
    public void scriptCallsThePluginAsUnityDoes() throws Exception {
        // One second keeps the closing "await never" from holding the test for the default thirty
        // seconds; the expected output ends with its timeout line.
        Example.AWAIT_SECONDS = 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Example("psgn://open?jump_to=shop", new PrintStream(out, true)).run(new BufferedReader(new StringReader(
                "await onInit\n# a comment\ngetPlatformId\nsetGamePlayerData {\"level\":3}\n"
                + "getGamePlayerData\ndoAction PSGN_SHOW_ICON {\"x\":1}\nawait onDialogClosed\n"
                + "getLocalExpansions maps true\ngetReceivedExpansionsCount $5\ngetAndClearLaunchAction t\n"
                + "await OnLaunchScreen\nnothing 1\nawait never")));
        // Call 5's value differs from run to run, so the regex turns its digits into N before
        // comparing. A successful await prints nothing.
        assertEquals("$1 = 4\n$2 = true\n$3 = {\"level\":3}\n$4 = true\n$5 = N\n$6 = 0\n$7 = null\n"
                + "$8 = java.lang.NoSuchMethodException: nothing with 1 arguments\nno never within 1 s\n", out.toString().replaceAll("5 = \\d+", "5 = N"));
    }
}
