/*
 * A message screen built from its intent's extras. Its button records that the SSO welcome was
 * seen and closes the screen.
 */
package com.lanravo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.util.ContraUtils;

import java.util.ArrayList;

/**
 * Shows the startup errors, one a line, and the emulator notice; its button marks the SSO welcome
 * as seen and finishes.
 */
public class WelcomeActivity extends LanravoInternalActivity {
    private static final String TAG = "WelcomeActivity";
    public static final String STARTUP_ERRORS = "STARTUP_ERRORS";
    public static final String EMULATOR_ERROR = "EMULATOR_ERROR";
    public static final int FAILED_SSO = 2455;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection comes before super.onCreate, as the base class requires. initDagger makes sure
        // the component exists even when this is the first Lanravo screen.
        LanravoApplicationDelegate.initDagger(this);
        LanravoApplicationDelegate.getComponent().inject(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_screen);

        Intent intent = getIntent();
        StringBuilder text = new StringBuilder();
        // Null when the extra is absent, in which case no error lines are added.
        ArrayList<String> errors = intent.getStringArrayListExtra(STARTUP_ERRORS);
        if (errors != null) {
            for (String error : errors) {
                text.append(error).append('\n');
            }
        }
        // Only the extra's presence counts, not its value. For errors ["A", "B"] plus this flag,
        // the text is A, B and the emulator notice on three lines. With neither, the default
        // welcome string is shown, and trim drops the last error's trailing newline.
        if (intent.hasExtra(EMULATOR_ERROR)) {
            text.append(getString(R.string.skz_welcome_emulator));
        }
        ((TextView) findViewById(R.id.message_text)).setText(text.length() > 0
                ? text.toString().trim() : getString(R.string.skz_welcome));
        findViewById(R.id.message_button).setOnClickListener(view -> {
            mLanravoUserPreferences.setSeenFTUESSO(true);
            finish();
        });
    }

    @Override
    public void navigateTo(Fragment fragment) {
        // No fragment container here; navigation only logs.
        ContraUtils.log(TAG, "d", String.format("navigateTo(%s) -> NULL OP", fragment.getClass().getSimpleName()));
    }
}
