/*
 * Builds an INSERT for one table, with an ON DUPLICATE KEY UPDATE clause when needed. Column names
 * and their value expressions are kept in two parallel lists. Placeholder values go into mArgs in
 * the order addArg is called. VALUES is rendered before the duplicate-key clause, so every insert
 * argument must be added before any duplicate-key argument for the "?" marks to line up.
 * executeUpdate renders getQuery and runs it through JMDatabase2.
 */
package com.cyrelix.lib.java.database;

import com.cyrelix.lib.core.structure.database.JMDBTableColumn;
import com.cyrelix.lib.core.structure.database.JMDBTableRow;
import com.cyrelix.lib.core.structure.util.JMVector;

import java.sql.SQLException;

public class Query_Insert {
	private final JMDatabase2 mJMDatabase2;

	private JMVector<Object> mArgs = new JMVector<Object>();

	private JMVector<String> m1Insert_Columns = new JMVector<String>();
	/**
	 * Index i here pairs with index i of m1Insert_Columns. add1Insert_ColAndSQL is the only method
	 * that appends to either list, and it adds to both.
	 */
	private JMVector<String> m1Insert_ColSQLs = new JMVector<String>();

	private JMVector<String> m2OnDuplicateKey_SQLs = new JMVector<String>();

	/** INSERT 대상 테이블 {@link JMDBTableRow} */
	private Class<? extends JMDBTableRow> mTargetTable = null;

	public Query_Insert(JMDatabase2 inJMDatabase2, Class<? extends JMDBTableRow> inTargetTable) {
		mJMDatabase2 = inJMDatabase2;

		mTargetTable = inTargetTable;
	}

	public String addArg(Object inArg) {
		mArgs.add(inArg);

		return "?";
	}

	public void add1Insert_ColAndSQL(String inColumName, String inSQL) {
		m1Insert_Columns.add(inColumName.trim());
		m1Insert_ColSQLs.add(inSQL.trim());
	}

	public void add1Insert_ColAndArg(String inColumName, Object inArg) {
		// addArg runs before the pair is stored, so the value lands in mArgs at the position of
		// this column's "?".
		add1Insert_ColAndSQL(inColumName, addArg(inArg));
	}

	public void add1Insert_JMDBTableColumn(JMDBTableColumn inColumn) {
		if (inColumn.getSQL() != null) {
			add1Insert_ColAndSQL(inColumn.vColumnName, inColumn.getSQL());
		} else {
			// Without a SQL expression, the column object itself is bound as the value.
			add1Insert_ColAndArg(inColumn.vColumnName, inColumn);
		}
	}

	/**
	 * Entries are stored as given, without trimming.
	 */
	public void add2OnDuplicateKey_SQL(String... inStrings) {
		for (int i = 0; i < inStrings.length; i += 1) {
			m2OnDuplicateKey_SQLs.add(inStrings[i]);
		}
	}

	public void add2OnDuplicateKey_ColAndSQL(String inColumName, String inSQL) {
		add2OnDuplicateKey_SQL(inColumName + " = " + inSQL);
	}

	public void add2OnDuplicateKey_ColAndArg(String inColumName, Object inArg) {
		add2OnDuplicateKey_ColAndSQL(inColumName, addArg(inArg));
	}

	public void add2OnDuplicateKey_JMDBTableColumn(JMDBTableColumn inColumn) {
		if (inColumn.getSQL() != null) {
			add2OnDuplicateKey_ColAndSQL(inColumn.vColumnName, inColumn.getSQL());
		} else {
			add2OnDuplicateKey_ColAndArg(inColumn.vColumnName, inColumn);
		}
	}

	public String getQuery() {
		StringBuilder bufQuery = new StringBuilder();

		// Example: columns a and b with SQLs "?" and "NOW()" render as "INSERT INTO Row ( a, b)
		// VALUES ( ?, NOW())". The last entry of each list closes its parenthesis.
		bufQuery.append(" INSERT INTO " + mTargetTable.getSimpleName() + " ( \n");

		for (int i = 0; i < m1Insert_Columns.size(); i += 1) {
			// 칼럼
			{
				bufQuery.append("   " + m1Insert_Columns.get(i));

				if (i < m1Insert_Columns.size() - 1) {
					bufQuery.append(", ");
				} else {
					bufQuery.append(") ");
				}

				bufQuery.append("\n");
			}
		}

		bufQuery.append(" VALUES ( \n");

		// The loop bound comes from the column list and indexes the SQL list, so the parallel
		// sizes must match.
		for (int i = 0; i < m1Insert_Columns.size(); i += 1) {
			// 칼럼 값 넣기
			{
				bufQuery.append("   " + m1Insert_ColSQLs.get(i));

				if (i < m1Insert_Columns.size() - 1) {
					bufQuery.append(", ");
				} else {
					bufQuery.append(") ");
				}

				bufQuery.append("\n");
			}
		}

		// The clause is left out entirely when no duplicate-key entries were added. Otherwise the
		// entries are separated by commas.
		if (m2OnDuplicateKey_SQLs.size() > 0) {
			bufQuery.append(" ON DUPLICATE KEY UPDATE \n");
			for (int i = 0; i < m2OnDuplicateKey_SQLs.size(); i += 1) {
				bufQuery.append("   " + m2OnDuplicateKey_SQLs.get(i));

				if (i < m2OnDuplicateKey_SQLs.size() - 1) {
					bufQuery.append(", ");
				}

				bufQuery.append("\n");
			}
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
