/*
 * Friend row from the server, filled by Gson and turned by toContentValues into ContentValues for
 * the local database. From Pagination it inherits type, section and page; PresenceResponse sets
 * page and the int setRelation sets section. The two setRelation overloads touch different state:
 * the String one sets the server relation code, the int one sets section, which becomes the
 * subtype column. Empty optional text fields are left out of the values.
 */
package net.ib.autalk.model;

import android.content.ContentValues;
import android.text.TextUtils;
import com.google.gson.annotations.SerializedName;
import net.ib.autalk.model2.Pagination;
import net.ib.autalk.utils.AppUtils;

public class Friend extends Pagination {

    /*****************************************************************************
     * 필드 정의
     *****************************************************************************/
    @SerializedName("ID")
    private String id;
    @SerializedName("Name")
    private String name;
    @SerializedName("Thumbnail")
    private String thumbnail;
    @SerializedName("RequestDate")
    private String requestDate;
    @SerializedName("Relation")
    private String relation;
    @SerializedName("Domain")
    private String domain;
    @SerializedName("SR")
    private String sr;
    @SerializedName("Receive")
    private String receive;
    @SerializedName("LastTalk")
    private String lastTalk;
    @SerializedName("Online")
    private String online;
    @SerializedName("Location")
    private String location;
    @SerializedName("Status")
    private String status;

    /*****************************************************************************
     * setter/getter 정의
     ******************************************************************************/
    public String getId() {
        return id;
    }
    /**
     * Status is held on the object only; toContentValues does not write it.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * A name set here must be non-empty, because toContentValues reads its first character.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
    public String getThumbnail() {
        return thumbnail;
    }
    public String getRequestDate() {
        return requestDate;
    }
    public String getRelation() {
        return relation;
    }
    /**
     * Sets the Relation code the server sends (F friend, R asked you, W you asked).
     */
    public void setRelation(String relation) {
        this.relation = relation;
    }
    /**
     * Sets the relation group (0 new, 1 request, 2 friend), which is the row's section.
     */
    public void setRelation(int relation) {
        // The relation string is left as is, so getRelation and the relation column keep the
        // server code while subtype gets the group.
        setSection(relation);
    }
    public String getReceive() {
        return receive;
    }
    public String getSr() { return sr;  }
    public String getLastTalk() {
        return lastTalk;
    }
    public String getOnline() {
        return online;
    }
    public String getLocation() { return location; }
    public String getStatus() { return status; }

    /*****************************************************************************
     * 유틸
     *****************************************************************************/
    public ContentValues toContentValues() {
        // There is no type argument here; type and subtype come from the inherited Pagination
        // fields.
        ContentValues values = new ContentValues();
        values.put("uid", getId());
        values.put("name", getName());
        // An empty name throws StringIndexOutOfBoundsException and a null one
        // NullPointerException.
        values.put("first_letter", AppUtils.getInitialConsonant(getName().charAt(0)));

        if (!TextUtils.isEmpty(getThumbnail())) {
            values.put("thumb", getThumbnail());
        }

        if (!TextUtils.isEmpty(getDomain())) {
            values.put("domain", getDomain());
        }

        if (!TextUtils.isEmpty(getSr())) {
            // The column key is uppercase SR, unlike the other keys.
            values.put("SR", getSr());
        }

        if (!TextUtils.isEmpty(getLastTalk())) {
            // A non-numeric LastTalk throws NumberFormatException; "1465000000" is stored as
            // 1465000000L.
            values.put("last_talk", Long.valueOf(getLastTalk()));
        }

        if (!TextUtils.isEmpty(getRequestDate())) {
            // The request date is copied as text, without parsing.
            values.put("request_date", getRequestDate());
        }

        if (!TextUtils.isEmpty(getRelation())) {
            values.put("relation", getRelation());
        }

        values.put("subtype", section);
        values.put("type", type);
        // Online is a Y flag here, not a count as in Channel: "Y" gives 1, and anything else, null
        // included, gives 0.
        values.put("online", "Y".equals(getOnline()) ? 1 : 0);

        values.put("receive", "Y".equals(getReceive()) ? 1 : 0);

        return values;
    }
}
