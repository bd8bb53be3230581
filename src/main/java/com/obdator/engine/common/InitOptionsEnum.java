package com.obdator.engine.common;

import java.util.EnumSet;

/**
 * OPTIONS_DEFAULT is applied when initLicense gets null options and for non-SDK users.
 */
public enum InitOptionsEnum {
	OPTION_FILE_SCAN,
	OPTION_SECUREWEB,
	OPTION_QRESTORE,
	OPTION_PERSISTENT;
	
	// The full list should always be present here.
	public final static EnumSet<InitOptionsEnum> OPTIONS_DEFAULT = 
			EnumSet.of(InitOptionsEnum.OPTION_FILE_SCAN, InitOptionsEnum.OPTION_SECUREWEB, 
			InitOptionsEnum.OPTION_QRESTORE, InitOptionsEnum.OPTION_PERSISTENT);
}
