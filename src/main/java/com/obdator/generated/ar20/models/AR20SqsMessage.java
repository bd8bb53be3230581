/*
 * Holds one message's request metadata, a determinations result and a list of hash sets, mapped to
 * JSON by Gson through the SerializedName key on each field. Every field starts null and can be
 * filled either by a chained method that returns this, so new
 * AR20SqsMessage().requestID(id).timestamp(t) builds a message in one expression, or by a void
 * setter for bean-style callers. The hash-set list can also be grown one item at a time, and it is
 * created on the first add. equals, hashCode and toString all cover the same eleven fields, so
 * messages with equal field values compare equal and hash alike.
 */
package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AR20SqsMessage {
  /**
   * Each SerializedName string is the JSON key, and here it matches the Java field name exactly;
   * renaming a field alone leaves the wire format unchanged, while editing the annotation string
   * changes it. Fields are boxed types so an absent value stays null, and Gson by default leaves
   * null fields out when serializing.
   */
  @SerializedName("timestamp")
  private Integer timestamp = null;

  @SerializedName("requestID")
  private String requestID = null;

  @SerializedName("scanType")
  private String scanType = null;

  @SerializedName("deviceID")
  private String deviceID = null;

  @SerializedName("keycode")
  private String keycode = null;

  @SerializedName("language")
  private String language = null;

  @SerializedName("locale")
  private String locale = null;

  @SerializedName("clientVersion")
  private String clientVersion = null;

  @SerializedName("androidSDK")
  private Integer androidSDK = null;

  @SerializedName("determinations")
  private AR20Response determinations = null;

  /**
   * Stays null until hashSets, setHashSets or the first addHashSetsItem call, so readers of
   * getHashSets must handle null as well as an empty list.
   */
  @SerializedName("hashSets")
  private List<AR20HashSet> hashSets = null;

  /**
   * Chained form: stores the value and returns this so calls can be strung together; setTimestamp
   * below does the same assignment without returning anything.
   */
  public AR20SqsMessage timestamp(Integer timestamp) {
    this.timestamp = timestamp;
    return this;
  }

   /**
   * Request timestamp as UTC Unix time.
   * @return timestamp
  **/
  @ApiModelProperty(value = "Request timestamp as UTC Unix time.")
  public Integer getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Integer timestamp) {
    this.timestamp = timestamp;
  }

  public AR20SqsMessage requestID(String requestID) {
    this.requestID = requestID;
    return this;
  }

   /**
   * Unique identifier of the request
   * @return requestID
  **/
  @ApiModelProperty(value = "Unique identifier of the request")
  public String getRequestID() {
    return requestID;
  }

  public void setRequestID(String requestID) {
    this.requestID = requestID;
  }

  public AR20SqsMessage scanType(String scanType) {
    this.scanType = scanType;
    return this;
  }

   /**
   * Type of scan (ASYNC_SCAN, SYNC_ES, SYNC_ISS, etc. - for Strada; there is only default scan for AR20)
   * @return scanType
  **/
  @ApiModelProperty(value = "Type of scan (ASYNC_SCAN, SYNC_ES, SYNC_ISS, etc. - for Strada; there is only default scan for AR20)")
  public String getScanType() {
    return scanType;
  }

  public void setScanType(String scanType) {
    this.scanType = scanType;
  }

  public AR20SqsMessage deviceID(String deviceID) {
    this.deviceID = deviceID;
    return this;
  }

   /**
   * identify of the device making request (MIDs)
   * @return deviceID
  **/
  @ApiModelProperty(value = "identify of the device making request (MIDs)")
  public String getDeviceID() {
    return deviceID;
  }

  public void setDeviceID(String deviceID) {
    this.deviceID = deviceID;
  }

  public AR20SqsMessage keycode(String keycode) {
    this.keycode = keycode;
    return this;
  }

   /**
   * keycode of user making request
   * @return keycode
  **/
  @ApiModelProperty(value = "keycode of user making request")
  public String getKeycode() {
    return keycode;
  }

  public void setKeycode(String keycode) {
    this.keycode = keycode;
  }

  public AR20SqsMessage language(String language) {
    this.language = language;
    return this;
  }

   /**
   * language used by user making request
   * @return language
  **/
  @ApiModelProperty(value = "language used by user making request")
  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public AR20SqsMessage locale(String locale) {
    this.locale = locale;
    return this;
  }

   /**
   * locale used by user making the request
   * @return locale
  **/
  @ApiModelProperty(value = "locale used by user making the request")
  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

  public AR20SqsMessage clientVersion(String clientVersion) {
    this.clientVersion = clientVersion;
    return this;
  }

   /**
   * client version that made request
   * @return clientVersion
  **/
  @ApiModelProperty(value = "client version that made request")
  public String getClientVersion() {
    return clientVersion;
  }

  public void setClientVersion(String clientVersion) {
    this.clientVersion = clientVersion;
  }

  public AR20SqsMessage androidSDK(Integer androidSDK) {
    this.androidSDK = androidSDK;
    return this;
  }

   /**
   * Android SDK version used by device that made request
   * @return androidSDK
  **/
  @ApiModelProperty(value = "Android SDK version used by device that made request")
  public Integer getAndroidSDK() {
    return androidSDK;
  }

  public void setAndroidSDK(Integer androidSDK) {
    this.androidSDK = androidSDK;
  }

  public AR20SqsMessage determinations(AR20Response determinations) {
    this.determinations = determinations;
    return this;
  }

   /**
   * Get determinations
   * @return determinations
  **/
  @ApiModelProperty(value = "")
  public AR20Response getDeterminations() {
    return determinations;
  }

  public void setDeterminations(AR20Response determinations) {
    this.determinations = determinations;
  }

  /**
   * Stores the list reference as passed, replacing any list built up by addHashSetsItem; passing
   * null returns the field to its unset state.
   */
  public AR20SqsMessage hashSets(List<AR20HashSet> hashSets) {
    this.hashSets = hashSets;
    return this;
  }

  /**
   * Creates an ArrayList on first use so a message built only through adds never meets a null
   * list; after hashSets or setHashSets, items are added to the caller's own list object, because
   * that reference is stored as given.
   */
  public AR20SqsMessage addHashSetsItem(AR20HashSet hashSetsItem) {
    if (this.hashSets == null) {
      this.hashSets = new ArrayList<AR20HashSet>();
    }
    this.hashSets.add(hashSetsItem);
    return this;
  }

   /**
   * 1-100 response items
   * @return hashSets
  **/
  @ApiModelProperty(value = "1-100 response items")
  public List<AR20HashSet> getHashSets() {
    // Returns the stored reference itself, so changes made through the returned list alter this
    // message.
    return hashSets;
  }

  public void setHashSets(List<AR20HashSet> hashSets) {
    this.hashSets = hashSets;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means an instance of a subclass never equals
    // a plain AR20SqsMessage, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AR20SqsMessage ar20SqsMessage = (AR20SqsMessage) o;
    // Objects.equals treats two nulls as equal, so two freshly built messages compare equal;
    // hashSets goes through List.equals, which compares element by element in order.
    return Objects.equals(this.timestamp, ar20SqsMessage.timestamp) &&
        Objects.equals(this.requestID, ar20SqsMessage.requestID) &&
        Objects.equals(this.scanType, ar20SqsMessage.scanType) &&
        Objects.equals(this.deviceID, ar20SqsMessage.deviceID) &&
        Objects.equals(this.keycode, ar20SqsMessage.keycode) &&
        Objects.equals(this.language, ar20SqsMessage.language) &&
        Objects.equals(this.locale, ar20SqsMessage.locale) &&
        Objects.equals(this.clientVersion, ar20SqsMessage.clientVersion) &&
        Objects.equals(this.androidSDK, ar20SqsMessage.androidSDK) &&
        Objects.equals(this.determinations, ar20SqsMessage.determinations) &&
        Objects.equals(this.hashSets, ar20SqsMessage.hashSets);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal messages always give equal hash codes; a
    // null field contributes 0 through Objects.hash.
    return Objects.hash(timestamp, requestID, scanType, deviceID, keycode, language, locale, clientVersion, androidSDK, determinations, hashSets);
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class AR20SqsMessage {\n");
    
    sb.append("    timestamp: ").append(toIndentedString(timestamp)).append("\n");
    sb.append("    requestID: ").append(toIndentedString(requestID)).append("\n");
    sb.append("    scanType: ").append(toIndentedString(scanType)).append("\n");
    sb.append("    deviceID: ").append(toIndentedString(deviceID)).append("\n");
    sb.append("    keycode: ").append(toIndentedString(keycode)).append("\n");
    sb.append("    language: ").append(toIndentedString(language)).append("\n");
    sb.append("    locale: ").append(toIndentedString(locale)).append("\n");
    sb.append("    clientVersion: ").append(toIndentedString(clientVersion)).append("\n");
    sb.append("    androidSDK: ").append(toIndentedString(androidSDK)).append("\n");
    sb.append("    determinations: ").append(toIndentedString(determinations)).append("\n");
    sb.append("    hashSets: ").append(toIndentedString(hashSets)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    // Null prints as the text null instead of throwing. Otherwise every newline gets four spaces
    // after it, so a nested value printing "class X {\n    a: 1\n}" becomes "class X {\n        a:
    // 1\n    }" and lines up under its field label.
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }

}
