package com.obdator.engine.secureweblib;

/**
 * Abstraction of the legacy browser observers.
 */
public interface IBrowserObserverImpl
{
    /**
     * Starts the legacy browser-oriented observers.
     */
    void start();

    /**
     * Stops the legacy browser-oriented observers.
     */
    void shutDown();
}
