package com.obdator.engine.scan;

/**
 * Types shared by the scanners.
 */
public final class ScannerCore
{
	private ScannerCore(){}

	/**
	 * Sent to Strada with each app lookup as the kind of scan that asked: a background scan of
	 * many items, or a synchronous one for a single app from the execution (ES) or install (ISS)
	 * shield. AR20 has only its default scan.
	 */
	public enum ScanTypeEnum
	{
		ASYNC_SCAN,
		SYNC_ES,
		SYNC_ISS
	}

	/**
	 * Told about each item of a scan: once when it is about to go to the cloud scan, and once with
	 * its result (null metadata means clean).
	 */
	public interface ScanEventsHandler
	{
		void scanProgress(boolean installedApp, String packageName, String filePath);

		void scanDone(boolean installedApp, String packageName, String filePath, DefinitionMetadata metadata);
	}
}
