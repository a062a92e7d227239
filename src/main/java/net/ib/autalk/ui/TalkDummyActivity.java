package net.ib.autalk.ui;

import android.os.Bundle;
import android.util.Log;

import net.ib.autalk.fragment.BaseActivity;

/**
 * Target of the talk notification: starts TalkActivity with the notification's extras and
 * finishes at once, so it never stays on the back stack.
 */
public class TalkDummyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("TalkDummyActivity", "onCreate");

        // Launch talk activity
        TalkActivity.start(this, getIntent().getExtras());
        finish();
    }
}
