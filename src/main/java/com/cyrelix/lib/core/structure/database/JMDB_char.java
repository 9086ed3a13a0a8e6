/*
 * Fixed-size char column that takes all of its behavior from JMDB_varchar.
 */
package com.cyrelix.lib.core.structure.database;

public class JMDB_char extends JMDB_varchar {
	public JMDB_char() {
		super();
	}

	public JMDB_char(int int_size) {
		super(int_size);
	}

	public JMDB_char(int int_size, String String_value) {
		super(int_size, String_value);
	}
}
