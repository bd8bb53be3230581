/*
 * A JSON model for one request from the service, read by Gson. It names a file by its SHA1 and an
 * entry in it, with an optional byte range and part number. reqId is the key that links it to the
 * AR20ReqData upload and the AR20ReqUpdateRequest status report, both of which carry the same
 * field. Each field has a fluent setter returning this, a getter and a setter. equals and hashCode
 * cover all six fields.
 */
package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * One request from the service for data about a file: which entry (req), of which file (sha1),
 * and optionally which byte range and part.
 */
public class AR20Req {
    
    /**
     * Copy this value unchanged into the answering AR20ReqData and AR20ReqUpdateRequest, or the
     * reply cannot be matched to its request.
     */
    @SerializedName("reqId")
    private String reqId = null;

    @SerializedName("sha1")
    private String sha1 = null;

    @SerializedName("req")
    private String req = null;

    /**
     * start and end stay null when the whole entry is wanted.
     */
    @SerializedName("start")
    private Integer start = null;

    /**
     * start, end and part are Integer rather than int, so a field absent from the JSON keeps its
     * null initializer. This separates "not given" from an explicit 0, which an int field could
     * not do.
     */
    @SerializedName("end")
    private Integer end = null;

    @SerializedName("part")
    private Integer part = null;

    public AR20Req reqId(String reqId) {
        this.reqId = reqId;
        return this;
    }

    
    @ApiModelProperty(value = "Request ID, echoed back with the uploaded data and in PUT /Reqs.")
    public String getReqId() {
        return reqId;
    }
    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public AR20Req sha1(String sha1) {
        this.sha1 = sha1;
        return this;
    }

    
    @ApiModelProperty(value = "SHA1 HEX of the file the request is about.")
    public String getSha1() {
        return sha1;
    }
    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public AR20Req req(String req) {
        this.req = req;
        return this;
    }

    
    @ApiModelProperty(value = "What is asked for: a zip entry name, or APKMETADATA.")
    public String getReq() {
        return req;
    }
    public void setReq(String req) {
        this.req = req;
    }

    public AR20Req start(Integer start) {
        this.start = start;
        return this;
    }

    
    @ApiModelProperty(value = "First byte of the wanted range; null means from the start.")
    public Integer getStart() {
        return start;
    }
    public void setStart(Integer start) {
        this.start = start;
    }

    public AR20Req end(Integer end) {
        this.end = end;
        return this;
    }

    
    @ApiModelProperty(value = "End of the wanted range; null means to the end.")
    public Integer getEnd() {
        return end;
    }
    public void setEnd(Integer end) {
        this.end = end;
    }

    public AR20Req part(Integer part) {
        this.part = part;
        return this;
    }

    
    @ApiModelProperty(value = "Part number of a multi-part request; null means 0.")
    public Integer getPart() {
        return part;
    }
    public void setPart(Integer part) {
        this.part = part;
    }


    /**
     * All six fields must match, so two requests that differ only in part or range, e.g. part 0
     * and part 1 of one file, count as distinct.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AR20Req ar20Req = (AR20Req) o;
        return Objects.equals(this.reqId, ar20Req.reqId) &&
            Objects.equals(this.sha1, ar20Req.sha1) &&
            Objects.equals(this.req, ar20Req.req) &&
            Objects.equals(this.start, ar20Req.start) &&
            Objects.equals(this.end, ar20Req.end) &&
            Objects.equals(this.part, ar20Req.part);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal requests hash alike and can be deduplicated
        // in a HashSet.
        return Objects.hash(reqId, sha1, req, start, end, part);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20Req {\n");
        
        sb.append("    reqId: ").append(toIndentedString(reqId)).append("\n");
        sb.append("    sha1: ").append(toIndentedString(sha1)).append("\n");
        sb.append("    req: ").append(toIndentedString(req)).append("\n");
        // A null range bound prints as null, and a set one prints as its number, through
        // toIndentedString.
        sb.append("    start: ").append(toIndentedString(start)).append("\n");
        sb.append("    end: ").append(toIndentedString(end)).append("\n");
        sb.append("    part: ").append(toIndentedString(part)).append("\n");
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
