/*
 * Checks that both WeChat callback activities resolve from an explicit component intent to their
 * own class, are exported so another app can start them, and have finished with RESULT_CANCELED
 * after setup. One helper does this work for each class.
 */
package io.dcloud.ptgRelease.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivitiesTest {

    @Test
    public void loginCallbackStartsFromWeChatAndAnswersCanceled() {
        assertStartsAndAnswersCanceled(WXEntryActivity.class);
    }

    @Test
    public void payCallbackStartsFromWeChatAndAnswersCanceled() {
        assertStartsAndAnswersCanceled(WXPayEntryActivity.class);
    }

    /** WeChat starts its callbacks by explicit component: the app package plus ".wxapi.<name>". */
    private static void assertStartsAndAnswersCanceled(Class<? extends Activity> type) {
        Intent intent = new Intent().setComponent(new ComponentName("io.dcloud.ptgRelease",
                "io.dcloud.ptgRelease.wxapi." + type.getSimpleName()));
        // resolveActivity looks in the manifest Robolectric loaded; if the activity is not
        // declared there it returns null, and reading activityInfo then throws and fails the test.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo;
        assertEquals(type.getName(), info.name);
        assertTrue(info.exported);

        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
