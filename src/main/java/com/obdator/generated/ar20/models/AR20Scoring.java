package com.obdator.generated.ar20.models;

import java.util.Objects;

/**
 * Scoring details of a determination. Nothing in the client reads them, so the model declares no
 * properties and Gson skips whatever the object holds; all instances are equal.
 */
public class AR20Scoring {

    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class AR20Scoring {\n");
        sb.append("}");
        return sb.toString();
    }
}
