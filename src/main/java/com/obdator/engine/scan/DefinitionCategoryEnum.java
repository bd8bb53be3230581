package com.obdator.engine.scan;

/**
 * Used to categorize certain types of detections. These categories give host companies more context about the type of detection that was found.
 */
public enum DefinitionCategoryEnum
{
	/**
	 * Numbers are persisted through DefinitionMetadata.toJSON. Changing one changes the meaning of
	 * stored data.
	 */
	Trojan (1, false),
	Adware (2, false),
	SystemMonitor (3, false),
	PUA (4, true),
	Worm (5, false),
	Rootkit (6, false),
	Spyware (7, false),
	Unclassified (8, false),
	PUAAdSDK (9, true);

	private final int m_category;
	private final boolean m_isPUA;

	DefinitionCategoryEnum(int category, boolean isPUA)
	{
		m_category = category;
		m_isPUA = isPUA;
	}

	public int getCategory()
	{
		return m_category;
	}
	public boolean isPUA() { return m_isPUA; }

	public static DefinitionCategoryEnum fromValue(int category)
	{
		for (DefinitionCategoryEnum d : DefinitionCategoryEnum.values())
		{
			if (d.getCategory() == category)
				return d;
		}

		// An unknown number maps to Unclassified, never null. For example, 42 gives Unclassified.
		return DefinitionCategoryEnum.Unclassified;
	}
}
