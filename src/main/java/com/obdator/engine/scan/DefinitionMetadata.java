/*
 * Holds a detection definition's name, category, custom type, hash and id, and converts to and
 * from JSON for persistence. The constructors turn a null name or custom type into an empty
 * string. getCategory falls back to Unclassified when the category is null, and toJSON writes the
 * category's numeric value through it.
 */
package com.obdator.engine.scan;

import com.obdator.engine.common.Logging;

import org.json.JSONException;
import org.json.JSONObject;

public final class DefinitionMetadata
{
	private long m_id;
	private String m_name = "";
	private DefinitionCategoryEnum m_category;
	private String m_customType = "";
	private String m_hash = "";

	public DefinitionMetadata(String name, DefinitionCategoryEnum category, long id)
	{
		m_name = (name == null ? "" : name);
		m_category = category;
		m_id = id;
	}

	public DefinitionMetadata(String name, DefinitionCategoryEnum category, long id, String customType)
	{
		m_name = (name == null ? "" : name);
		m_customType = (customType == null ? "" : customType);
		m_category = category;
		m_id = id;
	}

	public DefinitionMetadata(String name, DefinitionCategoryEnum category, long id, String customType, String hash)
	{
		m_name = (name == null ? "" : name);
		m_customType = (customType == null ? "" : customType);
		m_category = category;
		m_id = id;
		m_hash = hash;
	}

	/**
	 * The id is not read from JSON and stays 0. A missing name or category is caught and logged
	 * rather than thrown. Fields read before the failure keep their values and the rest keep their
	 * defaults.
	 */
	protected DefinitionMetadata(JSONObject jo) throws JSONException
	{
		try
		{
			m_name = jo.getString("name");
			m_category = DefinitionCategoryEnum.fromValue(jo.getInt("category"));
			m_customType = jo.optString("customType", "");
			m_hash = jo.optString("hash", "");
		}
		catch(JSONException je)
		{
			Logging.e("Exception loading persisted DefinitionMetadata, skipping: " + jo.toString(), je);
		}
	}

	public String getName()
	{
		return m_name;
	}

	public String getCustomType()
	{
		return m_customType;
	}

	public DefinitionCategoryEnum getCategory()
	{
		if (m_category == null)
			m_category = DefinitionCategoryEnum.Unclassified;

		return m_category;
	}

	public String getHash()
	{
		return m_hash;
	}

	protected long getId()
	{
		return m_id;
	}

	protected JSONObject toJSON()
	{
		JSONObject jo = null;

		try
		{
			jo = new JSONObject();
			jo.put("name", m_name);
			jo.put("category", getCategory().getCategory());
			jo.put("customType", m_customType);
			jo.put("hash", m_hash);
		}
		catch (JSONException je)
		{
			Logging.e("Exception saving off DefinitionMetadata", je);
			// Callers receive null, not a partly filled object, when a put fails.
			jo = null;
		}

		return jo;
	}
}
