/*
 * Collects the filereqs table, column and index names as string constants, so SQL built elsewhere
 * shares one spelling.
 */
package com.obdator.engine.database;

public class DatabaseContract {
	private DatabaseContract(){}

	public static final class FileReq {
		public static final String TABLE_NAME = "filereqs";
		public static final String COLUMN_FILEPATH = "filepath";
		public static final String COLUMN_SHA1 = "sha1";
		public static final String INDEX_UNIQUE_FILEPATH_SHA1 = "idx_unq_filepath_sha1";
	}
}
