package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Body of POST /Determine: the batch of hash sets to look up, at most one batch of 100 per call.
 */
public class AR20Request {
    
    @SerializedName("hashsets")
    private List<AR20HashSet> hashsets = null;

    /**
     * Keeps the caller's list itself, not a copy.
     */
    public AR20Request hashsets(List<AR20HashSet> hashsets) {
        this.hashsets = hashsets;
        return this;
    }

    public AR20Request addHashsetsItem(AR20HashSet hashsetsItem) {
        if (this.hashsets == null) {
            this.hashsets = new ArrayList<AR20HashSet>();
        }
        this.hashsets.add(hashsetsItem);
        return this;
    }

    
    @ApiModelProperty(value = "1-100 hash sets to determine.")
    public List<AR20HashSet> getHashsets() {
        return hashsets;
    }
    public void setHashsets(List<AR20HashSet> hashsets) {
        this.hashsets = hashsets;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AR20Request ar20Request = (AR20Request) o;
        return Objects.equals(this.hashsets, ar20Request.hashsets);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hashsets);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20Request {\n");
        
        sb.append("    hashsets: ").append(toIndentedString(hashsets)).append("\n");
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
