/*
 * Unbounded text column: it keeps varchar behaviour with length -1, so values are never truncated.
 */
package com.cyrelix.lib.core.structure.database;

public class JMDB_longtext extends JMDB_varchar {

	public JMDB_longtext() {
	}

	public JMDB_longtext(String value) {
		super(-1, value);
	}

}
