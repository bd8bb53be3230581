/*
 * A JSON model for the body that reports how one request ended. It carries the request's reqId, an
 * optional error text and a fulfilled flag, serialized by Gson under those keys. Fluent setters
 * return this for chaining. equals and hashCode compare all three fields null-safely, and toString
 * prints one field per line.
 */
package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Body of PUT /Reqs: tells the service how one request ended.
 */
public class AR20ReqUpdateRequest {
    
    @SerializedName("reqId")
    private String reqId = null;

    @SerializedName("error")
    private String error = null;

    /**
     * This is a Boolean, not a boolean, so it stays null until set. Unboxing the result of
     * isFulfilled into a boolean then throws NullPointerException, so callers must test for null
     * first.
     */
    @SerializedName("fulfilled")
    private Boolean fulfilled = null;

    public AR20ReqUpdateRequest reqId(String reqId) {
        this.reqId = reqId;
        return this;
    }

    
    @ApiModelProperty(value = "Request ID being updated.")
    public String getReqId() {
        return reqId;
    }
    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    /**
     * Returns this so that reqId, error and fulfilled can be set in one chain when reporting an
     * outcome.
     */
    public AR20ReqUpdateRequest error(String error) {
        this.error = error;
        return this;
    }

    
    @ApiModelProperty(value = "Error text, null when there was none.")
    public String getError() {
        return error;
    }
    public void setError(String error) {
        this.error = error;
    }

    public AR20ReqUpdateRequest fulfilled(Boolean fulfilled) {
        this.fulfilled = fulfilled;
        return this;
    }

    
    @ApiModelProperty(value = "Whether the request was fulfilled.")
    public Boolean isFulfilled() {
        return fulfilled;
    }
    public void setFulfilled(Boolean fulfilled) {
        this.fulfilled = fulfilled;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AR20ReqUpdateRequest ar20ReqUpdateRequest = (AR20ReqUpdateRequest) o;
        // All three fields must match, with null equal only to null, so a report with an error
        // text never equals the same report without one.
        return Objects.equals(this.reqId, ar20ReqUpdateRequest.reqId) &&
            Objects.equals(this.error, ar20ReqUpdateRequest.error) &&
            Objects.equals(this.fulfilled, ar20ReqUpdateRequest.fulfilled);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reqId, error, fulfilled);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20ReqUpdateRequest {\n");
        
        sb.append("    reqId: ").append(toIndentedString(reqId)).append("\n");
        sb.append("    error: ").append(toIndentedString(error)).append("\n");
        sb.append("    fulfilled: ").append(toIndentedString(fulfilled)).append("\n");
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
