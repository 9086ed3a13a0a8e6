/*
 * Builds a parameterized DELETE for one table. Conditions come from add1Wheres or from
 * JMDBTableColumn values, and trailing clauses come from add2Extras. addArg returns "?" and
 * appends each value to mArgs in call order. Argument order must therefore follow placeholder
 * order in the text, which is all WHERE parts first and then the extras. executeUpdate renders
 * getQuery and passes the arguments to JMDatabase2.
 */
package com.cyrelix.lib.java.database;

import com.cyrelix.lib.core.structure.database.JMDBTableColumn;
import com.cyrelix.lib.core.structure.database.JMDBTableRow;
import com.cyrelix.lib.core.structure.util.JMVector;

import java.sql.SQLException;

public class Query_Delete {
	private final JMDatabase2 mJMDatabase2;

	private Class<? extends JMDBTableRow> mTable = null;
	private JMVector<String> m1Wheres = new JMVector<String>();
	private JMVector<String> m2Extras = new JMVector<String>();
	private JMVector<Object> mArgs = new JMVector<Object>();

	public Query_Delete(JMDatabase2 inJMDatabase2, Class<? extends JMDBTableRow> inTable) {
		mJMDatabase2 = inJMDatabase2;

		mTable = inTable;
	}

	public void add1Wheres(String... inStrings) {
		for (int i = 0; i < inStrings.length; i += 1) {
			m1Wheres.add(inStrings[i].trim());
		}
	}

	/**
	 * A column with a SQL expression is inserted literally. Otherwise the column object itself is
	 * bound. For example, vColumnName "id" without SQL gives "id = ?" and appends the column to
	 * mArgs.
	 */
	public void add1Where_JMDBTableColumn(JMDBTableColumn inColumn) {
		if (inColumn.getSQL() != null) {
			add1Wheres(inColumn.vColumnName + " = " + inColumn.getSQL());
		} else {
			add1Wheres(inColumn.vColumnName + " = " + addArg(inColumn));
		}
	}

	public void add2Extras(String... inStrings) {
		for (int i = 0; i < inStrings.length; i += 1) {
			m2Extras.add(inStrings[i].trim());
		}
	}

	public String addArg(Object inArg) {
		mArgs.add(inArg);

		return "?";
	}

	public String getQuery() {
		StringBuilder bufQuery = new StringBuilder();
		// WHERE is always written, so at least one condition must be added before the query is
		// run.
		bufQuery.append(" DELETE FROM " + mTable.getSimpleName() + " WHERE \n");

		for (int i = 0; i < m1Wheres.size(); i += 1) {
			if (i > 0) {
				bufQuery.append(" AND ");
			}
			bufQuery.append(m1Wheres.get(i));
			bufQuery.append("\n");
		}

		for (int i = 0; i < m2Extras.size(); i += 1) {
			bufQuery.append(" " + m2Extras.get(i) + "\n");
		}
		return bufQuery.toString();
	}

	public int executeUpdate() throws SQLException {
		// Without arguments the overload that takes no parameter array is used.
		if (mArgs.size() > 0) {
			return mJMDatabase2.executeUpdate(getQuery(), mArgs.toArray());
		} else {
			return mJMDatabase2.executeUpdate(getQuery());
		}
	}
}
