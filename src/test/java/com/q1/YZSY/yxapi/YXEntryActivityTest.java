/*
 * Checks that YXEntryActivity, launched with a Yixin message extra, hands that message to its
 * receive handler so getReceivedMessage() returns it.
 */
package com.q1.YZSY.yxapi;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import cn.sharesdk.yixin.utils.YXMessage;
import cn.sharesdk.yixin.utils.YixinHandlerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YXEntryActivityTest {
    @Test
    public void startedWithAMessageItReachesOnReceiveMessageFromYX() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YXEntryActivity.class)
                .putExtra(YixinHandlerActivity.EXTRA_MESSAGE, new YXMessage("invite", "join my guild"));
        // setup() runs create, start and resume, so the intent has been handled before the
        // assertion.
        YXEntryActivity activity = Robolectric.buildActivity(YXEntryActivity.class, intent).setup().get();
        assertEquals("join my guild", activity.getReceivedMessage().description);
    }
}
