/*
 * A JSON upload body that answers one AR20Req. It carries back that request's reqId, sha1, req and
 * part, and adds the data as a Base64 string in filedata. Fields are set through fluent methods
 * returning this, or through plain setters, and Gson serializes them under their SerializedName
 * keys. equals, hashCode and toString all include filedata along with the other four fields.
 */
package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Upload body answering one AR20Req: the request's identifying fields plus the data as Base64.
 */
public class AR20ReqData {
    
    @SerializedName("reqId")
    private String reqId = null;

    @SerializedName("sha1")
    private String sha1 = null;

    @SerializedName("req")
    private String req = null;

    /**
     * Unlike AR20Req, this body has no start or end; only the part number identifies the slice
     * being sent.
     */
    @SerializedName("part")
    private Integer part = null;

    /**
     * A whole file chunk as Base64 can be large; it is held only until the upload is done.
     */
    @SerializedName("filedata")
    private String filedata = null;

    /**
     * Set this from the AR20Req being answered. The reply is tied to its request only by this
     * value together with sha1, req and part.
     */
    public AR20ReqData reqId(String reqId) {
        this.reqId = reqId;
        return this;
    }

    
    @ApiModelProperty(value = "Request ID from the AR20Req.")
    public String getReqId() {
        return reqId;
    }
    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public AR20ReqData sha1(String sha1) {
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

    public AR20ReqData req(String req) {
        this.req = req;
        return this;
    }

    
    @ApiModelProperty(value = "The req value from the AR20Req.")
    public String getReq() {
        return req;
    }
    public void setReq(String req) {
        this.req = req;
    }

    public AR20ReqData part(Integer part) {
        this.part = part;
        return this;
    }

    
    @ApiModelProperty(value = "Part number; 0 when the request gave none.")
    public Integer getPart() {
        return part;
    }
    public void setPart(Integer part) {
        this.part = part;
    }

    public AR20ReqData filedata(String filedata) {
        this.filedata = filedata;
        return this;
    }

    
    @ApiModelProperty(value = "Requested data, Base64 without line breaks.")
    public String getFiledata() {
        return filedata;
    }
    public void setFiledata(String filedata) {
        this.filedata = filedata;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AR20ReqData ar20ReqData = (AR20ReqData) o;
        // Every field is compared, including filedata, so checking two large uploads walks both
        // Base64 strings in full.
        return Objects.equals(this.reqId, ar20ReqData.reqId) &&
            Objects.equals(this.sha1, ar20ReqData.sha1) &&
            Objects.equals(this.req, ar20ReqData.req) &&
            Objects.equals(this.part, ar20ReqData.part) &&
            Objects.equals(this.filedata, ar20ReqData.filedata);
    }

    @Override
    public int hashCode() {
        // Hashing also reads the whole filedata string, so its cost grows with the payload size.
        return Objects.hash(reqId, sha1, req, part, filedata);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20ReqData {\n");
        
        sb.append("    reqId: ").append(toIndentedString(reqId)).append("\n");
        sb.append("    sha1: ").append(toIndentedString(sha1)).append("\n");
        sb.append("    req: ").append(toIndentedString(req)).append("\n");
        sb.append("    part: ").append(toIndentedString(part)).append("\n");
        // filedata is printed in full, so the toString of a large chunk is as long as its Base64
        // text.
        sb.append("    filedata: ").append(toIndentedString(filedata)).append("\n");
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
