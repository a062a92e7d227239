/*
 * Base activity that sets content_frame as its layout in onCreate and stores its base context.
 */
package net.ib.autalk.fragment;

import android.content.Context;
import android.os.Bundle;

import net.ib.autalk.R;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity {
    private Context baseContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses that call super.onCreate get content_frame before they add their own views.
        setContentView(R.layout.content_frame);

        // baseContext 정보 저장
        this.baseContext = getBaseContext();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
}
