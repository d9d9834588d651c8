/*
 * Holds the JSON reply that describes the latest app release, mapped field by field through Gson's
 * @SerializedName keys and exposed through getters only.
 */
package com.app.sipathsala.responses;

import com.google.gson.annotations.SerializedName;

public class UpdateResponse {

    @SerializedName("status")
    private boolean status;

    @SerializedName("app_name")
    private String appName;

    /**
     * Kept as an int next to the version string; an absent key yields 0.
     */
    @SerializedName("version_code")
    private int versionCode;

    @SerializedName("version")
    private String version;

    @SerializedName("date_of_update")
    private String dateOfUpdate;

    /**
     * An absent key reads as false, the same as an explicit false.
     */
    @SerializedName("force_update")
    private boolean forceUpdate;

    public boolean isStatus() { return status; }

    public String getAppName() { return appName; }

    public int getVersionCode() { return versionCode; }

    public String getVersion() { return version; }

    public String getDateOfUpdate() { return dateOfUpdate; }

    public boolean isForceUpdate() { return forceUpdate; }
}
