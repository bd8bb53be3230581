/*
 * Address bar text field that draws a refresh or stop icon at its right edge and, for secure
 * pages, a lock icon at its left, and turns taps on those icons into UrlAddressListener calls.
 * configureControls must run once the view has a height, because icon size is half of it. After
 * that, showRefresh and showStop choose the current icon, and onTouchEvent checks whether a press
 * lands on that icon's bounds. Until configureControls runs every icon is null, so the show
 * methods draw nothing and taps fall through to normal editing.
 */
package com.obdator.security.browser.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.EditText;

import com.obdator.security.browser.R;

public class UrlAddressEdit extends EditText {
        
        private Drawable m_refresh;
        private Drawable m_stop;
        private Drawable m_secure;
        private UrlAddressListener m_urlAddressListener;
        /**
         * Holds whichever of m_refresh or m_stop is on the right now; onTouchEvent compares by
         * identity to pick the callback.
         */
        private Drawable m_currentDrawable;
        /**
         * True only after showRefresh(true); it gates the lock-icon hit test.
         */
        private boolean m_isSecure;
        
        public UrlAddressEdit(Context context, AttributeSet attrs, int defStyle) {
                super(context, attrs, defStyle);
                m_refresh = null;
                m_stop = null;
                m_secure = null;
                m_currentDrawable = null;
                m_isSecure = false;
                m_urlAddressListener = null;
        }

        public UrlAddressEdit(Context context, AttributeSet attrs) {
                super(context, attrs);
                m_refresh = null;
                m_stop = null;
                m_secure = null;
                m_currentDrawable = null;
                m_isSecure = false;
                m_urlAddressListener = null;
        }

        public UrlAddressEdit(Context context) {
                super(context);
                m_refresh = null;
                m_stop = null;
                m_secure = null;
                m_currentDrawable = null;
                m_isSecure = false;
                m_urlAddressListener = null;
        }

        public void setListener(UrlAddressListener urlAddressListener) {
                m_urlAddressListener = urlAddressListener;
        }
        
        public void showRefresh(boolean bIsSecure) {
                m_currentDrawable = m_refresh;
                // setCompoundDrawables uses each drawable's own bounds, which configureControls
                // sets; the lock shows only when bIsSecure is true.
                setCompoundDrawables(bIsSecure ? m_secure : null, null, m_refresh, null);
                m_isSecure = bIsSecure;
        }
        
        public void showStop() {
                m_currentDrawable = m_stop;
                // A loading page shows no lock, and tapping where the lock would be does nothing
                // until the next showRefresh(true).
                setCompoundDrawables(null, null, m_stop, null);
                m_isSecure = false;
        }
        
        public void configureControls() {
                // Icons are square at half the view height, so a 96 px tall field gets 48 x 48
                // icons. If this runs before layout, getHeight is 0 and the icons have no size.
                int iControlSize = getHeight() / 2;
                Resources res = getResources();
                
                m_refresh = res.getDrawable(R.drawable.btn_refresh);
                m_refresh.setBounds(0, 0, iControlSize, iControlSize);

                m_stop = res.getDrawable(R.drawable.btn_stop);
                m_stop.setBounds(0, 0, iControlSize, iControlSize);
                
                m_secure = res.getDrawable(R.drawable.btn_securesite);
                m_secure.setBounds(0, 0, iControlSize, iControlSize);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
                
                // getX is relative to this view, so adding getLeft puts x in the parent's
                // coordinates, the same frame as getLeft and getRight below.
                final int x = (int) event.getX() + getLeft();
                
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (m_currentDrawable != null &&
                            m_urlAddressListener != null) {
                                Rect rBounds = m_currentDrawable.getBounds();
                                // The hit zone is the right icon's width just inside the right
                                // padding, widened by 10 px on each side. With right 500, padding
                                // 8 and a 48 px icon, x from 434 to 502 counts.
                                if (x >= (getRight() - getPaddingRight() - rBounds.width() - 10) &&
                                    x <= (getRight() - getPaddingRight() + 10)) {

                                    playSoundEffect(SoundEffectConstants.CLICK);
                                    if (m_currentDrawable == m_stop) {
                                            m_urlAddressListener.onStopPageLoad();
                                    } else if (m_currentDrawable == m_refresh) {
                                            m_urlAddressListener.onRefreshPage();
                                    }
                                    // The event is turned into a cancel and super.onTouchEvent is
                                    // skipped, so the text field itself does not react to this
                                    // press.
                                    event.setAction(MotionEvent.ACTION_CANCEL);
                                    return false;
                                }
                        }
                        if (m_secure != null &&
                            m_isSecure) {
                                Rect rBounds = m_secure.getBounds();
                                // The lock hit zone mirrors the right one, measured from the left
                                // padding edge with the same 10 px slack.
                                if (x >= (getLeft() + getPaddingLeft() - 10) &&
                                    x <= (getLeft() + getPaddingLeft() + rBounds.width() + 10)) {
                                    playSoundEffect(SoundEffectConstants.CLICK);
                                    m_urlAddressListener.onShowCertificate();
                                    event.setAction(MotionEvent.ACTION_CANCEL);
                                    return false;
                                }
                        }
                }
                
                // Presses outside the icons, and every event other than a down, get normal
                // EditText handling.
                return super.onTouchEvent(event);
        }
        
        

}
