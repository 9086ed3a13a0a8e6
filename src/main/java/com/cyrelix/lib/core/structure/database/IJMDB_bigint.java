package com.cyrelix.lib.core.structure.database;

/**
 * A value that a bigint column holds (JMUUID is one).
 */
public interface IJMDB_bigint
{
	public long getJMDB_bigint();
	public void setJMDB_bigint(long value);
}
