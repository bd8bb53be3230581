package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * The three hashes of one file as sent to /Determine. A set is only useful with all three filled;
 * AdapiHelper leaves a file out rather than send a partial set.
 */
public class AR20HashSet {
    
    @SerializedName("md5")
    private String md5 = null;

    @SerializedName("sha1")
    private String sha1 = null;

    @SerializedName("sha256")
    private String sha256 = null;

    /**
     * Chainable setter; the hex string is stored as given, in whatever case the caller used.
     */
    public AR20HashSet md5(String md5) {
        this.md5 = md5;
        return this;
    }

    
    @ApiModelProperty(value = "MD5 HEX of the file.")
    public String getMd5() {
        return md5;
    }
    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public AR20HashSet sha1(String sha1) {
        this.sha1 = sha1;
        return this;
    }

    
    @ApiModelProperty(value = "SHA1 HEX of the file.")
    public String getSha1() {
        return sha1;
    }
    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public AR20HashSet sha256(String sha256) {
        this.sha256 = sha256;
        return this;
    }

    
    @ApiModelProperty(value = "SHA256 HEX of the file.")
    public String getSha256() {
        return sha256;
    }
    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AR20HashSet ar20HashSet = (AR20HashSet) o;
        return Objects.equals(this.md5, ar20HashSet.md5) &&
            Objects.equals(this.sha1, ar20HashSet.sha1) &&
            Objects.equals(this.sha256, ar20HashSet.sha256);
    }

    @Override
    public int hashCode() {
        return Objects.hash(md5, sha1, sha256);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20HashSet {\n");
        
        sb.append("    md5: ").append(toIndentedString(md5)).append("\n");
        sb.append("    sha1: ").append(toIndentedString(sha1)).append("\n");
        sb.append("    sha256: ").append(toIndentedString(sha256)).append("\n");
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
