/*
 * Base for activities that forward rather than host content. navigateTo only logs. startActivity
 * turns every launch into a request with code 2455 that carries this activity's intent extras.
 * onActivityResult passes that request's result on to this activity's caller, and finishes only
 * when AppLovinManager.readyToDisplayAds is false.
 */
package com.lanravo.activity;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.lanravo.applovin.AppLovinManager;
import com.lanravo.util.ContraUtils;

/**
 * Base activity that ignores fragment navigation and passes on the results of the
 * activities it starts.
 */
public abstract class PassThroughActivity extends LanravoInternalActivity {

    @Override
    public void navigateTo(Fragment fragment) {
        ContraUtils.log(getClass().getSimpleName(), "d", String.format("navigateTo(%s) -> NULL OP", fragment.getClass().getSimpleName()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2455: request code used by startActivity below
        if (requestCode != 2455) {
            return;
        }

        ContraUtils.log(getClass().getSimpleName(), "d", String.format("START_LANRAVO_CODE result: %s", resultCode));

        setResult(resultCode, data);
        if (!AppLovinManager.readyToDisplayAds) {
            AppLovinManager.readyToDisplayAds = Boolean.FALSE;
            finish();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Keys that appear in both intents take this activity's values, since the extras are
        // merged over the outgoing intent's own.
        intent.putExtras(getIntent());
        this.startActivityForResult(intent, 2455);
    }
}
