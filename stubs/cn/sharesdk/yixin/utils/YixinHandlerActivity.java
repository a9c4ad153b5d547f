/*
 * Stand-in for the Yixin share SDK's handler activity: reads the message the Yixin client put in
 * the Intent (extra EXTRA_MESSAGE) and hands it to onReceiveMessageFromYX; keeps it for a run to read.
 */
package cn.sharesdk.yixin.utils;

import android.app.Activity;
import android.os.Bundle;

public class YixinHandlerActivity extends Activity {
    public static final String EXTRA_MESSAGE = "yixin_message";
    private YXMessage received;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YXMessage message = (YXMessage) getIntent().getSerializableExtra(EXTRA_MESSAGE);
        if (message != null) {
            received = message;
            onReceiveMessageFromYX(message);
        }
    }

    public void onReceiveMessageFromYX(YXMessage message) {
    }

    public YXMessage getReceivedMessage() {
        return received;
    }
}
