/*
 * An activity with no screen of its own: on creation it starts MainActivity and finishes at once.
 * start() sets NEW_TASK, CLEAR_TOP and SINGLE_TOP with setFlags, replacing any flags already on
 * the intent, so any Context can launch it.
 */
package net.ib.autalk.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import net.ib.autalk.fragment.BaseActivity;

public class MainDummyActivity extends BaseActivity  {

    public static void start(Context context) {
        Intent intent = new Intent(context, MainDummyActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.e("MainDummyActivity", "onCreate");

        // Launch main activity
        MainActivity.start(this);
        // Finishing right after starting MainActivity keeps this activity off the back stack.
        finish();
    }

}
