/*
 * Entry activity that opens DaemonActivity without a transition animation and finishes at once, so
 * it does not stay on the back stack.
 */
package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, DaemonActivity.class));
        //去除默认的转场动画
        overridePendingTransition(0, 0);
        finish();
    }
}
