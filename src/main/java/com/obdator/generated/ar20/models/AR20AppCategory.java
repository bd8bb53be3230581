/*
 * Carries one app category as three JSON keys, id, category and scan_priority, and Gson maps the
 * last onto the camel-case field scanPriority through @SerializedName. Every field starts null,
 * and each has a getter, a setter and a chaining method that sets it and returns this. equals,
 * hashCode and toString all cover the same three fields in the same order.
 */
package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "App category")
public class AR20AppCategory {

  @SerializedName("id")
  private Integer id = null;

  @SerializedName("category")
  private String category = null;

  /**
   * The JSON key scan_priority and the Java name scanPriority are linked only by this annotation.
   * Renaming the field leaves the wire format intact, but editing the annotation string changes
   * the JSON key.
   */
  @SerializedName("scan_priority")
  private Integer scanPriority = null;

  /**
   * Chaining form of setId, so new AR20AppCategory().id(3).scanPriority(1) builds an instance in
   * one expression.
   */
  public AR20AppCategory id(Integer id) {
    this.id = id;
    return this;
  }

   /**
   * App category ID
   * @return id
  **/
  @ApiModelProperty(required = true, value = "App category ID")
  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public AR20AppCategory category(String category) {
    this.category = category;
    return this;
  }

   /**
   * App category name
   * @return category
  **/
  @ApiModelProperty(required = true, value = "App category name")
  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public AR20AppCategory scanPriority(Integer scanPriority) {
    this.scanPriority = scanPriority;
    return this;
  }

   /**
   * App category scan priority
   * @return scanPriority
  **/
  @ApiModelProperty(required = true, value = "App category scan priority")
  public Integer getScanPriority() {
    return scanPriority;
  }

  public void setScanPriority(Integer scanPriority) {
    this.scanPriority = scanPriority;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals an
    // AR20AppCategory, even with the same three fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AR20AppCategory ar20AppCategory = (AR20AppCategory) o;
    // Objects.equals treats two nulls as a match, so two fresh instances with all three fields
    // null compare equal.
    return Objects.equals(this.id, ar20AppCategory.id) &&
        Objects.equals(this.category, ar20AppCategory.category) &&
        Objects.equals(this.scanPriority, ar20AppCategory.scanPriority);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal objects get equal hashes. For example,
    // all three fields null gives 29791.
    return Objects.hash(id, category, scanPriority);
  }


  @Override
  public String toString()  {
    StringBuilder sb = new StringBuilder();
    sb.append("class AR20AppCategory {\n");
    
    sb.append("    id: ").append(toIndentedString(id)).append("\n");
    sb.append("    category: ").append(toIndentedString(category)).append("\n");
    sb.append("    scanPriority: ").append(toIndentedString(scanPriority)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
