/*
 * Assembles a SELECT from four ordered parts whose method prefixes match their position in the
 * query: columns, FROM entries, AND-joined conditions and trailing extras. Each addArg appends a
 * value to mArgs and returns "?". Values are bound in call order, so they must be added in the
 * order their placeholders appear in the final text. executeQuery renders getQuery and returns the
 * ResultSet from JMDatabase2.
 */
package com.cyrelix.lib.java.database;

import com.cyrelix.lib.core.structure.util.JMVector;

import java.sql.ResultSet;
import java.sql.SQLException;

public class Query_Select {
	private final JMDatabase2 mJMDatabase;

	private JMVector<String> mColumns = new JMVector<String>();
	private JMVector<String> mTables = new JMVector<String>();
	private JMVector<String> mWheres = new JMVector<String>();
	private JMVector<String> mExtras = new JMVector<String>();

	private JMVector<Object> mArgs = new JMVector<Object>();

	public Query_Select(JMDatabase2 inJMDatabase) {
		mJMDatabase = inJMDatabase;
	}

	public void add1Columns(String... inStrings) {
		for (int i = 0; i < inStrings.length; i += 1) {
			mColumns.add(inStrings[i].trim());
		}
	}

	public void add2Tables(String... inStrings) {
		for (int i = 0; i < inStrings.length; i += 1) {
			mTables.add(inStrings[i].trim());
		}
	}

	public void add3Wheres(String... inStrings) {
		for (int i = 0; i < inStrings.length; i += 1) {
			mWheres.add(inStrings[i].trim());
		}
	}

	public void add4Extras(String... inStrings) {
		for (int i = 0; i < inStrings.length; i += 1) {
			mExtras.add(inStrings[i].trim());
		}
	}

	public String addArg(Object inArg) {
		mArgs.add(inArg);

		return "?";
	}

	/**
	 * An entry starting with "(" counts as its own table even if it contains JOIN. Any other entry
	 * containing "JOIN " continues the previous entry.
	 */
	private boolean isNotJoin(String inTable) {
		if (inTable.startsWith("(")) {
			return true;
		}

		return inTable.contains("JOIN ") == false;
	}

	public String getQuery() {
		StringBuilder bufFullSQL = new StringBuilder();

		bufFullSQL.append(" SELECT\n");

		for (int i = 0; i < mColumns.size(); i += 1) {
			bufFullSQL.append("        " + mColumns.get(i));

			if (i < mColumns.size() - 1) {
				bufFullSQL.append(", ");
			}

			bufFullSQL.append("\n");
		}

		bufFullSQL.append("   FROM");

		for (int i = 0; i < mTables.size(); i += 1) {
			// Separate tables get a comma, join entries only a newline. For example, "A a" then
			// "LEFT JOIN B b ON a.id = b.id" gives no comma, while "A" then "B" gives "A, B". The
			// first entry never gets a comma.
			if (i > 0 && isNotJoin(mTables.get(i))) {
				bufFullSQL.append(", \n");
			} else {
				bufFullSQL.append("\n");
			}

			bufFullSQL.append("        " + mTables.get(i));
		}
		bufFullSQL.append("\n");

		// The first condition opens WHERE and later ones are joined with AND. With no conditions,
		// no WHERE is written.
		for (int i = 0; i < mWheres.size(); i += 1) {
			if (i == 0) {
				bufFullSQL.append("  WHERE ");
			} else {
				bufFullSQL.append("    AND ");
			}

			bufFullSQL.append(mWheres.get(i) + "\n");
		}

		for (int i = 0; i < mExtras.size(); i += 1) {
			bufFullSQL.append(" " + mExtras.get(i) + "\n");
		}

		return bufFullSQL.toString();
	}

	public ResultSet executeQuery() throws SQLException {
		if (mArgs.size() > 0) {
			return mJMDatabase.executeQuery(getQuery(), mArgs.toArray());
		} else {
			return mJMDatabase.executeQuery(getQuery());
		}
	}
}
