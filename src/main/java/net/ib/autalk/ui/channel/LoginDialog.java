/*
 * Dialog fragment for email and password sign-in. After local checks it disables the fields, shows
 * progress through the host callbacks, closes itself and posts the credentials with device details
 * to the userLogin endpoint through Volley. On success the returned account id, password, auth
 * key, domain and name are written to preferences, and the host receives done_login with the
 * response. Server refusals and transport errors both end in error_login and hide_progress_bar.
 * The last entered email is kept in preferences and filled into the field when the dialog opens
 * again, with focus moved to the password.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.ib.autalk.R;
import net.ib.autalk.api.GsonRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.AuthRequest;
import net.ib.autalk.fragment.DialogProgressFragment;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.log.Logger;
import net.ib.autalk.ui.WebviewActivity;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;

/**
 * <pre>
 * 로그인 Dialog
 * </pre>
 */
public class LoginDialog extends DialogProgressFragment implements View.OnClickListener {

    /**
     * Both fields are bound in onActivityCreated and are disabled once a valid login is submitted.
     */
    private EditText emailInput;
    private EditText passwordInput;

    /**
     * LoginDialog 생성자
     *
     * @return LoginDialog
     */
    public static LoginDialog newInstance() {
        return new LoginDialog();
    }

    /**
     * <pre>
     * login
     * - 로그인
     * 입력한 이메일과 비밀번호로 서버에 로그인을 요청한다.
     *
     * 이메일이 비어 있으면 R.string.wrong_email
     * 비밀번호가 비어 있거나 4바이트 미만이면 R.string.error_min_passwd
     * </pre>
     */
    final void login() {
        // An empty email is reported with its own wrong_email message before the password is
        // looked at. The email's format is not checked here.
        String email = emailInput.getText().toString();
        String passwd = passwordInput.getText().toString();

        if (TextUtils.isEmpty(email)) {
            AppUtils.showToast(getAppContext(), R.string.wrong_email);

        } else if (TextUtils.isEmpty(passwd)) {
            AppUtils.showToast(getAppContext(), R.string.error_min_passwd);

        }else if(!TextUtils.isEmpty(passwd) && passwd.getBytes().length < 4){
            AppUtils.showToast(getAppContext(), R.string.error_min_passwd);

        } else {
            emailInput.setEnabled(false);
            passwordInput.setEnabled(false);
            getCallbacks().onFragmentEvent(Event.show_progress_bar, null);
            // The dialog closes before the request is sent. The listeners below therefore report
            // back only through toasts and host events, never through this dialog's fields.
            dismissAllowingStateLoss();
            // The email is saved before any response arrives, so it is filled in next time even if
            // sign-in fails. The success branch writes it again.
            PrefUtils.putString(getAppContext(), "pref_email", email);

            String url = String.format("%s/userLogin.php", "https://app.example/API");
            Map<String, String> params = new HashMap<>();
            // Language comes from the device locale, for example "ko" or "en".
            params.put("Language", getResources().getConfiguration().locale.getLanguage());
            params.put("Email", email);
            params.put("Passwd", passwd);
            params.put("OS", "Android");
            params.put("DeviceToken", AppUtils.getRegistrationId(getAppContext()));
            params.put("DeviceID", AppUtils.getDeviceId(getAppContext()));
            params.put("AppVer", getString(R.string.version));
            // 비밀번호는 로그에 남기지 않는다
            Map<String, String> loggedParams = new HashMap<>(params);
            loggedParams.remove("Passwd");
            Logger.verbose("login [", loggedParams.toString(), "]");
            GsonRequest<AuthRequest> authRequest = new GsonRequest<>(
                    Request.Method.POST,
                    url,
                    AuthRequest.class,
                    null,
                    new Response.Listener<AuthRequest>() {
                        @Override
                        public void onResponse(AuthRequest response) {
                            if (response.isSuccess()) {
                                Logger.debug("login success [", response.getId(), "]");
                                // These keys are the ones ChangePasswdDialog later reads to fill
                                // ID, PW and Auth.
                                PrefUtils.putString(getAppContext(), "pref_id", response.getId());
                                PrefUtils.putString(getAppContext(), "pref_pw", response.getPassword());
                                PrefUtils.putString(getAppContext(), "pref_auth_key", response.getAuth());
                                PrefUtils.putString(getAppContext(), "pref_domain", response.getDomain());
                                PrefUtils.putString(getAppContext(), "pref_name", response.getName());
                                PrefUtils.putString(getAppContext(), "pref_email", email);
                                // The flag is reset to 0 on every email sign-in.
                                PrefUtils.putInt(getAppContext(), "pref_is_fb_login", 0);

                                // The success path sends no hide_progress_bar here. The host
                                // receives the response object together with done_login.
                                getCallbacks().onFragmentEvent(Event.done_login, response);

                            } else {
                                response.logRegisterFailure();
                                AppUtils.showToast(getAppContext(), response.getErrorMessage());

                                // A server refusal sends error_login before hide_progress_bar,
                                // which is the reverse of the order used in the error listener.
                                getCallbacks().onFragmentEvent(Event.error_login, null);

                                getCallbacks().onFragmentEvent(Event.hide_progress_bar, null);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.logException(error);
                            // NoConnectionError is tested before NetworkError because in Volley it
                            // is a subclass of NetworkError. With the order swapped, it would be
                            // reported as NetworkError. Error types not listed here show no toast,
                            // but the two events below still fire.
                            if (error instanceof NoConnectionError) {
                                AppUtils.showToast(getAppContext(), "NoConnectionError");
                            } else if (error instanceof TimeoutError) {
                                AppUtils.showToast(getAppContext(), "TimeoutError");
                            } else if (error instanceof AuthFailureError) {
                                AppUtils.showToast(getAppContext(), "AuthFailureError");
                            } else if (error instanceof ServerError) {
                                AppUtils.showToast(getAppContext(), "ServerError");
                            } else if (error instanceof NetworkError) {
                                AppUtils.showToast(getAppContext(), "NetworkError");
                            } else if (error instanceof ParseError) {
                                AppUtils.showToast(getAppContext(), "ParseError");
                            }
                            getCallbacks().onFragmentEvent(Event.hide_progress_bar, null);
                            getCallbacks().onFragmentEvent(Event.error_login, null);
                        }
                    }
            );
            authRequest.setParams(params);
            VolleyManager.addToRequestQueue(getAppContext(), authRequest);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView forgotPasswdBtn = (TextView) getView().findViewById(R.id.forgot_password_btn);
        emailInput = (EditText) getView().findViewById(R.id.et_email);
        passwordInput = (EditText) getView().findViewById(R.id.et_password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's Done action starts login and is reported as handled. Other
                // actions return false, so the framework's default handling applies to them.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                    handled = true;
                }
                return handled;
            }

        });
        getView().findViewById(R.id.dialog_btn1).setOnClickListener(this);
        getView().findViewById(R.id.dialog_btn2).setOnClickListener(this);
        // The anonymous listener set two lines below replaces this one, because a view keeps a
        // single click listener. Tapping the link therefore opens the reset page and does not
        // reach onClick.
        forgotPasswdBtn.setOnClickListener(this);
        // Html.fromHtml wraps the label in an underline tag.
        forgotPasswdBtn.setText(Html.fromHtml(String.format("<u>%s</u>", getString(R.string.forgot_password))));
        forgotPasswdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This passes the reset page URL to WebviewActivity.start.
                WebviewActivity.start(getAppContext(), String.format("%sResetPasswd.php", "https://app.example/"));
            }
        });

        // When an email from an earlier attempt is stored, it fills the field and focus moves to
        // the password, so only the password needs typing.
        String email = PrefUtils.getString(getActivity(), "pref_email");
        if (!TextUtils.isEmpty(email)) {
            emailInput.setText(email);
            passwordInput.requestFocus();

        }
    }

    @Override
    public void onClick(View v) {
        // btn1 dismisses without a request, and btn2 runs the same login path as the Done key.
        switch (v.getId()) {
            case R.id.dialog_btn1: {
                dismissAllowingStateLoss();
                break;
            }

            case R.id.dialog_btn2: {
                login();
                break;
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_dialog_layout, container, false);
    }

}// end of class LoginDialog
