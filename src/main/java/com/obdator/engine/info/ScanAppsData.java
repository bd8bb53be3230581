/*
 * Mutable value holder with public fields and no behavior; each field starts null.
 */
package com.obdator.engine.info;

public class ScanAppsData {
	public String applicationName;
	public String manifest;
	public String sha256;
	public String installerPackage;
	public String[] certChecksums;
	public String[] base64certs;
}
