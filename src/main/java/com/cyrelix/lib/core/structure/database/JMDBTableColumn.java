/*
 * Base class for one typed, nullable database column value. Each subclass holds its own mValue and
 * overrides read and write, calling super first so the null flag always comes before the value in
 * the stream. The transient fields describe the column and its owning row. The Where, Set and
 * OnDuplicateUpdate booleans are stored for callers, and the deprecated and current accessors read
 * and write the same fields.
 */
package com.cyrelix.lib.core.structure.database;

import com.cyrelix.lib.core.io.IJMStreamReader;
import com.cyrelix.lib.core.io.IJMStreamWriter;
import com.cyrelix.lib.core.structure.JMStructure;

import java.io.IOException;

public abstract class JMDBTableColumn extends JMStructure {
	/**
	 * True from the start, so a new column counts as null until a subclass set call clears it.
	 */
	public boolean mIsNull = true;

	public transient JMDBTableRow vRow = null;
	public transient String vColumnName = null;
	public transient boolean vIsNotNull = false;
	public transient boolean vIsPrimaryKey = false;
	public transient boolean vIsAutoIncrement = false;

	private boolean mFlag_Where = false;
	private boolean mFlag_Set = false;
	/**
	 * Defaults to true, unlike the other two flags.
	 */
	private boolean mFlag_OnDuplicateUpdate = true;

	/**
	 * This one field backs both setSQL/getSQL and the deprecated prepared-statement accessors.
	 */
	private String mSQL = null;


	public boolean isNull() {
		return mIsNull;
	}

	public void setNull() {
		mIsNull = true;
	}

	/**
	 * Resets only Set and Where. OnDuplicateUpdate keeps its value.
	 */
	@Deprecated
	public void clearFlags() {
		mFlag_Set = false;
		mFlag_Where = false;
	}

	@Deprecated
	public boolean getSetFlag() {
		return mFlag_Set;
	}

	@Deprecated
	public void setSetFlag() {
		mFlag_Set = true;
	}

	@Deprecated
	public boolean getWhereFlag() {
		return mFlag_Where;
	}

	@Deprecated
	public void setWhereFlag() {
		mFlag_Where = true;
	}

	public boolean getFlag_Where() {
		return mFlag_Where;
	}

	public void setFlag_Where(boolean b) {
		mFlag_Where = b;
	}

	public boolean getFlag_Set() {
		return mFlag_Set;
	}

	public void setFlag_Set(boolean b) {
		mFlag_Set = b;
	}

	public boolean getFlag_OnDuplicateUpdate() {
		return mFlag_OnDuplicateUpdate;
	}

	public void setFlag_OnDuplicateUpdate(boolean b) {
		mFlag_OnDuplicateUpdate = b;
	}

	/**
	 * Only the null flag is written here. Subclasses append their value only when it is not null,
	 * so a reader must take the flag first to know whether a value follows.
	 */
	@Override
	public void read(IJMStreamReader stream) throws IOException {
		mIsNull = stream.readBoolean();
	}

	@Override
	public void write(IJMStreamWriter stream) throws IOException {
		stream.writeBoolean(mIsNull);
	}

	/**
	 * Each subclass decides how a database string maps to its value, and the numeric ones turn a
	 * null string into setNull.
	 */
	public abstract void setFromDB(String value);
	@Override
	public abstract String toString();

	public void setSQL(String SQL) {
		mSQL = SQL;
	}

	public String getSQL() {
		return mSQL;
	}

// LEGACY ===================================================================================

	@Deprecated
	public void setPreparedStatement_SQL(String preparedStatement_SQL) {
		mSQL = preparedStatement_SQL;
	}

	@Deprecated
	public String getPreparedStatement_SQL() {
		return mSQL;
	}
}
