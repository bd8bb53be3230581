package com.obdator.engine.secureweblib;

/**
 * Just a holder for the static member
 */
public class LegacyBrowserGlobal
{
    /**
     * Package name of the browser last acted on
     */
    public static String browserPackageName = null;

    /**
     * Protected, so only this package and subclasses can construct it.
     */
    protected LegacyBrowserGlobal()
    {
    }
}
