/*
 * Holds one sha1 verdict record as Gson maps it to and from JSON, with each private field bound to
 * a JSON key by @SerializedName. The two nested enums carry their own Gson adapters, so on the
 * wire they appear as the string each constant wraps. Each property has a getter, a setter and a
 * chaining method that sets it and returns this, so an instance can be built in one expression.
 * equals, hashCode and toString all walk the same sixteen fields in the same order. The reqs list
 * is the only collection and is created lazily by addReqsItem.
 */
package com.obdator.generated.ar20.models;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AR20Determination {
    
    /**
     * Unlike every other field here, sha1 starts as a fixed non-null literal. A new instance
     * therefore already has a sha1 value: Gson writes it out and equals compares it, while the
     * null fields are omitted by Gson's default settings.
     */
    @SerializedName("sha1")
    private String sha1 = "sha1 hex";
    
    @JsonAdapter(KindEnum.Adapter.class)
    public enum KindEnum {
        APK("apk"),
        
        DEX("dex"),
        
        RES("res"),
        
        LIB("lib"),
        
        IMG("img");
        
        private String value;

        KindEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Returns the wire string rather than the constant name, so string concatenation and
            // toIndentedString show "apk" and not "APK".
            return String.valueOf(value);
        }
        /**
         * Scans the five constants in declaration order and compares wire strings exactly, with
         * case mattering. "dex" gives DEX, while "DEX" or any unknown text falls through to null
         * instead of throwing.
         */
        public static KindEnum fromValue(String text) {
            for (KindEnum b : KindEnum.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return null;
        }
        public static class Adapter extends TypeAdapter<KindEnum> {
            @Override
            public void write(final JsonWriter jsonWriter, final KindEnum enumeration) throws IOException {
                // Emits the wrapped string, so LIB is written as the JSON string "lib".
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public KindEnum read(final JsonReader jsonReader) throws IOException {
                // Reads the next token as a string and maps it through fromValue. An unrecognised
                // value leaves the field null instead of failing the whole parse.
                String value = String.valueOf(jsonReader.nextString());
                return KindEnum.fromValue(value);
            }
        }
    }
    @SerializedName("kind")
    private KindEnum kind = null;

    @SerializedName("spyid")
    private Integer spyid = null;

    @SerializedName("spycategory")
    private String spycategory = null;
    
    /**
     * Uses the same scheme as KindEnum, but each wire string is the single upper-case letter that
     * matches the constant name. "B" reads as B, and "b" reads as null.
     */
    @JsonAdapter(DeterminationEnum.Adapter.class)
    public enum DeterminationEnum {
        G("G"),
        
        B("B"),
        
        P("P"),
        
        U("U");
        
        private String value;

        DeterminationEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
        public static DeterminationEnum fromValue(String text) {
            for (DeterminationEnum b : DeterminationEnum.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return null;
        }
        public static class Adapter extends TypeAdapter<DeterminationEnum> {
            @Override
            public void write(final JsonWriter jsonWriter, final DeterminationEnum enumeration) throws IOException {
                jsonWriter.value(enumeration.getValue());
            }

            @Override
            public DeterminationEnum read(final JsonReader jsonReader) throws IOException {
                String value = String.valueOf(jsonReader.nextString());
                return DeterminationEnum.fromValue(value);
            }
        }
    }
    @SerializedName("determination")
    private DeterminationEnum determination = null;

    @SerializedName("detdate")
    private Integer detdate = null;

    @SerializedName("firstseen")
    private Integer firstseen = null;

    /**
     * ttl holds a duration in seconds, and ttlchecktime holds a timestamp. The class only stores
     * these values and does no expiry arithmetic on them.
     */
    @SerializedName("ttl")
    private Integer ttl = null;

    @SerializedName("ttlchecktime")
    private Integer ttlchecktime = null;

    @SerializedName("mlscore")
    private Integer mlscore = null;

    @SerializedName("vtscore")
    private Integer vtscore = null;

    /**
     * score is the only floating-point field. equals compares it with Double.equals, so two NaN
     * scores count as equal and 0.0 does not equal -0.0.
     */
    @SerializedName("score")
    private Double score = null;

    /**
     * A nested model whose own equals, hashCode and toString are used here. toString indents its
     * multi-line text under the scoring key.
     */
    @SerializedName("scoring")
    private AR20Scoring scoring = null;

    /**
     * Starts null, unlike the list in AR20AddReqRequest. reqs(...) and setReqs store the caller's
     * list itself, so later changes made through either reference show in both.
     */
    @SerializedName("reqs")
    private List<String> reqs = null;

    @SerializedName("hitcount")
    private Integer hitcount = null;

    @SerializedName("lastseen")
    private Integer lastseen = null;

    public AR20Determination sha1(String sha1) {
        this.sha1 = sha1;
        return this;
    }

    
    @ApiModelProperty(value = "SHA1 HEX - lower case")
    public String getSha1() {
        return sha1;
    }
    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public AR20Determination kind(KindEnum kind) {
        this.kind = kind;
        return this;
    }

    
    @ApiModelProperty(value = "Type of the entity SHA1 hash is associated with.")
    public KindEnum getKind() {
        return kind;
    }
    public void setKind(KindEnum kind) {
        this.kind = kind;
    }

    public AR20Determination spyid(Integer spyid) {
        this.spyid = spyid;
        return this;
    }

    
    @ApiModelProperty(value = "Spy ID associated with Spy Category.")
    public Integer getSpyid() {
        return spyid;
    }
    public void setSpyid(Integer spyid) {
        this.spyid = spyid;
    }

    public AR20Determination spycategory(String spycategory) {
        this.spycategory = spycategory;
        return this;
    }

    
    @ApiModelProperty(value = "String representation of Spy Category.")
    public String getSpycategory() {
        return spycategory;
    }
    public void setSpycategory(String spycategory) {
        this.spycategory = spycategory;
    }

    public AR20Determination determination(DeterminationEnum determination) {
        this.determination = determination;
        return this;
    }

    
    @ApiModelProperty(value = "Single character determination   G - good   B - bad   P - pua   U - undetermined ")
    public DeterminationEnum getDetermination() {
        return determination;
    }
    public void setDetermination(DeterminationEnum determination) {
        this.determination = determination;
    }

    public AR20Determination detdate(Integer detdate) {
        this.detdate = detdate;
        return this;
    }

    
    @ApiModelProperty(value = "Determination timestamp as UTC Unix time.")
    public Integer getDetdate() {
        return detdate;
    }
    public void setDetdate(Integer detdate) {
        this.detdate = detdate;
    }

    public AR20Determination firstseen(Integer firstseen) {
        this.firstseen = firstseen;
        return this;
    }

    
    @ApiModelProperty(value = "File first seen timestamp as UTC Unix time.")
    public Integer getFirstseen() {
        return firstseen;
    }
    public void setFirstseen(Integer firstseen) {
        this.firstseen = firstseen;
    }

    public AR20Determination ttl(Integer ttl) {
        this.ttl = ttl;
        return this;
    }

    
    @ApiModelProperty(value = "Client TTL for this data in seconds.")
    public Integer getTtl() {
        return ttl;
    }
    public void setTtl(Integer ttl) {
        this.ttl = ttl;
    }

    public AR20Determination ttlchecktime(Integer ttlchecktime) {
        this.ttlchecktime = ttlchecktime;
        return this;
    }

    
    @ApiModelProperty(value = "Timestamp of last TTL check.")
    public Integer getTtlchecktime() {
        return ttlchecktime;
    }
    public void setTtlchecktime(Integer ttlchecktime) {
        this.ttlchecktime = ttlchecktime;
    }

    public AR20Determination mlscore(Integer mlscore) {
        this.mlscore = mlscore;
        return this;
    }

    
    @ApiModelProperty(value = "TBD")
    public Integer getMlscore() {
        return mlscore;
    }
    public void setMlscore(Integer mlscore) {
        this.mlscore = mlscore;
    }

    public AR20Determination vtscore(Integer vtscore) {
        this.vtscore = vtscore;
        return this;
    }

    
    @ApiModelProperty(value = "TBD")
    public Integer getVtscore() {
        return vtscore;
    }
    public void setVtscore(Integer vtscore) {
        this.vtscore = vtscore;
    }

    public AR20Determination score(Double score) {
        this.score = score;
        return this;
    }

    
    @ApiModelProperty(value = "TBD")
    public Double getScore() {
        return score;
    }
    public void setScore(Double score) {
        this.score = score;
    }

    public AR20Determination scoring(AR20Scoring scoring) {
        this.scoring = scoring;
        return this;
    }

    
    @ApiModelProperty(value = "")
    public AR20Scoring getScoring() {
        return scoring;
    }
    public void setScoring(AR20Scoring scoring) {
        this.scoring = scoring;
    }

    public AR20Determination reqs(List<String> reqs) {
        this.reqs = reqs;
        return this;
    }

  public AR20Determination addReqsItem(String reqsItem) {
    // Creates the list on the first add, so a fresh instance can collect items without a prior
    // reqs(...) call. From then on the field is non-null and Gson writes it as an array, even with
    // one element.
    if (this.reqs == null) {
      this.reqs = new ArrayList<String>();
    }
    this.reqs.add(reqsItem);
    return this;
  }

    
    @ApiModelProperty(value = "")
    public List<String> getReqs() {
        return reqs;
    }
    public void setReqs(List<String> reqs) {
        this.reqs = reqs;
    }

    public AR20Determination hitcount(Integer hitcount) {
        this.hitcount = hitcount;
        return this;
    }

    
    @ApiModelProperty(value = "Number of times this sha1 has been requested.")
    public Integer getHitcount() {
        return hitcount;
    }
    public void setHitcount(Integer hitcount) {
        this.hitcount = hitcount;
    }

    public AR20Determination lastseen(Integer lastseen) {
        this.lastseen = lastseen;
        return this;
    }

    
    @ApiModelProperty(value = "Last time the sha1 was requested timestamp as UTC Unix time.")
    public Integer getLastseen() {
        return lastseen;
    }
    public void setLastseen(Integer lastseen) {
        this.lastseen = lastseen;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals
        // an AR20Determination, even when every field matches.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AR20Determination ar20Determination = (AR20Determination) o;
        // Compares all sixteen fields with Objects.equals, where two nulls match. A fresh instance
        // and one with only kind set to IMG differ, because kind is null in the first.
        return Objects.equals(this.sha1, ar20Determination.sha1) &&
            Objects.equals(this.kind, ar20Determination.kind) &&
            Objects.equals(this.spyid, ar20Determination.spyid) &&
            Objects.equals(this.spycategory, ar20Determination.spycategory) &&
            Objects.equals(this.determination, ar20Determination.determination) &&
            Objects.equals(this.detdate, ar20Determination.detdate) &&
            Objects.equals(this.firstseen, ar20Determination.firstseen) &&
            Objects.equals(this.ttl, ar20Determination.ttl) &&
            Objects.equals(this.ttlchecktime, ar20Determination.ttlchecktime) &&
            Objects.equals(this.mlscore, ar20Determination.mlscore) &&
            Objects.equals(this.vtscore, ar20Determination.vtscore) &&
            Objects.equals(this.score, ar20Determination.score) &&
            Objects.equals(this.scoring, ar20Determination.scoring) &&
            Objects.equals(this.reqs, ar20Determination.reqs) &&
            Objects.equals(this.hitcount, ar20Determination.hitcount) &&
            Objects.equals(this.lastseen, ar20Determination.lastseen);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects get equal hashes. The reqs
        // hash depends on the list's elements, so adding to that list after using the object as a
        // map key changes its hash.
        return Objects.hash(sha1, kind, spyid, spycategory, determination, detdate, firstseen, ttl, ttlchecktime, mlscore, vtscore, score, scoring, reqs, hitcount, lastseen);
    }

    @Override
    public String toString() {
        // Builds a brace block with one indented key per line. Null fields print as the word null,
        // and the enums print their wire strings.
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20Determination {\n");
        
        sb.append("    sha1: ").append(toIndentedString(sha1)).append("\n");
        sb.append("    kind: ").append(toIndentedString(kind)).append("\n");
        sb.append("    spyid: ").append(toIndentedString(spyid)).append("\n");
        sb.append("    spycategory: ").append(toIndentedString(spycategory)).append("\n");
        sb.append("    determination: ").append(toIndentedString(determination)).append("\n");
        sb.append("    detdate: ").append(toIndentedString(detdate)).append("\n");
        sb.append("    firstseen: ").append(toIndentedString(firstseen)).append("\n");
        sb.append("    ttl: ").append(toIndentedString(ttl)).append("\n");
        sb.append("    ttlchecktime: ").append(toIndentedString(ttlchecktime)).append("\n");
        sb.append("    mlscore: ").append(toIndentedString(mlscore)).append("\n");
        sb.append("    vtscore: ").append(toIndentedString(vtscore)).append("\n");
        sb.append("    score: ").append(toIndentedString(score)).append("\n");
        sb.append("    scoring: ").append(toIndentedString(scoring)).append("\n");
        sb.append("    reqs: ").append(toIndentedString(reqs)).append("\n");
        sb.append("    hitcount: ").append(toIndentedString(hitcount)).append("\n");
        sb.append("    lastseen: ").append(toIndentedString(lastseen)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        // For example, a nested value whose toString is "class X {\n    a: 1\n}" gets every line
        // after the first pushed four more spaces.
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
}
