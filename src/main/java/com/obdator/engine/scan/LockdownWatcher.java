package com.obdator.engine.scan;

import com.obdator.engine.common.Logging;

import java.util.ArrayList;

/**
 * Keeps the registered {@link LockdownListener}s and notifies them about lockdown events.<br>
 */
public class LockdownWatcher
{
    /**
     * Guarded by its own monitor. Listeners are called while the lock is held, so a callback that
     * adds or removes a listener from another thread will block.
     */
    private static final ArrayList<LockdownListener> m_listeners = new ArrayList<LockdownListener>();

    /**
     * Listeners registered will have their appropriate callbacks called whenever certain lockdown-related events occur.
     * @param listener the LockdownListener to add.
     */
    public static void addListener(LockdownListener listener)
    {
        synchronized ( m_listeners )
        {
            // Adding the same listener twice keeps one entry, so it is called once per event.
            if ( m_listeners.indexOf(listener) < 0 )
            {
                m_listeners.add(listener);
            }
        }
    }

    /**
     * Call this once for each listener you registered using {@link #addListener}.
     * @param listener the LockdownListener to remove.
     */
    public static void removeListener(LockdownListener listener)
    {
        synchronized ( m_listeners )
        {
            // Removing a listener that is not registered does nothing.
            m_listeners.remove(listener);
        }
    }

    /**
     * A listener that throws is dropped for good, and the other listeners are still called.
     */
    static void tellListenersAboutLockdownReinstate()
    {
        synchronized ( m_listeners )
        {
            for ( int i = 0; i < m_listeners.size(); i++ )
            {
                try
                {
                    m_listeners.get(i).onLockdownReinstate();
                }
                catch (Exception ex)
                {
                    Logging.e("Bad lockdown listener encountered", ex);
                    // Step back so the next listener is not skipped.
                    m_listeners.remove(i--);
                }
            }
        }
    }
}
