/*
 * Request envelope that Gson turns into the auth JSON, with identity strings as top-level
 * upper-case keys and the request data nested under IDATA.
 */
package com.obdator.engine.adapi.adauth;

import com.google.gson.annotations.SerializedName;

class AuthRequest{
    @SerializedName("IDATA")
    private SkyRequestDATA IDATA;
    @SerializedName("CLIENTHOST")
    private String CLIENTHOST;
    @SerializedName("MID1")
    private String MID1;
    @SerializedName("MID2")
    private String MID2;
    @SerializedName("MID3")
    private String MID3;
    @SerializedName("SV")
    private String SV;
    @SerializedName("TRANS")
    private String TRANS;

    /**
     * Keeps the SkyRequestDATA reference, so its values at serialization time are what get sent.
     */
    AuthRequest(SkyRequestDATA IDATA, String CLIENTHOST, String MID1, String MID2, String MID3, String SV, String TRANS) {
        this.IDATA = IDATA;
        this.CLIENTHOST = CLIENTHOST;
        this.MID1 = MID1;
        this.MID2 = MID2;
        this.MID3 = MID3;
        this.SV = SV;
        this.TRANS = TRANS;
    }

}
