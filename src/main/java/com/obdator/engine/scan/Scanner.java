package com.obdator.engine.scan;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Package checks shared by the scan and quarantine code.
 */
public final class Scanner
{
	private Scanner(){}

	/**
	 * Flags 0 asks for no extra package data. NameNotFoundException means not installed.
	 */
	public static boolean packageInstalled(Context context, String packageName)
	{
		try
		{
			return null != context.getPackageManager().getPackageInfo(packageName, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
}
