/*
 * Domain status reply: domain name, online value and last talk time, all kept as the strings sent.
 */
package net.ib.autalk.model;

import com.google.gson.annotations.SerializedName;

public class DomainStatusResponse extends BaseResponse {
    @SerializedName("Domain")
    public String domain;
    @SerializedName("Online")
    public String online;
    @SerializedName("LastTalk")
    public String lastTalk;
}
