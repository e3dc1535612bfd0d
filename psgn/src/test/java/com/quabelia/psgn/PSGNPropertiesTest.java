/*
 * Checks that init without a secret key calls onFail and leaves no server running or ready. Also
 * checks that properties set on PSGN come back through getProperties and getPlatform.
 */
package com.quabelia.psgn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PSGNPropertiesTest {

    @Test
    public void initWithoutSecretKeyFailsAndStartsNoServer() throws Exception {
        Host.reset();
        final AtomicBoolean failed = new AtomicBoolean();
        PSGN.init(Robolectric.buildActivity(Activity.class).get(), new PSGNHandler() {
            public void onComplete(HashMap<String, Object> values) {
            }

            public void onFail(HashMap<String, Object> values) {
                failed.set(true);
            }
        });
        assertEquals(true, failed.get());
        // The pause gives any background start time to run, so a null server afterwards shows that
        // none was started.
        Thread.sleep(300);
        assertNull(PSGN.getInstance().getCurrentServer());
        assertFalse(PSGN.isPSGNReady());
    }

    @Test
    public void propertiesAndPlatform() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PSGN.getInstance().setApplicationContext(activity.getApplicationContext());
        // With no stored PLATFORM_ID the platform reads "4". Setting the property to "7" changes
        // what getPlatform returns.
        assertEquals("4", PSGN.getPlatform());
        PSGN.setProperty(PSGNConst.PLATFORM_ID, "7", activity);
        PSGN.setProperty("color", "red", activity);
        JSONObject properties = PSGN.getProperties();
        assertEquals("red", properties.optString("color"));
        // getProperties adds the SDK's base version next to the caller's own entries, such as
        // color here.
        assertEquals(PSGN.BASE_VERSION, properties.optInt(PSGNConst.PROPERTY_BASE_VERSION));
        assertEquals("7", PSGN.getPlatform());
    }
}
