/*
 * Holds one web-content category's block flag and confidence threshold, converts it to and from
 * JSON, and decides whether a page at a given confidence is blocked. The direction of the
 * comparison depends on a compatibility mode that is read once from app preferences and shared by
 * every instance. The description resource is not serialized; it is looked up from the category ID
 * on load.
 */
package com.obdator.security.browser;

import android.content.Context;

import com.obdator.security.browser.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    private static final String PREF_SOTI_CM = "SOTI_CM";

	private int m_categoryId = 0; // user-visible category ID
	private int m_descriptionId = -1; // string resource ID
	private Boolean m_blocked = false;
	/**
	 * Threshold that isBlocked compares the adjusted confidence against; it stays 50 only when
	 * fromJSON fails before reading it.
	 */
	private int m_confidence = 50;
	
	/**
	 * -1 means not read yet; 0 and 1 are the cached off and on values shared by every Category.
	 */
	private static int m_sotiCompatibilityMode = -1;
	
	public Category(int descriptionId, int id, Boolean blocked, int confidence) {
		this.m_categoryId = id;
		this.m_descriptionId = descriptionId;
		this.m_blocked = blocked;
		this.m_confidence = confidence;
	}
	
	public Category(JSONObject categoryItem) {
		fromJSON(categoryItem);
	}
	
	public int getCategoryId() {
		return this.m_categoryId;
	}
	
    public Boolean getBlocked() {
        return this.m_blocked;
    }

    public void setBlocked(Boolean blocked) {
        this.m_blocked = blocked;
    }

    public int getConfidence() {
		return this.m_confidence;
	}

    public void setConfidence(int confidence) {
    	this.m_confidence = confidence;
    }

	int getDescriptionId() {
		return this.m_descriptionId;
	}
	
	
	/**
	 * Unblocked categories never block. In normal mode a blocked category blocks when the adjusted
	 * confidence is at or below the stored one; in compatibility mode it blocks only when the
	 * adjusted confidence is above it. Example: stored 40 and adjusted 60 do not block in normal
	 * mode but do in compatibility mode.
	 */
	public boolean isBlocked(Context context, int adjustedConfidence) {
		if(getSotiCompatibilityMode(context)) {
			if(this.getBlocked()) {
				if (adjustedConfidence > this.getConfidence()) {
					return true;
				}
			}
		} else {
			if(this.getBlocked()) {
				if (adjustedConfidence <= this.getConfidence()) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	private static boolean getSotiCompatibilityMode(Context context) {
		// read the stored mode only once
		if (m_sotiCompatibilityMode < 0) {
			m_sotiCompatibilityMode = AppPreferencesSecureWeb.getIntPreference(context, PREF_SOTI_CM, 0);
		}
		return (m_sotiCompatibilityMode > 0);
	}

	/**
	 * Updates the cache and the stored preference together, so reads later in this process and
	 * after a restart agree.
	 */
	protected static void setSotiCompatibilityMode(Context context, boolean mode) {
		Log.i("Compatibility mode = " + (mode ? "TRUE" : "FALSE"));
		m_sotiCompatibilityMode = (mode ? 1 : 0);
		AppPreferencesSecureWeb.setIntPreference(context, PREF_SOTI_CM, (mode ? 1 : 0));
	}
	
	
	/**
	 * Returns null if any put fails; the description ID is not written.
	 */
	public JSONObject toJSON() {
		JSONObject category = null;
		try {
			category = new JSONObject();
			category.put("category", m_categoryId);
			category.put("blocked", m_blocked);
			category.put("confidence", m_confidence);
		} catch (JSONException e) {
			Log.e("Category.toJSON - JSONException: ", e);
			category = null;
		}
		return category;
	}
	
	public void fromJSON(JSONObject categoryItem) {
		// Fields read before a failing key keep their new values, and the rest keep their old
		// ones. A null item changes nothing except the description, which is recomputed from the
		// current ID every time.
		if (categoryItem != null) {
			try {
				m_categoryId = categoryItem.getInt("category");
				m_blocked = categoryItem.getBoolean("blocked");
				m_confidence = categoryItem.getInt("confidence");
			} catch (JSONException e) {
				Log.e("Category.fromJSON - JSONException: ", e);
			}
		}
		m_descriptionId = CategoryList.getDescriptionId(m_categoryId);
	}
	
	
}
