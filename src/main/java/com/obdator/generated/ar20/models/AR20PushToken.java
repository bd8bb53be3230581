/*
 * A JSON model pairing a push token with the device it belongs to, read and written by Gson under
 * the keys token and deviceId. Each field has a fluent setter that returns the same object for
 * chaining, plus a plain getter and setter. equals and hashCode compare both fields with null-safe
 * checks, and toString prints each field on its own line.
 */
package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Push notification token registered for one device; the device id is the mid1 of the sender.
 */
public class AR20PushToken {
    
    /**
     * The field stays null until a setter or the parsed JSON gives it a value.
     */
    @SerializedName("token")
    private String token = null;

    @SerializedName("deviceId")
    private String deviceId = null;

    /**
     * Returns this, so a body can be built in one expression, e.g. new
     * AR20PushToken().token(t).deviceId(d).
     */
    public AR20PushToken token(String token) {
        this.token = token;
        return this;
    }

    
    @ApiModelProperty(value = "Push notification token.")
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }

    public AR20PushToken deviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    
    @ApiModelProperty(value = "Device the token belongs to (mid1).")
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain one, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AR20PushToken ar20PushToken = (AR20PushToken) o;
        return Objects.equals(this.token, ar20PushToken.token) &&
            Objects.equals(this.deviceId, ar20PushToken.deviceId);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal tokens land in the same hash
        // bucket; Objects.hash accepts nulls.
        return Objects.hash(token, deviceId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20PushToken {\n");
        
        sb.append("    token: ").append(toIndentedString(token)).append("\n");
        sb.append("    deviceId: ").append(toIndentedString(deviceId)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        if (o == null) {
            return "null";
        }
        // A nested value "a\nb" becomes "a\n    b", so its later lines sit under the field label.
        return o.toString().replace("\n", "\n    ");
    }
}
