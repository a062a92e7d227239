/*
 * Shows a single text box for a problem report and hands its current contents to the hosting
 * activity on request.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.ib.autalk.R;
import net.ib.autalk.fragment.ProgressFragment;

/**
 * The inquiry text; the activity's send menu (ic_report_send) reads it through getText().
 */
public class ReportProblemFragment extends ProgressFragment {
    private static final String TAG = ReportProblemFragment.class.getSimpleName();

    private EditText reportEdit;

    public static ReportProblemFragment newInstance() {
        return new ReportProblemFragment();
    }

    /**
     * Valid only after onActivityCreated has set reportEdit; before that the field is null and
     * this call throws NullPointerException.
     */
    public String getText() {
        return reportEdit.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_report_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The layout inflated in onCreateView is attached by now, so getView() is non-null and
        // report_text can be found.
        reportEdit = (EditText) getView().findViewById(R.id.report_text);
    }
}
