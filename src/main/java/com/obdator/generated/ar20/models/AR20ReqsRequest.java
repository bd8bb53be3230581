package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Body of POST /Reqs: the SHA1s for which the service may want file data.
 */
public class AR20ReqsRequest {
    
    @SerializedName("hashes")
    private List<String> hashes = null;

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public AR20ReqsRequest hashes(List<String> hashes) {
        this.hashes = hashes;
        return this;
    }

    public AR20ReqsRequest addHashesItem(String hashesItem) {
        if (this.hashes == null) {
            this.hashes = new ArrayList<String>();
        }
        this.hashes.add(hashesItem);
        return this;
    }

    
    @ApiModelProperty(value = "SHA1 HEX values, lower case.")
    public List<String> getHashes() {
        return hashes;
    }
    public void setHashes(List<String> hashes) {
        this.hashes = hashes;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AR20ReqsRequest ar20ReqsRequest = (AR20ReqsRequest) o;
        return Objects.equals(this.hashes, ar20ReqsRequest.hashes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hashes);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20ReqsRequest {\n");
        
        sb.append("    hashes: ").append(toIndentedString(hashes)).append("\n");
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
