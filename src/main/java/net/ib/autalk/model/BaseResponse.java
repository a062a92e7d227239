/*
 * Common result envelope that Gson fills from a server reply: a success flag plus an optional
 * error message and code. The response classes in this package extend it and add their own payload
 * fields, and isErrorCode1xx and logRegisterFailure read the parsed error fields.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;
import net.ib.autalk.log.Logger;

public class BaseResponse {

    /*****************************************************************************
     * 필드 정의
     *****************************************************************************/
    @SerializedName("Success")
    private boolean success;
    @SerializedName("ErrorMsg")
    private String errorMessage;
    @SerializedName("ErrorCode")
    private String errorCode;

    /*****************************************************************************
     * getter 정의
     ******************************************************************************/
    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * 에러 코드가 1로 시작하면 참.
     */
    public boolean isErrorCode1xx() {
        // A missing code gives false; the code is a string, so "1" and "105" both match while ""
        // and "201" do not.
        return errorCode != null && errorCode.startsWith("1");
    }

    /**
     * 이 응답의 에러 정보를 로그에 남긴다
     */
    public void logRegisterFailure() {
        // The message and code are read as parsed, and the "register fail" label is logged
        // whatever the request was.
        Logger.error("register fail [", getErrorMessage(), ", ", getErrorCode(), "]");
    }
}
