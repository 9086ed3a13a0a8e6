/*
 * Builds a parameterized UPDATE for one table, in three parts added through numbered methods:
 * comma-separated SET assignments, AND-joined conditions and trailing extras. Assignments and
 * conditions are trimmed; extras are stored as given. addArg appends values to mArgs in call
 * order. SET text comes before WHERE, so argument order must follow suit. executeUpdate renders
 * getQuery and runs it through JMDatabase2.
 */
package com.cyrelix.lib.java.database;

import com.cyrelix.lib.core.structure.database.JMDBTableColumn;
import com.cyrelix.lib.core.structure.database.JMDBTableRow;
import com.cyrelix.lib.core.structure.util.JMVector;

import java.sql.SQLException;

public class Query_Update {
	private final JMDatabase2 mJMDatabase2;

	private Class<? extends JMDBTableRow> mTable = null;
	private JMVector<String> m1Sets = new JMVector<String>();
	private JMVector<String> m2Wheres = new JMVector<String>();
	private JMVector<String> m3Extras = new JMVector<String>();
	private JMVector<Object> mArgs = new JMVector<Object>();

	public Query_Update(JMDatabase2 inJMDatabase2, Class<? extends JMDBTableRow> inTable) {
		mJMDatabase2 = inJMDatabase2;

		mTable = inTable;
	}

	public void add1Sets(String... inStrings) {
		for (int i = 0; i < inStrings.length; i += 1) {
			m1Sets.add(inStrings[i].trim());
		}
	}

	/**
	 * Without a SQL expression the column is bound as a parameter. For example, "name" gives "name
	 * = ?" and appends the column to mArgs.
	 */
	public void add1Set_JMDBTableColumn(JMDBTableColumn inColumn) {
		if (inColumn.getSQL() != null) {
			add1Sets(inColumn.vColumnName + " = " + inColumn.getSQL());
		} else {
			add1Sets(inColumn.vColumnName + " = " + addArg(inColumn));
		}
	}

	public void add2Wheres(String... inStrings) {
		for (int i = 0; i < inStrings.length; i += 1) {
			m2Wheres.add(inStrings[i].trim());
		}
	}

	public void add2Where_JMDBTableColumn(JMDBTableColumn inColumn) {
		if (inColumn.getSQL() != null) {
			add2Wheres(inColumn.vColumnName + " = " + inColumn.getSQL());
		} else {
			add2Wheres(inColumn.vColumnName + " = " + addArg(inColumn));
		}
	}

	public void add3Extras(String... inStrings) {
		for (int i = 0; i < inStrings.length; i += 1) {
			m3Extras.add(inStrings[i]);
		}
	}

	public String addArg(Object inArg) {
		mArgs.add(inArg);

		return "?";
	}

	public String getQuery() {
		StringBuilder bufQuery = new StringBuilder();
		// The table name is the row class's simple name.
		bufQuery.append(" UPDATE " + mTable.getSimpleName() + " SET \n");

		for (int i = 0; i < m1Sets.size(); i += 1) {
			bufQuery.append("        " + m1Sets.get(i));

			if (i < m1Sets.size() - 1) {
				bufQuery.append(", ");
			}

			bufQuery.append("\n");
		}

		// With no conditions, no WHERE is written, so the statement applies to every row of the
		// table.
		for (int i = 0; i < m2Wheres.size(); i += 1) {
			if (i == 0) {
				bufQuery.append("  WHERE ");
			} else {
				bufQuery.append("    AND ");
			}

			bufQuery.append(m2Wheres.get(i) + "\n");
		}

		// Extras follow the conditions, so any arguments for them must be added last.
		for (int i = 0; i < m3Extras.size(); i += 1) {
			bufQuery.append(" " + m3Extras.get(i) + "\n");
		}
		return bufQuery.toString();
	}

	public int executeUpdate() throws SQLException {
		if (mArgs.size() > 0) {
			return mJMDatabase2.executeUpdate(getQuery(), mArgs.toArray());
		} else {
			return mJMDatabase2.executeUpdate(getQuery());
		}
	}
}
