/*
 * Wraps one JSON array under the key reqs, which Gson reads into or writes from the single field.
 * Callers build the array either by handing over a whole list through reqs or setReqs, or by
 * appending one element at a time with addReqsItem.
 */
package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AR20AddReqRequest {
        
    @SerializedName("reqs")
    private List<AR20Req> reqs = new ArrayList<>();

    public AR20AddReqRequest reqs(List<AR20Req> reqs) {
        // Stores the caller's list itself rather than a copy, so a later addReqsItem appends into
        // that same list.
        this.reqs = reqs;
        return this;
    }

    public AR20AddReqRequest addReqsItem(AR20Req reqsItem) {
        this.reqs.add(reqsItem);
        return this;
    }

    
    @ApiModelProperty(required = true, value = "Array of Req objects to add")
    public List<AR20Req> getReqs() {
        return reqs;
    }
    public void setReqs(List<AR20Req> reqs) {
        this.reqs = reqs;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AR20AddReqRequest ar20AddReqRequest = (AR20AddReqRequest) o;
        return Objects.equals(this.reqs, ar20AddReqRequest.reqs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reqs);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20AddReqRequest {\n");
        
        sb.append("    reqs: ").append(toIndentedString(reqs)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Pushes each line after the first four spaces right, so a multi-line element dump nests under
     * the reqs key.
     */
    private String toIndentedString(java.lang.Object o) {
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
