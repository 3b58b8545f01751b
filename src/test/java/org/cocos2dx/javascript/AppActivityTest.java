/*
 * Checks that the manifest launches AppActivity and that its lifecycle reaches billing: a product
 * query without a store fails, and destroying the activity ends the billing connection.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void launchesAndHandsTheLifecycleOn() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher intent must name AppActivity, or the game would start elsewhere.
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launch).setup();
        // no Play Store here: the billing library's setup answered BILLING_UNAVAILABLE
        AppActivity.querySkuDetails("{\"skuList\":[\"coins\"]}");
        List<ShadowLog.LogItem> scripts = ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG);
        // Type 2 with code 3 and the name of the setup's response code.
        assertEquals("onGPlayCallbackResult(2,3,'BILLING_UNAVAILABLE')", scripts.get(scripts.size() - 1).msg);

        controller.pause().stop().destroy();
        // BillingManager.destroy writes this log line, so its presence shows that onDestroy
        // reached it.
        assertTrue(ShadowLog.getLogsForTag("BillingManager").stream().anyMatch(l -> l.msg.startsWith("destroy")));
    }
}
