/*
 * Holds the device, locale, time-zone, app and location details of a request body, each field
 * mapped to a JSON key by @SerializedName, so Gson reads and writes the fields directly rather
 * than through the accessors. Every field starts null and is filled either through the chainable
 * methods, which return this, or through the void bean setters. Both kinds write the same field,
 * so the two styles can be mixed in any order. The object shares no state beyond its own fields
 * and needs no particular call order. equals, hashCode and toString all walk the same fourteen
 * fields, so a field added to the class must be added to all three.
 */
package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Device details sent with POST /IPM so the service can pick the in-product message that fits
 * the device, its language and its place.
 */
public class AR20IPMRequest {
    
    @SerializedName("brand")
    private String brand = null;

    /**
     * Boxed rather than int so that an unset level stays null and can be told apart from 0; the
     * same holds for the two time-zone Integer fields.
     */
    @SerializedName("sdk")
    private Integer sdk = null;

    @SerializedName("manufacturer")
    private String manufacturer = null;

    @SerializedName("model")
    private String model = null;

    @SerializedName("device")
    private String device = null;

    @SerializedName("language")
    private String language = null;

    /**
     * Milliseconds, as TimeZone gives them; 0 for a zone without daylight saving.
     */
    @SerializedName("timezoneDstsavings")
    private Integer timezoneDstsavings = null;

    /**
     * Uses the same millisecond unit as timezoneDstsavings: a zone two hours from UTC gives 2 *
     * 3600 * 1000 = 7200000, and any offset of a day or less stays far inside the Integer range.
     */
    @SerializedName("timezoneOffset")
    private Integer timezoneOffset = null;

    @SerializedName("country")
    private String country = null;

    /**
     * Kept as a String, unlike the Integer sdk level, so a dotted version such as 1.2.3 travels
     * exactly as written.
     */
    @SerializedName("wrVersion")
    private String wrVersion = null;

    @SerializedName("wrPackage")
    private String wrPackage = null;

    /**
     * An empty string and null are different values here: equals and hashCode treat them as
     * distinct, and toString prints null as the word null but prints nothing after the label for
     * an empty string.
     */
    @SerializedName("languageScript")
    private String languageScript = null;

    /**
     * Latitude and longitude travel as the strings the caller passed, with no parsing.
     */
    @SerializedName("latitude")
    private String latitude = null;

    @SerializedName("longitude")
    private String longitude = null;

    /**
     * Each chainable method assigns its field and returns this, so a request can be built in one
     * expression such as new AR20IPMRequest().brand(b).sdk(s); a later call on the same field
     * overwrites the earlier value.
     */
    public AR20IPMRequest brand(String brand) {
        this.brand = brand;
        return this;
    }

    
    @ApiModelProperty(value = "Build.BRAND")
    public String getBrand() {
        return brand;
    }
    /**
     * The void setters write the same fields as the chainable methods and serve bean-style access;
     * neither kind checks, trims or copies its argument.
     */
    public void setBrand(String brand) {
        this.brand = brand;
    }

    public AR20IPMRequest sdk(Integer sdk) {
        this.sdk = sdk;
        return this;
    }

    
    @ApiModelProperty(value = "Android SDK level (Build.VERSION.SDK_INT).")
    public Integer getSdk() {
        return sdk;
    }
    public void setSdk(Integer sdk) {
        this.sdk = sdk;
    }

    public AR20IPMRequest manufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        return this;
    }

    
    @ApiModelProperty(value = "Build.MANUFACTURER")
    public String getManufacturer() {
        return manufacturer;
    }
    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public AR20IPMRequest model(String model) {
        this.model = model;
        return this;
    }

    
    @ApiModelProperty(value = "Build.MODEL")
    public String getModel() {
        return model;
    }
    public void setModel(String model) {
        this.model = model;
    }

    public AR20IPMRequest device(String device) {
        this.device = device;
        return this;
    }

    
    @ApiModelProperty(value = "Build.DEVICE")
    public String getDevice() {
        return device;
    }
    public void setDevice(String device) {
        this.device = device;
    }

    public AR20IPMRequest language(String language) {
        this.language = language;
        return this;
    }

    
    @ApiModelProperty(value = "Language of the default locale.")
    public String getLanguage() {
        return language;
    }
    public void setLanguage(String language) {
        this.language = language;
    }

    public AR20IPMRequest timezoneDstsavings(Integer timezoneDstsavings) {
        this.timezoneDstsavings = timezoneDstsavings;
        return this;
    }

    
    @ApiModelProperty(value = "Daylight saving offset of the default time zone in milliseconds.")
    public Integer getTimezoneDstsavings() {
        return timezoneDstsavings;
    }
    public void setTimezoneDstsavings(Integer timezoneDstsavings) {
        this.timezoneDstsavings = timezoneDstsavings;
    }

    public AR20IPMRequest timezoneOffset(Integer timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
        return this;
    }

    
    @ApiModelProperty(value = "Raw offset of the default time zone from UTC in milliseconds.")
    public Integer getTimezoneOffset() {
        return timezoneOffset;
    }
    public void setTimezoneOffset(Integer timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public AR20IPMRequest country(String country) {
        this.country = country;
        return this;
    }

    
    @ApiModelProperty(value = "Country of the default locale.")
    public String getCountry() {
        return country;
    }
    public void setCountry(String country) {
        this.country = country;
    }

    public AR20IPMRequest wrVersion(String wrVersion) {
        this.wrVersion = wrVersion;
        return this;
    }

    
    @ApiModelProperty(value = "SDK version.")
    public String getWrVersion() {
        return wrVersion;
    }
    public void setWrVersion(String wrVersion) {
        this.wrVersion = wrVersion;
    }

    public AR20IPMRequest wrPackage(String wrPackage) {
        this.wrPackage = wrPackage;
        return this;
    }

    
    @ApiModelProperty(value = "Package name of the app embedding the SDK.")
    public String getWrPackage() {
        return wrPackage;
    }
    public void setWrPackage(String wrPackage) {
        this.wrPackage = wrPackage;
    }

    public AR20IPMRequest languageScript(String languageScript) {
        this.languageScript = languageScript;
        return this;
    }

    
    @ApiModelProperty(value = "Script of the default locale, empty when unknown.")
    public String getLanguageScript() {
        return languageScript;
    }
    public void setLanguageScript(String languageScript) {
        this.languageScript = languageScript;
    }

    /**
     * No parsing or range check happens here, so any string, including a malformed or out-of-range
     * coordinate, is stored and sent as given.
     */
    public AR20IPMRequest latitude(String latitude) {
        this.latitude = latitude;
        return this;
    }

    
    @ApiModelProperty(value = "GPS latitude, may be null.")
    public String getLatitude() {
        return latitude;
    }
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public AR20IPMRequest longitude(String longitude) {
        this.longitude = longitude;
        return this;
    }

    
    @ApiModelProperty(value = "GPS longitude, may be null.")
    public String getLongitude() {
        return longitude;
    }
    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }


    /**
     * Gives value equality over all fourteen fields, so requests can be compared or kept in
     * hash-based collections.
     */
    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() instead of using instanceof means a subclass instance never equals
        // a plain AR20IPMRequest, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AR20IPMRequest ar20IPMRequest = (AR20IPMRequest) o;
        // Objects.equals treats two nulls as equal, so two requests with the same unset fields
        // match; the && chain stops at the first field that differs.
        return Objects.equals(this.brand, ar20IPMRequest.brand) &&
            Objects.equals(this.sdk, ar20IPMRequest.sdk) &&
            Objects.equals(this.manufacturer, ar20IPMRequest.manufacturer) &&
            Objects.equals(this.model, ar20IPMRequest.model) &&
            Objects.equals(this.device, ar20IPMRequest.device) &&
            Objects.equals(this.language, ar20IPMRequest.language) &&
            Objects.equals(this.timezoneDstsavings, ar20IPMRequest.timezoneDstsavings) &&
            Objects.equals(this.timezoneOffset, ar20IPMRequest.timezoneOffset) &&
            Objects.equals(this.country, ar20IPMRequest.country) &&
            Objects.equals(this.wrVersion, ar20IPMRequest.wrVersion) &&
            Objects.equals(this.wrPackage, ar20IPMRequest.wrPackage) &&
            Objects.equals(this.languageScript, ar20IPMRequest.languageScript) &&
            Objects.equals(this.latitude, ar20IPMRequest.latitude) &&
            Objects.equals(this.longitude, ar20IPMRequest.longitude);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal requests give equal hashes;
        // because every field is mutable, changing one after the object is put in a HashSet or
        // used as a HashMap key leaves it under its old hash and lookups miss it.
        return Objects.hash(brand, sdk, manufacturer, model, device, language, timezoneDstsavings, timezoneOffset, country, wrVersion, wrPackage, languageScript, latitude, longitude);
    }

    @Override
    public String toString() {
        // Builds a multi-line debug view with one labelled field per line in declaration order,
        // ending with a closing brace and no trailing newline.
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20IPMRequest {\n");
        
        sb.append("    brand: ").append(toIndentedString(brand)).append("\n");
        sb.append("    sdk: ").append(toIndentedString(sdk)).append("\n");
        sb.append("    manufacturer: ").append(toIndentedString(manufacturer)).append("\n");
        sb.append("    model: ").append(toIndentedString(model)).append("\n");
        sb.append("    device: ").append(toIndentedString(device)).append("\n");
        sb.append("    language: ").append(toIndentedString(language)).append("\n");
        sb.append("    timezoneDstsavings: ").append(toIndentedString(timezoneDstsavings)).append("\n");
        sb.append("    timezoneOffset: ").append(toIndentedString(timezoneOffset)).append("\n");
        sb.append("    country: ").append(toIndentedString(country)).append("\n");
        sb.append("    wrVersion: ").append(toIndentedString(wrVersion)).append("\n");
        sb.append("    wrPackage: ").append(toIndentedString(wrPackage)).append("\n");
        sb.append("    languageScript: ").append(toIndentedString(languageScript)).append("\n");
        sb.append("    latitude: ").append(toIndentedString(latitude)).append("\n");
        sb.append("    longitude: ").append(toIndentedString(longitude)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        // A null field prints as the word null, so an unset value and the string "null" look the
        // same in the output.
        if (o == null) {
            return "null";
        }
        // Each newline inside a value gains four spaces after it, so a value "a\nb" prints a on
        // the label's line and b on the next line indented to match.
        return o.toString().replace("\n", "\n    ");
    }
}
