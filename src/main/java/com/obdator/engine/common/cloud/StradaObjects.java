/*
 * Plain data holders that Gson fills from JSON, or writes to JSON, using the SerializedName key on
 * each public field. LicenseResponse is the root of a license reply. It nests OperationResult and
 * LicenseInfo, and LicenseInfo holds an array of LicenseModule. StradaAuth is filled through its
 * constructor and written out as JSON.
 */
package com.obdator.engine.common.cloud;

import com.google.gson.annotations.SerializedName;

/**
 * These Java objects mimic the JSON objects exchanged with the cloud.  
 * Google GSON maps the JSON into the object by matching the SerializedName annotations.
 */
final class StradaObjects {

	/**
	 * A result status pair; status stays 0 and message stays null when the JSON omits those keys.
	 */
	public static class OperationResult{
		@SerializedName("message")
		public String message;
		@SerializedName("status")
		public int status;
	}
	public static class LicenseModule{
		@SerializedName("name")
		public String name;
		@SerializedName("type")
		public String type;
	}
	public static class LicenseInfo{
		@SerializedName("replacekey")
		public String replacekey;
		@SerializedName("expiration")
		public String expiration;
		@SerializedName("daysleft")
		public int daysleft;
		@SerializedName("seats")
		public int seats;
		/**
		 * Null if the JSON has no module key; an empty JSON array gives a zero-length array
		 * instead.
		 */
		@SerializedName("module")
		public LicenseModule[] module;
		@SerializedName("hasTrialled")
		public boolean hasTrialled;
	}
	public static class LicenseData{
		@SerializedName("kc")
		public String kc;
		@SerializedName("code")
		public int code;
		@SerializedName("daysleft")
		public int daysleft;
		@SerializedName("features")
		public String[] features;
	}
	/**
	 * Root of a license reply; its keys are capitalized, unlike those of the nested objects, so
	 * each annotation must match the received casing exactly.
	 */
	public static class LicenseResponse{
		@SerializedName("Result")
		public OperationResult Result;
		@SerializedName("AccountStatus")
		public String AccountStatus;
		@SerializedName("License")
		public LicenseInfo License;
	}
	
	/**
	 * There is no no-argument constructor, so code builds this object through the eight-argument
	 * constructor below.
	 */
	public static class StradaAuth {
	    @SerializedName("guid")
	    public String guid;

	    @SerializedName("deviceId")
	    public String deviceId;
	    
	    @SerializedName("partnerId")
	    public String partnerId;
	    
	    @SerializedName("myversion")
	    public String myversion;
	    
	    @SerializedName("lang")
	    public String lang;
	    
	    @SerializedName("loc")
	    public String loc;
	    
	    @SerializedName("osversion")
	    public String osversion;
	    
	    @SerializedName("kc")
	    public String kc;
	    
	    @SerializedName("callerType")
	    public String callerType;

	
	    /**
	     * Figures out whether to write the callerType element: an empty callerType is stored
	     * as null so it is left out of the json output.
	     */
	    public StradaAuth(
        		String deviceId,
        		String partnerId,
        		String loc,
        		String myversion,
        		String osversion, 
        		String lang,
        		String kc, 
        		String callerType) {
        	super();

        	this.deviceId = deviceId; 
            // guid is not a parameter; it always copies deviceId, so both JSON keys carry the same
            // value.
            this.guid = deviceId; 
            this.partnerId = partnerId; 
            // Parameter order differs from field order: loc comes before myversion, and osversion
            // before lang, so callers must pass arguments in the constructor's order.
            this.loc = loc;
            this.myversion = myversion; 
            this.osversion = osversion;
            this.lang = lang;
            this.kc = kc;
            
            // Conditionally add callerType
            if (callerType != null && callerType.length() > 0) {
            	this.callerType = callerType;
            } else {
            	// A null or empty argument both end as null here, and Gson in its default setup
            	// skips null fields when serializing.
            	this.callerType = null;
            }
    }
	}
	
	
}
