/*
 * Keeps the process-wide list of categories and their block settings, loaded lazily from a private
 * JSON file and written back after each change. If the file is missing, unreadable or yields no
 * entries, a default list of every known category is built and saved, unblocked with confidence 0.
 * Lookups use a category ID directly as a list position, so the stored order must put category n
 * at position n. The public methods synchronize on the class, so loading and saving happen under
 * one lock.
 */
package com.obdator.security.browser;

import android.content.Context;

import com.obdator.security.browser.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CategoryList {

    private static final String FILE_NAME = "CategoryList";

    /**
     * Maps each category ID from 0 to 82 to its string resource; it is also the source of the
     * default list.
     */
    private static final Map<Integer, Integer> catIdToDescId = new HashMap<Integer, Integer>() {
        private static final long serialVersionUID = 1L;

        {
        	put(0, R.string.url_category_uncategorized);
            put(1, R.string.url_category_real_estate);
            put(2, R.string.url_category_computer_and_internet_security);
            put(3, R.string.url_category_financial_services);
            put(4, R.string.url_category_business_and_economy);
            put(5, R.string.url_category_computer_and_internet_info);
            put(6, R.string.url_category_auctions);
            put(7, R.string.url_category_shopping);
            put(8, R.string.url_category_cult_and_occult);
            put(9, R.string.url_category_travel);
            put(10, R.string.url_category_abused_drugs);
            put(11, R.string.url_category_adult_and_pornography);
            put(12, R.string.url_category_home_and_garden);
            put(13, R.string.url_category_military);
            put(14, R.string.url_category_social_networking);
            put(15, R.string.url_category_dead_sites);
            put(16, R.string.url_category_individual_stock_advice_and_tools);
            put(17, R.string.url_category_training_and_tools);
            put(18, R.string.url_category_dating);
            put(19, R.string.url_category_sex_education);
            put(20, R.string.url_category_religion);
            put(21, R.string.url_category_entertainment_and_arts);
            put(22, R.string.url_category_personal_sits_and_blogs);
            put(23, R.string.url_category_legal);
            put(24, R.string.url_category_local_information);
            put(25, R.string.url_category_streaming_media);
            put(26, R.string.url_category_job_search);
            put(27, R.string.url_category_gambling);
            put(28, R.string.url_category_translation);
            put(29, R.string.url_category_reference_and_research);
            put(30, R.string.url_category_shareware_and_freeware);
            put(31, R.string.url_category_peer_to_peer);
            put(32, R.string.url_category_marijuana);
            put(33, R.string.url_category_hacking);
            put(34, R.string.url_category_games);
            put(35, R.string.url_category_philosophy_and_political_advocacy);
            put(36, R.string.url_category_weapons);
            put(37, R.string.url_category_pay_to_surf);
            put(38, R.string.url_category_hunting_and_fishing);
            put(39, R.string.url_category_society);
            put(40, R.string.url_category_educational_institutions);
            put(41, R.string.url_category_online_greeting_cards);
            put(42, R.string.url_category_sports);
            put(43, R.string.url_category_swimsuits_and_intimate_apparel);
            put(44, R.string.url_category_questionable);
            put(45, R.string.url_category_kids);
            put(46, R.string.url_category_abortion_pro_choice);
            put(47, R.string.url_category_personal_storage);
            put(48, R.string.url_category_abortion_pro_life);
            put(49, R.string.url_category_keyloggers_and_monitoring);
            put(50, R.string.url_category_search_engines);
            put(51, R.string.url_category_internet_portals);
            put(52, R.string.url_category_web_advertisements);
            put(53, R.string.url_category_im_client);
            put(54, R.string.url_category_internet_telephony_client);
            put(55, R.string.url_category_web_based_email);
            put(56, R.string.url_category_malware_sites);
            put(57, R.string.url_category_phishing_and_other_frauds);
            put(58, R.string.url_category_proxy_avoidance_and_anonymizers);
            put(59, R.string.url_category_spyware_and_adware);
            put(60, R.string.url_category_music);
            put(61, R.string.url_category_government);
            put(62, R.string.url_category_nudity);
            put(63, R.string.url_category_news_and_media);
            put(64, R.string.url_category_computer_news);
            put(65, R.string.url_category_content_delivery_networks);
            put(66, R.string.url_category_internet_communications);
            put(67, R.string.url_category_botnets);
            put(68, R.string.url_category_abortion);
            put(69, R.string.url_category_health_and_medicine);
            put(70, R.string.url_category_confirmed_spam_sources);
            put(71, R.string.url_category_spam_urls);
            put(72, R.string.url_category_unconfirmed_spam_sources);
            put(73, R.string.url_category_open_http_proxies);
            put(74, R.string.url_category_dynamically_generated_content);
            put(75, R.string.url_category_parked_domains);
            put(76, R.string.url_category_alcohol_and_tobacco);
            put(77, R.string.url_category_private_ip_addresses);
            put(78, R.string.url_category_image_and_video_search);
            put(79, R.string.url_category_fashion_and_beauty);
            put(80, R.string.url_category_recreation_and_hobbies);
            put(81, R.string.url_category_motor_vehicles);
            put(82, R.string.url_category_web_hosting);
        }
    };

    /**
     * Null until the first public call loads it; after that it changes only in memory and through
     * save.
     */
    private static ArrayList<Category> m_categoryList = null;

    public static synchronized int size(Context context) {
    	checkCategoryListLoaded(context);
        return m_categoryList.size();
    }

    /**
     * isBlocked
     *
     * Checks the given category ID and confidence level against the saved list of blocked/allowed categories
     *
     * @param context Android App Context
     * @param categoryId user-visible category ID
     * @param confidence confidence value
     * @return true if the matching category is blocked at the provided confidence level
     */
    public static synchronized boolean isBlocked(Context context, int categoryId, int confidence) {
    	Category category = null;
    	// An unknown ID falls back to position 0 through get, so it is judged by that entry's
    	// settings.
    	category = get(context, categoryId);

        return category.isBlocked(context, confidence);
    }

    public static synchronized Category get(Context context, int position) {
    	checkCategoryListLoaded(context);
    	// Positions that are negative or too large are logged and mapped to 0 instead of throwing.
    	if (position < 0 || position >= m_categoryList.size()) {
    		Log.e("location out of range: " + position + "(list size=" + m_categoryList.size() + ")");
    		position = 0;
    	}
        return m_categoryList.get(position);
    }

    public static synchronized void update(Context context, int categoryId, Boolean blocked, int confidence) {
        Log.v("CategoryList updating category: " + categoryId + "; blocked=" + blocked + "; confidence=" + confidence);
        // Changes the entry in place and then rewrites the whole file.
        Category c = get(context, categoryId);
        c.setBlocked(blocked);
        c.setConfidence(confidence);
        save(context);
    }

    private CategoryList() {}

	private static void checkCategoryListLoaded(Context context) {
		if (m_categoryList == null) { 
			load(context);
		}
	}

    private static void load(Context context) {
        // Starts from an empty list, so entries that parse are kept even when later ones are
        // corrupt; each bad entry is skipped.
        m_categoryList = new ArrayList<Category>();
        try {
            FileInputStream fis = context.openFileInput(FILE_NAME);
            byte[] inBuffer = new byte[fis.available()];
            fis.read(inBuffer);
            fis.close();
            String inData = new String(inBuffer);
            try {
                JSONObject obj = new JSONObject(inData);
                JSONArray of = obj.getJSONArray("array");
                for(int i = 0; i < of.length(); i++) {
                	try {
                		JSONObject o = of.getJSONObject(i);
                		m_categoryList.add(new Category(o));
                    } catch (JSONException e) {
                    	Log.e("Corrupt item found in CategoryList array", e);
                    }
                }
            } catch (JSONException e) {
            	Log.e("Corrupt Ignore list found, try old style", e);
            };
        } catch (FileNotFoundException ffnf) {
        } catch (IOException e) {
        	Log.e("IOException loading CategoryList", e);
        }
        // Also covers a file that parsed but held an empty array.
        if(m_categoryList.size() < 1) {
        	createDefaultList(context);
        }
    }

    private static void createDefaultList(Context context) {
    	// Every entry is unblocked, so isBlocked returns false for all of them until update
    	// changes one; the list is saved right away so the next load finds it.
    	for(Integer catId : catIdToDescId.keySet()) {
    		m_categoryList.add(new Category(catIdToDescId.get(catId), catId, false, 0));
    	}
    	save(context);
    }

    private static void save(Context context) {
        // Writes all entries under the key "array", replacing the previous file contents.
        JSONArray allIgnoredCategories = new JSONArray();
        for(int i = 0; i < m_categoryList.size(); i++) {
        	allIgnoredCategories.put(m_categoryList.get(i).toJSON());
        }
        JSONObject catList = new JSONObject();
        try {
        	catList.put("array", allIgnoredCategories);
        } catch (JSONException e) {}
        try {
            FileOutputStream fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);

            fos.write(catList.toString().getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
        	Log.e("FileNotFoundException writing CategoryList", e);
        } catch (IOException e) {
        	Log.e("IOException writing CategoryList", e);
        }
    }
    
    static int getDescriptionId(int categoryId) {
    	// IDs missing from the table get the description of category 0, uncategorized.
    	Integer categoryDescriptionId = catIdToDescId.get(categoryId);
    	if (categoryDescriptionId == null) { // default:
    		categoryDescriptionId = catIdToDescId.get(0); // "uncategorized"
    	}
    	return categoryDescriptionId.intValue();
    }

}
