/*
 * Gson shape behind getBase64JsonSkyAuthString: SV, MID1 to MID3 and ClientHost at top level, with
 * token and OS nested under IData, using mixed-case keys unlike the upper-case request keys.
 */
package com.obdator.engine.adapi.adauth;

import com.google.gson.annotations.SerializedName;

public class SkyAuth{

    @SerializedName("SV")
    private String SV;

    @SerializedName("MID1")
    private String MID1;

    @SerializedName("MID2")
    private String MID2;

    @SerializedName("MID3")
    private String MID3;

    @SerializedName("ClientHost")
    private String ClientHost;

    @SerializedName("IData")
    private IData IData;

    /**
     * Inner class created only by the SkyAuth constructor; Gson writes it as a nested object.
     */
    private class IData {

        @SerializedName("Token")
        private String Token;

        @SerializedName("OS")
        private String OS;

        private IData(String token, String os) {
            Token = token;
            OS = os;
        }
    }

    SkyAuth(String sv, String mid1, String mid2, String mid3, String clientHost, String token, String os) {
        SV = sv;
        MID1 = mid1;
        MID2 = mid2;
        MID3 = mid3;
        ClientHost = clientHost;
        IData = new IData(token, os);
    }

}
