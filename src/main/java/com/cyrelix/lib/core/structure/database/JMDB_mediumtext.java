/*
 * Unbounded text column: it keeps varchar behaviour with length -1, so values are never truncated.
 */
package com.cyrelix.lib.core.structure.database;

public class JMDB_mediumtext extends JMDB_varchar {

	public JMDB_mediumtext() {
	}

	public JMDB_mediumtext(String value) {
		super(-1, value);
	}

}
