package com.obdator.engine.adapi;

import java.util.List;

/**
 * An in-product message as handed to IPMHandler.IPMHandlerListener.onInProductMessageAvailable:
 * the fields of the AR20 IPM reply that the app shows. The version is kept so that the app can
 * pass the message back to AdapiHelper.dismissInProductMessaging, which stores it to stop the same
 * message from being offered again.
 */
public class IPMMessage {

    private String title;
    private boolean cancelable;
    private String message;
    private List<String> options;
    private int version;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Whether the user may close the message without choosing one of the options.
     */
    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
