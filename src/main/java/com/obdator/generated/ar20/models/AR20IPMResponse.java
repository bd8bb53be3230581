/*
 * Holds the message fields of a reply as Gson-mapped fields: a version number, a title, a text, a
 * cancel flag and a list of option strings. Values are set through chainable methods that return
 * this or through void setters, and the options list can also be grown one item at a time. equals,
 * hashCode and toString cover the same five fields, so a new field must be added to all three.
 */
package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * In-product message returned by POST /IPM. A 204 reply has no body, so callers check the
 * status code before reading any field.
 */
public class AR20IPMResponse {
    
    /**
     * The version identifies the message: the client stores the version the user dismissed and
     * compares each new message with it.
     */
    @SerializedName("version")
    private Integer version = null;

    @SerializedName("title")
    private String title = null;

    /**
     * A Boolean that stays null when the reply omits it; unboxing the getter's result straight
     * into a boolean condition throws NullPointerException in that case, so callers test for null
     * first.
     */
    @SerializedName("isCancelable")
    private Boolean isCancelable = null;

    @SerializedName("message")
    private String message = null;

    @SerializedName("options")
    private List<String> options = null;

    /**
     * The version is boxed, so two versions should be compared with equals rather than ==, which
     * compares Integer references and can fail outside the small cached range.
     */
    public AR20IPMResponse version(Integer version) {
        this.version = version;
        return this;
    }

    
    @ApiModelProperty(value = "Message version; a dismissed version is not shown again.")
    public Integer getVersion() {
        return version;
    }
    public void setVersion(Integer version) {
        this.version = version;
    }

    public AR20IPMResponse title(String title) {
        this.title = title;
        return this;
    }

    
    @ApiModelProperty(value = "Message title.")
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The getter is isIsCancelable because the property itself is named isCancelable.
     */
    public AR20IPMResponse isCancelable(Boolean isCancelable) {
        this.isCancelable = isCancelable;
        return this;
    }

    
    @ApiModelProperty(value = "Whether the user may dismiss the message.")
    public Boolean isIsCancelable() {
        return isCancelable;
    }
    public void setIsCancelable(Boolean isCancelable) {
        this.isCancelable = isCancelable;
    }

    public AR20IPMResponse message(String message) {
        this.message = message;
        return this;
    }

    
    @ApiModelProperty(value = "Message text.")
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show
     * through this object; if that list cannot be modified, a later addOptionsItem throws
     * UnsupportedOperationException.
     */
    public AR20IPMResponse options(List<String> options) {
        this.options = options;
        return this;
    }

    public AR20IPMResponse addOptionsItem(String optionsItem) {
        // Creates an ArrayList on first use, so items can be appended to a response whose options
        // were never set; duplicates are kept and order follows the calls.
        if (this.options == null) {
            this.options = new ArrayList<String>();
        }
        this.options.add(optionsItem);
        return this;
    }

    
    @ApiModelProperty(value = "Choices offered with the message.")
    public List<String> getOptions() {
        // Returns the stored list itself, or null if none was ever set or created, so callers must
        // handle null before iterating.
        return options;
    }
    public void setOptions(List<String> options) {
        this.options = options;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AR20IPMResponse ar20IPMResponse = (AR20IPMResponse) o;
        // The options comparison uses List.equals, which matches element by element in order, so a
        // null list and an empty list are not equal, and neither are the same options in another
        // order.
        return Objects.equals(this.version, ar20IPMResponse.version) &&
            Objects.equals(this.title, ar20IPMResponse.title) &&
            Objects.equals(this.isCancelable, ar20IPMResponse.isCancelable) &&
            Objects.equals(this.message, ar20IPMResponse.message) &&
            Objects.equals(this.options, ar20IPMResponse.options);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, title, isCancelable, message, options);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20IPMResponse {\n");
        
        sb.append("    version: ").append(toIndentedString(version)).append("\n");
        sb.append("    title: ").append(toIndentedString(title)).append("\n");
        sb.append("    isCancelable: ").append(toIndentedString(isCancelable)).append("\n");
        sb.append("    message: ").append(toIndentedString(message)).append("\n");
        sb.append("    options: ").append(toIndentedString(options)).append("\n");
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
