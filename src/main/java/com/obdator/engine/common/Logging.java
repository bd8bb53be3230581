package com.obdator.engine.common;

/**
 * Logging facility for the Webroot libraries.
 */
public final class Logging extends EngineLog {
}
