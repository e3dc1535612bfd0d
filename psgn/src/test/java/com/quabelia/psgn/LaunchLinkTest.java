package com.quabelia.psgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchLinkTest {

    @Test
    public void launchLinkFillsArgumentsScreenAndAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Escapes are decoded per argument, so %20, %26 and %2B give "a b" and "c&d+". All four
        // query pairs count as arguments, jump_to and do included.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("psgn://open?jump_to=shop&do=PSGN_PURCHASE&x=a%20b&y=c%26d%2B"));
        PSGN.setLaunchIntent(link, activity);

        HashMap<String, String> args = PSGN.getLaunchArguments();
        assertEquals("a b", args.get("x"));
        assertEquals("c&d+", args.get("y"));
        assertEquals(4, args.size());
        // Taking the screen clears it to an empty string, not null.
        assertEquals("shop", PSGN.getAndClearLaunchScreen());
        assertEquals("", PSGN.getLaunchScreen());

        // a purchase waits until the game is ready for it, and only billing actions are cancelled
        PSGN.doLaunchAction(false, activity);
        assertEquals(PSGNConst.PSGN_PURCHASE, PSGN.getLaunchAction());
        // With false, the purchase stays queued while launchActionWhenReady stays unset.
        assertFalse(PSGN.getInstance().launchActionWhenReady);
        PSGN.cancelQueuedLaunchAction(true);
        assertEquals("", PSGN.getLaunchAction());

        PSGN.setLaunchIntent(new Intent(null, Uri.parse("psgn://x?do=SHOW&jump_to=map")), activity);
        PSGN.cancelQueuedLaunchAction(true);
        assertEquals("SHOW", PSGN.getAndClearLaunchAction());
        assertEquals("", PSGN.getLaunchAction());
        // removeLaunchArguments returns the two pairs it removed. After that the screen also reads
        // empty, although this link carried jump_to=map.
        assertEquals(2, PSGN.removeLaunchArguments().size());
        assertTrue(PSGN.getLaunchArguments().isEmpty());
        assertEquals("", PSGN.getLaunchScreen());

        // An intent whose action is neither VIEW nor null sets no launch action.
        PSGN.setLaunchIntent(new Intent("OTHER", Uri.parse("psgn://x?do=SHOW")), activity);
        assertEquals("", PSGN.getLaunchAction());

        // a malformed escape loses its own argument only
        PSGN.setLaunchIntent(new Intent(null, Uri.parse("psgn://x?x=100%&do=SHOW")), activity);
        assertEquals("SHOW", PSGN.getLaunchAction());
        // Only the malformed x pair is dropped, which leaves do as the single argument.
        assertEquals(1, PSGN.getLaunchArguments().size());
    }
}
