package com.obdator.engine.adapi;

public class IPMHandler {

    private IPMHandlerListener listener = null;


    /**
     * Set the IPM callback listener
     *
     * @param listener IPMHandlerListener
     */
    public void setIPMCallbackListener(IPMHandlerListener listener) {
        // Only one listener is held: a later call replaces the earlier one, and null clears it.
        this.listener = listener;
    }


    /*
     * Callback interface for IPM events
     */
    public interface IPMHandlerListener {
        void onInProductMessageAvailable(IPMMessage inProduct);

        void onInProductMessageError();

        void onInProductMessageUpToDate();
    }

}
