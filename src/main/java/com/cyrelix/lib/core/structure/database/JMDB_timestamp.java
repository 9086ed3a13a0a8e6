/*
 * Timestamp column that reuses all of the datetime column behaviour unchanged.
 */
package com.cyrelix.lib.core.structure.database;

public class JMDB_timestamp extends JMDB_datetime {

	public JMDB_timestamp() {
	}

	public JMDB_timestamp(String value) {
		super(value);
	}

}
