// Stand-in for the host runtime's WeChat payment callback, which is not rebuilt here: it answers
// as the payment service does for an unpaid order, with RESULT_CANCELED, and finishes.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
