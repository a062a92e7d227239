/*
 * Dialog fragment that lets a signed-in user change their password. It inflates the
 * change-password layout, binds three text fields and two buttons in onActivityCreated, and on the
 * confirm button checks the input locally before posting it to the setPasswd endpoint through
 * Volley. The request combines the stored account id, stored password and auth key from
 * preferences with the typed current and new passwords. Progress is shown through the host
 * callbacks before the request and hidden again in both the response and error listeners. Only a
 * successful response dismisses the dialog.
 */
package net.ib.autalk.ui.channel;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import net.ib.autalk.R;
import net.ib.autalk.api.GsonRequest;
import net.ib.autalk.api.VolleyManager;
import net.ib.autalk.model.AuthRequest;
import net.ib.autalk.fragment.DialogProgressFragment;
import net.ib.autalk.fragmentevent.Event;
import net.ib.autalk.log.Logger;
import net.ib.autalk.utils.AppUtils;
import net.ib.autalk.utils.PrefUtils;

/**
 * <pre>
 * 비밀번호를 변경하는 Dialog
 * </pre>
 */
public class ChangePasswdDialog extends DialogProgressFragment implements View.OnClickListener {

    /**
     * All three fields are bound from the inflated view in onActivityCreated and are null before
     * then. submitPasswdChange reads them and is called from onClick, whose listeners are
     * registered in that same method, so the fields are set by the time it runs.
     */
    private EditText currentPasswdInput;
    private EditText newPasswdInput;
    private EditText passwdConfirmInput;

    /**
     * ChangePasswdDialog 생성자
     *
     * @return ChangePasswdDialog
     */
    public static ChangePasswdDialog newInstance() {
        return new ChangePasswdDialog();
    }

    /**
     * <pre>
     * submitPasswdChange
     * - 비밀번호 변경 API
     * 변경된 정보를 서버에 전송하여 비밀번호를 변경한다.
     *
     * 입력값 중 하나라도 비어 있거나 새 비밀번호가 4바이트 미만이면 R.string.error_min_passwd
     * 새 비밀번호와 확인 값이 서로 일치하지 않으면 R.string.error_wrong_passwd
     * </pre>
     */
    private void submitPasswdChange() {
        // The order of checks decides the message. Any empty field gives error_min_passwd first,
        // then a too-short new password, then a mismatch with the confirmation. Only input that
        // passes all three reaches the network.
        String currentPasswd = currentPasswdInput.getText().toString();
        String newPasswd = newPasswdInput.getText().toString();
        String passwdConfirm = passwdConfirmInput.getText().toString();

        if (TextUtils.isEmpty(currentPasswd) || TextUtils.isEmpty(newPasswd) || TextUtils.isEmpty(passwdConfirm)) {
            AppUtils.showToast(getAppContext(), R.string.error_min_passwd);

        } else if(!TextUtils.isEmpty(newPasswd) && newPasswd.getBytes().length < 4){
            AppUtils.showToast(getAppContext(), R.string.error_min_passwd);

        }else if (!newPasswd.equals(passwdConfirm)) {
            AppUtils.showToast(getAppContext(), R.string.error_wrong_passwd);

        } else {
            // The progress bar is shown before the request is queued, and both listeners below
            // send hide_progress_bar when they finish.
            getCallbacks().onFragmentEvent(Event.show_progress_bar, null);

            String url = String.format("%s/setPasswd.php", "https://app.example/API");
            Map<String, String> params = new HashMap<>();
            // The stored preference values identify the account. The typed current password goes
            // separately as Passwd and the new one as NewPasswd.
            params.put("ID", PrefUtils.getString(getAppContext(), "pref_id"));
            params.put("PW", PrefUtils.getString(getAppContext(), "pref_pw"));
            params.put("Auth", PrefUtils.getString(getAppContext(), "pref_auth_key"));
            params.put("Passwd", currentPasswd);
            params.put("NewPasswd", newPasswd);
            // Form fields are attached with setParams after construction and before queuing. The
            // result is delivered as an AuthRequest, and its isSuccess selects the branch below.
            GsonRequest<AuthRequest> authRequest = new GsonRequest<>(
                    Request.Method.POST,
                    url,
                    AuthRequest.class,
                    null,
                    new Response.Listener<AuthRequest>() {
                        @Override
                        public void onResponse(AuthRequest response) {
                            if (response.isSuccess()) {
                                Logger.debug("changePasswd success [", new Gson().toJson(response).toString(), "]");
                                AppUtils.showToast(getAppContext(), R.string.changed);
                                // Only the success branch closes the dialog. On a refusal it stays
                                // open with the typed values, so the user can correct them and
                                // submit again.
                                dismissAllowingStateLoss();
                            } else {
                                response.logRegisterFailure();
                                // The error message carried in the response is shown as the toast
                                // text.
                                AppUtils.showToast(getAppContext(), response.getErrorMessage());
                            }

                            // This runs after both branches, including after the dismiss call
                            // above.
                            getCallbacks().onFragmentEvent(Event.hide_progress_bar, null);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.logException(error);
                            // Transport and parse failures also leave the dialog open, just as the
                            // refusal branch does.
                            AppUtils.showExceptionToast(getAppContext(), error);
                            getCallbacks().onFragmentEvent(Event.hide_progress_bar, null);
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

        currentPasswdInput = (EditText) getView().findViewById(R.id.et_current_passwd);
        newPasswdInput = (EditText) getView().findViewById(R.id.et_passwd);
        passwdConfirmInput = (EditText) getView().findViewById(R.id.et_passwd_confirm);

        getView().findViewById(R.id.dialog_btn1).setOnClickListener(this);
        getView().findViewById(R.id.dialog_btn2).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // dialog_btn1 closes without sending anything, and dialog_btn2 runs the checks and the
        // request. Clicks from any other id fall through the switch and are ignored.
        switch (v.getId()) {
            case R.id.dialog_btn1: {
                dismissAllowingStateLoss();
                break;
            }

            case R.id.dialog_btn2: {
                submitPasswdChange();
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_passwd_dialog_layout, container, false);
    }

}// end of class ChangePasswdDialog
