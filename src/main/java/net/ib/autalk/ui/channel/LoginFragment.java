/*
 * Fragment screen that inflates the login layout and, once the view exists, sets the help text to
 * the login_text2 string underlined through Html.fromHtml.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.ib.autalk.R;
import net.ib.autalk.fragment.ProgressFragment;

/**
 * <pre>
 * 로그인 Fragment
 * </pre>
 */
public class LoginFragment extends ProgressFragment {

    private static final String TAG = LoginFragment.class.getSimpleName();

    /**
     * LoginFragment 생성자
     *
     * @return LoginFragment
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_layout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Here getView() returns the view built in onCreateView, which is the same object passed
        // in as view.
        TextView help = (TextView) getView().findViewById(R.id.help);
        help.setText(Html.fromHtml(String.format("<u>%s</u>", getString(R.string.login_text2))));
    }// end of onViewCreated(View, Bundle)

}// end of class LoginFragment
