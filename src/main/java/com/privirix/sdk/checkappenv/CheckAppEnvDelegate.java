/*
 * On creation of the addition, scores the current activity's environment and, above the threshold,
 * finishes the activity and ends the process.
 */
package com.privirix.sdk.checkappenv;

import android.os.Bundle;
import android.util.Log;

import com.privirix.sdk.QCAddition;
import com.privirix.sdk.Toolkit.ToolUtil;

public class CheckAppEnvDelegate extends QCAddition {
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        int num = CheckAppEnv.CheckEmuNum(ToolUtil.currentActivity);
        // Three or more points exit, for example two pipes plus test-keys; a null current activity
        // scores 0 and continues.
        if ( num > 2 ) {
            Log.v("This is Emulator","it's have"+num+" same as Emu!");

            ToolUtil.currentActivity.finish();
            System.exit(0);
        }
    }
}
