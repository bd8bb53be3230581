package com.obdator.engine.secureweb;

/**
 * Class that contains a URL category and its confidence level.
 */
public class UrlCategory {
	private final int m_confidence;

	private int m_categoryId;
	private final UrlCategoryEnum m_category;

	/**
	 * @param categoryId - id of category
	 * @param confidence - level of confidence
	 */
	protected UrlCategory(int categoryId, int confidence) {
		m_categoryId = categoryId;
		m_confidence = confidence;
		// The category is looked up once here and is null if the id is not in UrlCategoryEnum.
		m_category = UrlCategoryEnum.getCategoryById(categoryId);
	}

	protected void setCategory(int categoryId) {
		m_categoryId = categoryId;
	}

    /**
     * Get Url category id.
     *
     * @return Url category id
     */
	public int getCategoryId() {
		return m_categoryId;
	}

    public UrlCategoryEnum getCategory() {
        return m_category;
    }

    /**
     * Confidence level of this category.
     *
     * @return confidence level
     */
    protected int getConfidence() {
        return m_confidence;
    }
}
