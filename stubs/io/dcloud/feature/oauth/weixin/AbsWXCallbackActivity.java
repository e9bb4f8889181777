// Stand-in for the host runtime's WeChat sign-in callback, which is not rebuilt here: it answers
// as the sign-in service does when it refuses, with RESULT_CANCELED, and finishes.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public abstract class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
