/*
 * Maps one definition entry from JSON onto three Gson-mapped fields: a numeric id, a name and a
 * numeric category id. The fields start null and are filled by chainable methods or void setters.
 * They are compared, hashed and printed together, so a new field must be added to equals, hashCode
 * and toString alike.
 */
package com.obdator.generated.ar20.models;

import com.google.gson.annotations.SerializedName;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * One entry of GET /MobileDefinition: the name and category of a spy id that /Determine
 * reported for a file.
 */
public class AR20MobileDefinition {
    
    /**
     * Boxed so that an entry missing its id keeps null rather than 0; code that keys entries by id
     * must skip or handle null.
     */
    @SerializedName("id")
    private Integer id = null;

    @SerializedName("name")
    private String name = null;

    /**
     * Numeric category, mapped by the scanner through DefinitionCategoryEnum.fromValue.
     */
    @SerializedName("categoryId")
    private Integer categoryId = null;

    public AR20MobileDefinition id(Integer id) {
        this.id = id;
        return this;
    }

    
    @ApiModelProperty(value = "Spy ID, as in AR20Determination.spyid.")
    public Integer getId() {
        return id;
    }
    public void setId(Integer id) {
        this.id = id;
    }

    public AR20MobileDefinition name(String name) {
        this.name = name;
        return this;
    }

    
    @ApiModelProperty(value = "Definition name shown for the threat.")
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The category is stored as the raw number; nothing here checks that it belongs to a known
     * category.
     */
    public AR20MobileDefinition categoryId(Integer categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    
    @ApiModelProperty(value = "Definition category ID.")
    public Integer getCategoryId() {
        return categoryId;
    }
    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AR20MobileDefinition ar20MobileDefinition = (AR20MobileDefinition) o;
        // All three fields take part, so two entries with the same id but a different name or
        // category are not equal; to deduplicate by id, key a map on getId() instead.
        return Objects.equals(this.id, ar20MobileDefinition.id) &&
            Objects.equals(this.name, ar20MobileDefinition.name) &&
            Objects.equals(this.categoryId, ar20MobileDefinition.categoryId);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so changing any of them while the object sits in a
        // hash-based collection makes later lookups miss it.
        return Objects.hash(id, name, categoryId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20MobileDefinition {\n");
        
        sb.append("    id: ").append(toIndentedString(id)).append("\n");
        sb.append("    name: ").append(toIndentedString(name)).append("\n");
        sb.append("    categoryId: ").append(toIndentedString(categoryId)).append("\n");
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
