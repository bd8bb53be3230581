/*
 * Holds two strings mapped to the JSON keys version and mystring. Both start null and stay null
 * when the JSON lacks the key. Getters, setters and chaining methods that return this are the only
 * ways to change them. equals, hashCode and toString all use both fields in the same order.
 */
package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

public class AR20HealthCheckResponse {
    
    @SerializedName("version")
    private String version = null;

    @SerializedName("mystring")
    private String mystring = null;

    public AR20HealthCheckResponse version(String version) {
        this.version = version;
        return this;
    }

    
    @ApiModelProperty(value = "")
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }

    public AR20HealthCheckResponse mystring(String mystring) {
        this.mystring = mystring;
        return this;
    }

    
    @ApiModelProperty(value = "")
    public String getMystring() {
        return mystring;
    }
    public void setMystring(String mystring) {
        this.mystring = mystring;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass keeps subclass instances unequal to this class, even with matching
        // strings.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AR20HealthCheckResponse ar20HealthCheckResponse = (AR20HealthCheckResponse) o;
        // Both fields must match, and null equals null, so two instances read from an empty JSON
        // object compare equal.
        return Objects.equals(this.version, ar20HealthCheckResponse.version) &&
            Objects.equals(this.mystring, ar20HealthCheckResponse.mystring);
    }

    @Override
    public int hashCode() {
        // Uses Objects.hash over the same two fields as equals. With both null, the result is 961
        // (31 times 31).
        return Objects.hash(version, mystring);
    }

    @Override
    public String toString() {
        // Produces a brace block with one line per field, so a null version prints as "
        // version: null".
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20HealthCheckResponse {\n");
        
        sb.append("    version: ").append(toIndentedString(version)).append("\n");
        sb.append("    mystring: ").append(toIndentedString(mystring)).append("\n");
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
        return o.toString().replace("\n", "\n    ");
    }
}
