/*
 * Shows a full-screen warning for a URL that the secure web engine classified as suspicious or
 * bad, and turns the user's choice into navigation. onCreate binds fixed pools of status lines,
 * buttons and checkboxes and shows only as many as the overridable count methods allow. setupAlert
 * then reads the URL, the original URL and the classification from the launching intent's extras,
 * and fills in colors, text and button listeners. Each of the three button listeners ends in
 * continueToSite followed by finish, so the alert closes after every choice; the never-block
 * listener first records an entry in UrlIgnoreList.
 */
package com.obdator.security.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdator.engine.secureweb.SecureWebBrowsing;
import com.obdator.engine.secureweb.UrlClassificationEnum;
import com.obdator.engine.secureweb.UrlIgnoreList;
import com.obdator.security.browser.util.Log;

/**
 * Activity to inform the user about a URL classified as suspicious or bad.
 */
public class ActivitySWBAlert extends Activity {
    /**
     * Classification read from the "result" extra; Suspicious selects the yellow styling, and any
     * other value, null included, selects the red one.
     */
    private UrlClassificationEnum m_result;
    /**
     * URL from the "url" extra, shown decoded in the title and used to derive the never-block
     * entry.
     */
    private String m_url;
    /**
     * URL from the "originalUrl" extra; this one, not m_url, is passed on when blocking or
     * proceeding.
     */
    private String m_originalUrl;
    
    /**
     * Pool sizes; each must match the number of views looked up by id in onCreate, which fills
     * every slot.
     */
    protected static final int NUMBER_OF_STATUS_LINES = 6;
    protected static final int NUMBER_OF_BUTTONS = 4;
    protected static final int NUMBER_OF_CHECKBOXES = 1;
    
    protected ImageView m_statusImage;
    protected final TextView[] m_statusLines = new TextView[NUMBER_OF_STATUS_LINES];
    
    /**
     * Block: shows the block page or asks the engine to block, then closes the alert.
     */
    private final View.OnClickListener blockClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            continueToSite(true);
            finish();
        }
    };

    /**
     * Proceed: continues to the original URL without adding any lasting ignore entry.
     */
    private final View.OnClickListener proceedClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            continueToSite(false);
            finish();
        }
    };

    private final View.OnClickListener neverBlock = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Except for KnownBadPage, only the text before the first slash is kept, e.g.
            // "example.com/a/b" becomes "example.com"; a KnownBadPage result stores the whole
            // m_url.
            String host = m_url;
            if((UrlClassificationEnum.KnownBadPage != m_result)
                    && host.contains("/")) {
                host = host.substring(0, host.indexOf("/"));
            }
            
            // The last argument is true for every result except KnownBadPage.
            UrlIgnoreList.add(getApplicationContext(), host, m_result, (UrlClassificationEnum.KnownBadPage!=m_result));
            
            // After recording the entry it proceeds exactly like the Proceed button.
            continueToSite(false);
            finish();
        }
    };

    protected TextView m_statusTitle;
    protected final Button[] m_buttons = new Button[NUMBER_OF_BUTTONS];
    protected final CheckBox[] m_checkboxes = new CheckBox[NUMBER_OF_CHECKBOXES];

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The gray background and the progress image are placeholders that setupAlert replaces
        // once the classification is known.
        getWindow().setBackgroundDrawable(
        		getResources().getDrawable(R.drawable.background_gradient_gray));
        setContentView(getLayout());
        m_statusImage = (ImageView)findViewById(R.id.image_status);
        m_statusImage.setImageResource(R.drawable.status_progress);
        m_statusTitle = (TextView)findViewById(R.id.text_status);
        m_statusLines[0] = (TextView)findViewById(R.id.text_status_line_1);
        m_statusLines[1] = (TextView)findViewById(R.id.text_status_line_2);
        m_statusLines[2] = (TextView)findViewById(R.id.text_status_line_3);
        m_statusLines[3] = (TextView)findViewById(R.id.text_status_line_4);
        m_statusLines[4] = (TextView)findViewById(R.id.text_status_line_5);
        m_statusLines[5] = (TextView)findViewById(R.id.text_status_line_6);
        m_buttons[0] = (Button)findViewById(R.id.button1);
        m_buttons[1] = (Button)findViewById(R.id.button2);
        m_buttons[2] = (Button)findViewById(R.id.button3);
        m_buttons[3] = (Button)findViewById(R.id.button4);
        m_checkboxes[0] = (CheckBox)findViewById(R.id.checkbox1);
        
        // With the default counts of 1, 3 and 0, only the first status line and the first three
        // buttons stay visible; the fourth button and the checkbox are GONE. A count larger than
        // its pool shows every view in that pool.
        for(int i=0; i<NUMBER_OF_STATUS_LINES; i++){
        	if( i < getNumberOfVisibleStatusLines() ){
        		m_statusLines[i].setVisibility(View.VISIBLE);
        	} else {
        		m_statusLines[i].setVisibility(View.GONE);
   			}
        }
      
        for(int i=0; i<NUMBER_OF_BUTTONS; i++){
        	if( i < getNumberOfVisibleButtons() ){
        		m_buttons[i].setVisibility(View.VISIBLE);
        	} else {
        		m_buttons[i].setVisibility(View.GONE);
   			}
        }

        for(int i=0; i<NUMBER_OF_CHECKBOXES; i++){
        	if( i < getNumberOfVisibleCheckboxes() ){
        		m_checkboxes[i].setVisibility(View.VISIBLE);
        	} else {
        		m_checkboxes[i].setVisibility(View.GONE);
   			}
        }

        // Runs last because it writes into the views bound above.
        setupAlert();
    }
	
	/**
	 * Subclasses can return another layout, but it must contain every id looked up in onCreate;
	 * otherwise findViewById yields null and the visibility loops throw.
	 */
	protected int getLayout(){
		return R.layout.activity_swb_alert;
	}

    private void setupAlert() {
        Bundle extras = getIntent().getExtras();
        // Without extras the alert closes at once; the fields stay null and no button gets a
        // listener.
        if (null == extras) {
            Log.e("SafeBrowsingAlertActivity.setupAlert extras bundle is null. Bailing out without an alert...");
            this.finish();
            return;
        }
        m_url = extras.getString("url");
        m_originalUrl = extras.getString("originalUrl");
        m_result = (UrlClassificationEnum)extras.getSerializable("result");

        if (UrlClassificationEnum.Suspicious == m_result) {
            m_statusImage.setImageResource(R.drawable.status_yellow);
        	getWindow().setBackgroundDrawableResource(R.drawable.background_gradient_gray);
        }
        else{
            m_statusImage.setImageResource(R.drawable.status_red);
        	getWindow().setBackgroundDrawableResource(R.drawable.background_gradient_red);
        }
        
        // Build the status title
        m_statusTitle.setText(String.format(getResources().getString(R.string.alert_safe_browsing_status), Uri.decode(m_url)));
        
        // First Status line
        if (UrlClassificationEnum.Suspicious == m_result) {
        	m_statusLines[0].setText(R.string.alert_safe_browsing_line1_suspicious);
        }
        else{
        	m_statusLines[0].setText(R.string.alert_safe_browsing_line1_bad);
        }
        
        // 1st button (Block)
        m_buttons[0].setText(R.string.alert_safe_browsing_button1);
        // These buttons are marked visible again, so they show even if a subclass count hid them
        // in onCreate.
        m_buttons[0].setVisibility(View.VISIBLE);
        m_buttons[0].setOnClickListener(blockClick);
        
        // 2nd button (Proceed)
        m_buttons[1].setText(R.string.alert_safe_browsing_button2);
        m_buttons[1].setOnClickListener(proceedClick);
        m_buttons[1].setVisibility(View.VISIBLE);

        // 3rd button (Never Block)
        m_buttons[2].setText(R.string.alert_safe_browsing_button3);
        m_buttons[2].setOnClickListener(neverBlock);
        m_buttons[2].setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onBackPressed() {
    //  Back is ignored while the alert is shown
    }

    /**
     * blockUrl picks between the two outcomes. When the last block came from the secure web
     * engine, the choice is carried out by launching ActivitySecureWebMain with either the block
     * page URL or the original URL. Otherwise it is handed to SecureWebBrowsing, with this
     * activity as the context.
     */
    private void continueToSite(boolean blockUrl) {
        if (SecureWebBrowsing.getWasLastBlockFromSecureWeb()) {
            Intent intentProceed = null;
            if (blockUrl) {
                String theUrlCheckUrl = SecureWebBrowsing.getBlockPageUrl(this);
                intentProceed = new Intent(Intent.ACTION_VIEW,
                		Uri.parse(theUrlCheckUrl), getApplicationContext(), ActivitySecureWebMain.class);
            }
            else {
                // Registered before the intent for the same m_originalUrl is started; the window
                // is 30 * 1000 = 30000 ms.
                SecureWebBrowsing.temporarilyIgnoreUrl(getApplicationContext(), m_originalUrl, 30 * 1000);  // Timeout ignore after 30 seconds
                intentProceed = new Intent(Intent.ACTION_VIEW,
                		Uri.parse(m_originalUrl), getApplicationContext(), ActivitySecureWebMain.class);
            }
            intentProceed.putExtra("redirect", true);
            // Required because the activity is started from the application context, which is not
            // an Activity.
            intentProceed.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getApplicationContext().startActivity(intentProceed);
            }
            catch (ActivityNotFoundException anfe) {
                // A missing target is only logged; the caller still calls finish, so the alert
                // closes without navigating.
                Log.e("Browser not found when trying to proceed after bad URL check", anfe);
            }
        }
        else {
            if (blockUrl) {
                SecureWebBrowsing.blockUrl(this, m_originalUrl);
            }
            else {
                SecureWebBrowsing.continueToUrl(this, m_originalUrl);
            }
        }
    }
    /**
     * Subclasses can change this
     */
    protected int getNumberOfVisibleCheckboxes(){
    	return 0;
    }
    
    /**
     * Default visible counts are one status line and three buttons; subclasses override these to
     * show more of the pooled views.
     */
    protected int getNumberOfVisibleStatusLines(){
    	return 1;
    }
    
    protected int getNumberOfVisibleButtons() {
		return 3;
    }
    
}
