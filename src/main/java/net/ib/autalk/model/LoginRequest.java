/*
 * Credentials and identity fields (ID, PW, Auth, Domain, Name) mapped by Gson, plus the Success,
 * ErrorMsg and ErrorCode fields inherited from BaseResponse.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;

public class LoginRequest extends BaseResponse {
    /**
     * Gson matches these private fields by the annotated key, so renaming a field is harmless but
     * changing a key breaks the mapping.
     */
    @SerializedName(value = "ID")
    private String id;
    @SerializedName(value = "PW")
    private String password;
    @SerializedName(value = "Auth")
    private String auth;
    @SerializedName(value = "Domain")
    private String domain;
    @SerializedName(value = "Name")
    private String name;

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public String getAuth() {
        return auth;
    }

    public String getDomain() {
        return domain;
    }

    public String getName() {
        return name;
    }
}
