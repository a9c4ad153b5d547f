/*
 * Stand-in for the MyCard payment SDK's pay screen: nobody pays here, so it ends at once with
 * RESULT_CANCELED. (A test hands in MyCardSDK.paidResult() as the activity result instead.)
 */
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.os.Bundle;

public class PayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
