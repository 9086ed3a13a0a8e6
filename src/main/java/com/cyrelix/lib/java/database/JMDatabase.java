/*
 * Wraps one JDBC connection, obtained lazily from an IJMDBConnector, and turns row objects into
 * INSERT, UPDATE and DELETE statements and result sets back into row or structure objects by
 * reflecting over their fields. Column metadata comes from field names: a field starting with "C"
 * holding a JMDBTableColumn is a column, the letters before "_" are flags and the rest is the
 * column name. Each statement and result set opened here is recorded so close() can commit and
 * release them together before closing the connection. Transaction mode, an optional isolation
 * level that makes every write and close() run COMMIT first, and the queried and modified flags
 * are shared by all execution paths. The inner SelectQuery2, UpdateQuery2 and InsertQuery2
 * builders assemble SQL text and delegate to the outer executeQuery and executeUpdate, so they
 * share this object's connection and state.
 */
package com.cyrelix.lib.java.database;

import com.cyrelix.lib.core.JMLog;
import com.cyrelix.lib.core.structure.IJMComparator;
import com.cyrelix.lib.core.structure.JMStructure;
import com.cyrelix.lib.core.structure.database.IJMDB_bigint;
import com.cyrelix.lib.core.structure.database.JMDBTableColumn;
import com.cyrelix.lib.core.structure.database.JMDBTableRow;
import com.cyrelix.lib.core.structure.database.JMDB_bigint;
import com.cyrelix.lib.core.structure.database.JMDB_bit;
import com.cyrelix.lib.core.structure.database.JMDB_char;
import com.cyrelix.lib.core.structure.database.JMDB_date;
import com.cyrelix.lib.core.structure.database.JMDB_datetime;
import com.cyrelix.lib.core.structure.database.JMDB_double;
import com.cyrelix.lib.core.structure.database.JMDB_enum;
import com.cyrelix.lib.core.structure.database.JMDB_float;
import com.cyrelix.lib.core.structure.database.JMDB_int;
import com.cyrelix.lib.core.structure.database.JMDB_longtext;
import com.cyrelix.lib.core.structure.database.JMDB_mediumblob;
import com.cyrelix.lib.core.structure.database.JMDB_smallint;
import com.cyrelix.lib.core.structure.database.JMDB_text;
import com.cyrelix.lib.core.structure.database.JMDB_timestamp;
import com.cyrelix.lib.core.structure.database.JMDB_tinyint;
import com.cyrelix.lib.core.structure.database.JMDB_varchar;
import com.cyrelix.lib.core.structure.util.JMDate;
import com.cyrelix.lib.core.structure.util.JMVector;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * One instance holds at most one open connection at a time; close() releases it, and the next call
 * that needs a connection opens a new one through the connector.
 */
@Deprecated
public class JMDatabase implements Closeable {

  /**
   * Only getConnection calls this connector, and only while mConn is null, so it runs once per
   * open/close cycle.
   */
  private IJMDBConnector                  mDBConnector         = null;
  /**
   * When null, messages and exceptions go to JMLog; when set, every exception logged through
   * log(Throwable) and every status threshold overrun also marks it bad.
   */
  private IJMDBLogger                     mLogger              = null;

  /**
   * Statements opened by any path here are appended so closeAll can close them when close() runs;
   * result sets are tracked the same way in mResultSets.
   */
  private JMVector<Statement>             mStatements          = new JMVector<Statement>();
  private JMVector<ResultSet>             mResultSets          = new JMVector<ResultSet>();

  /**
   * When true, auto-commit is off and commit() and rollback() act on the connection; when false,
   * both do nothing.
   */
  private boolean                         mUseTransaction      = false;
  /**
   * Stays null until setIsolationLevel succeeds; once set, executeUpdate, createPrepareStatement
   * and close() each run "COMMIT" through executeQuery before doing their own work.
   */
  private String                          mIsolationLevel      = null;

  /**
   * Thresholds for how much each session counter may grow during one query in debugging mode; a
   * growth above the limit is logged as a warning, so Select_full_join with limit 0 reports any
   * full join at all, while Handler_read_rnd_next tolerates 5000 rows.
   */
  private static final MySQLStatus[]      MustCheckStatus      = {
      new MySQLStatus("Handler_read_key", 1000),
      new MySQLStatus("Handler_read_rnd", 100),
      new MySQLStatus("Handler_read_rnd_next", 5000),
      new MySQLStatus("Select_full_join", 0),
      new MySQLStatus("Select_full_range_join", 0),
      new MySQLStatus("Select_scan", 1)                  };

  /**
   * Built fresh before each debug-mode query with absolute counter values, then overwritten entry
   * by entry with the growth measured after the query.
   */
  private HashMap<String, Integer>        mMySQLStatus         = null;

  /**
   * Created lazily by getConnection and reset to null by close(), which is how the rest of the
   * class tells whether a connection is open.
   */
  private Connection                      mConn                = null;
  /**
   * Set by every query and write path; setIsolationLevel refuses to act once either this or
   * mHasBeenModified is true.
   */
  private boolean                         mHasBeenQueried      = false;
  private boolean                         mHasBeenModified     = false;

  /**
   * Field-name markers read by getColumns: a field "CPA_id" is a column ("C"), with flags "CPA"
   * giving primary key and auto increment, and column name "id" taken after the first "_".
   */
  public final String                     Prefix_Column        = "C";
  public final String                     Prefix_NotNull       = "N";
  public final String                     Prefix_PrimaryKey    = "P";
  public final String                     Prefix_AutoIncrement = "A";
  public final String                     Prefix_Separator     = "_";

  /**
   * Comparison operator used by SelectQuery2.add3Where; mSQL carries its own surrounding spaces so
   * "age", Equal and an argument yield "age = ?".
   */
  public static enum JMDBCondition {
    Equal(" = "), NotEqual(" <> ");

    private String mSQL;

    private JMDBCondition(String SQL) {
      this.mSQL = SQL;
    }
  }

  /**
   * Pairs a session status variable name with the largest growth allowed during one query before
   * executeQuery reports it.
   */
  private static class MySQLStatus {
    private String mVariableName = "";
    private int    mMaxValue     = -1;

    public MySQLStatus(String variableName, int maxValue) {
      this.mVariableName = variableName;
      this.mMaxValue = maxValue;
    }
  }

  /**
   * Leaves the logger null, so all output goes to JMLog.
   */
  public JMDatabase(IJMDBConnector dBConnector) {
    this(dBConnector, null);
  }

  public JMDatabase(IJMDBConnector dBConnector, IJMDBLogger logger) {
    this.mDBConnector = dBConnector;
    this.mLogger = logger;
  }

  /**
   * Routes text to the custom logger when one was given, otherwise to JMLog.lib.
   */
  private void log(String txt) {
    if (mLogger == null) {
      JMLog.lib(txt);
    } else {
      mLogger.log(txt);
    }
  }

  /**
   * With a custom logger the exception is recorded there, the logger is marked bad, and it is also
   * passed to JMLog.ex, so both logs see it.
   */
  private void log(Throwable ex) {
    if (mLogger == null) {
      JMLog.ex(ex);
    } else {
      mLogger.log(ex);
      mLogger.setBadStatus(true);
      JMLog.ex(ex, null);
    }
  }

  /**
   * Logs only the part of the statement's toString after the first colon, trimmed; "Stmt@1a2b:
   * SELECT 1" logs "SELECT 1", and text without a colon gives indexOf -1, so the whole string is
   * kept.
   */
  private void log(PreparedStatement ps) {
    String sql = ps.toString();
    sql = sql.substring(sql.indexOf(":") + 1);
    sql = sql.trim();
    log(sql);
  }

  /**
   * commitの必要なトランザクションの使用可否を設定します。
   *
   * @param useTransaction trueの場合、自動コミットを無効にします。
   * @throws SQLException SQL例外
   */
  public void setUseTransaction(boolean useTransaction) throws SQLException {
    // The flag is stored first so that a connection created later by getConnection picks it up.
    this.mUseTransaction = useTransaction;
    log("setUserTransaction " + useTransaction);
    if (mConn != null) {
      // An already open connection is switched at once; auto-commit is the inverse of the flag, so
      // true here turns auto-commit off.
      mConn.setAutoCommit(mUseTransaction == false);
    }
  }

  /**
   * @param level SET TRANSACTION ISOLATION LEVEL に続く分離レベル
   * @throws SQLException SQL例外
   */
  public void setIsolationLevel(String level) throws SQLException {
    // Acts only before any statement has run on this object; because the executeQuery below sets
    // mHasBeenQueried, any later call is ignored.
    if (mHasBeenQueried == false && mHasBeenModified == false) {
      mIsolationLevel = level;
      // For a level of "READ COMMITTED" the executed text is "SET TRANSACTION ISOLATION LEVEL READ
      // COMMITTED".
      executeQuery("SET TRANSACTION" + " ISOLATION LEVEL " + mIsolationLevel);
    }
  }

  /**
   * @return SQL Connection
   * @throws SQLException SQL例外
   */
  public Connection getConnection() throws SQLException {
    // The connection is created on first use and reused by every statement until close() clears
    // mConn.
    if (mConn == null) {
      mConn = this.mDBConnector.createConnection();

      // Auto-commit is only ever turned off here; in the other case the connection keeps the JDBC
      // default of auto-commit on.
      if (mUseTransaction) {
        mConn.setAutoCommit(false);
      }
    }

    return mConn;
  }

  /**
   * データベースとの全ての接続を閉じます。
   * {@inheritDoc}
   */
  @Override
  public void close() {
    // Without an open connection there is nothing to commit or close, so a second close() returns
    // at once.
    if (mConn == null) { return; }

    try {
      log("JMDatabase close " + mIsolationLevel);

      if (mIsolationLevel != null) {
        // With an isolation level set, a COMMIT statement runs first, and the commit() call that
        // follows also commits when transaction mode is on.
        executeQuery("COMMIT");
      }

      commit();
      // Result sets and statements are released before the connection itself is closed.
      closeAll();

      if (mConn != null) {
        // Auto-commit is restored to true before the connection is closed.
        mConn.setAutoCommit(true);

        if (!mConn.isClosed()) {
          mConn.close();
        }
      }
    } catch (SQLException e) {
      log(e);
    } finally {
      // Runs even after an SQLException, so the next getConnection always asks the connector for a
      // fresh connection.
      mConn = null;
    }
  }

  /**
   * Does nothing without a connection; otherwise closes all tracked result sets first, then all
   * tracked statements.
   */
  private void closeAll() {
    if (mConn == null) { return; }

    int i;

    // Errors closing one entry are swallowed so the remaining entries are still closed.
    for (i = 0; i < mResultSets.size(); i++) {
      try {
        if (!mResultSets.get(i).isClosed()) {
          mResultSets.get(i).close();
        }
      } catch (SQLException e) {}
    }

    for (i = 0; i < mStatements.size(); i++) {
      try {
        if (!mStatements.get(i).isClosed()) {
          mStatements.get(i).close();
        }
      } catch (SQLException e) {}
    }
  }

  /**
   * setUserTransactionでtrueを設定している場合、メソッド実行時にコミットされます。
   *
   * @see {@link #setUseTransaction(boolean)}
   */
  public void commit() {
    // Does nothing unless a connection exists and transaction mode is on. Driver errors are logged
    // and mark a custom logger's status as bad.
    if (mConn == null) { return; }

    if (mUseTransaction) {
      try {
        mConn.commit();
      } catch (SQLException e) {
        log(e);
      }
    }
  }

  /**
   * setUserTransactionでtrueを設定している場合、メソッド実行時にロールバックされます。
   *
   * @see {@link #setUseTransaction(boolean)}
   */
  public void rollback() {
    // Like commit(), it acts only with an open connection in transaction mode; failures go
    // straight to JMLog.ex, so a custom logger neither records them nor is marked bad.
    if (mConn == null) { return; }

    if (mUseTransaction) {
      try {
        mConn.rollback();
      } catch (SQLException e) {
        JMLog.ex(e);
      }
    }
  }

  /**
   * このデータベースオブジェクトに対しSQLが一度でも実行されている場合trueとなります。
   */
  public boolean hasBeenQueried() {
    // True once any query or write ran through this object, including the COMMIT and SET
    // TRANSACTION statements it issues itself.
    return this.mHasBeenQueried;
  }

  /**
   * このデータベースオブジェクトに対しSQL更新系が一度でも実行されている場合trueとなります。
   */
  public boolean hasBeenModified() {
    return this.mHasBeenModified;
  }

  /**
   * Plain Statement for unparameterized SQL, registered in mStatements so closeAll releases it.
   */
  private Statement createStatement() throws SQLException {
    Statement statement = getConnection().createStatement();
    mStatements.add(statement);

    return statement;
  }

  /**
   * Overload chain: -1 means no generated-key option, and the three-argument form is called with
   * hasModified true, so writes through here set mHasBeenModified.
   */
  private PreparedStatement createPrepareStatement(String sql) throws SQLException {
    return createPrepareStatement(sql, -1);
  }

  private PreparedStatement createPrepareStatement(String sql, int autoGeneratedKeys)
      throws SQLException {
    return createPrepareStatement(sql, autoGeneratedKeys, true);
  }

  /**
   * Common path for insertToTable, updateToTable and deleteFromTable: logs the SQL, commits first
   * when an isolation level is set, updates the flags, prepares the statement and registers it.
   */
  private PreparedStatement createPrepareStatement(String sql, int autoGeneratedKeys, boolean hasModified)
      throws SQLException {
    log("createPreparedStatement: ");
    log(sql);

    if (mIsolationLevel != null) {
      executeQuery("COMMIT");
    }

    // Passing hasModified false lets a caller run a statement that counts as queried but not as
    // modified.
    mHasBeenQueried = true;
    if (hasModified) {
      mHasBeenModified = true;
    }

    PreparedStatement ps;

    // 負の値の場合は自動生成キーの指定なし
    if (autoGeneratedKeys < 0) {
      ps = getConnection().prepareStatement(sql);
    } else {
      ps = getConnection().prepareStatement(sql, autoGeneratedKeys);
    }

    // Registered so the statement is closed by close(); the caller binds parameters and executes
    // it.
    mStatements.add(ps);

    return ps;
  }

  /**
   * The builders are inner classes bound to this instance, so whatever they execute uses this
   * connection, its transaction mode and its flags.
   */
  public SelectQuery2 createSelectQuery2() throws SQLException {
    return new SelectQuery2();
  }

  public UpdateQuery2 createUpdateQuery2(Class<? extends JMDBTableRow> table) throws SQLException {
    return new UpdateQuery2(table);
  }

  public InsertQuery2 createInsertQuery2(Class<? extends JMDBTableRow> table) throws SQLException {
    return new InsertQuery2(table);
  }

  /**
   * Binds args in order to placeholders 1..n, choosing the setter by the exact class; ("abc", 5,
   * true) becomes setString(1), setInt(2), setBoolean(3). A null argument throws
   * NullPointerException at getClass, and a class matching no branch gets no setter for that
   * position.
   */
  private void setArgs(PreparedStatement ps, Object... args) throws SQLException {
    for (int i = 0; i < args.length; i++) {
      if (args[i].getClass().equals(Boolean.class)) {
        ps.setBoolean(i + 1, ((Boolean) args[i]).booleanValue());
      } else if (args[i].getClass().equals(Byte.class)) {
        ps.setByte(i + 1, ((Byte) args[i]).byteValue());
      } else if (args[i].getClass().equals(Short.class)) {
        ps.setShort(i + 1, ((Short) args[i]).shortValue());
      } else if (args[i].getClass().equals(Integer.class)) {
        ps.setInt(i + 1, ((Integer) args[i]).intValue());
      } else if (args[i].getClass().equals(Long.class)) {
        ps.setLong(i + 1, ((Long) args[i]).longValue());
      } else if (args[i].getClass().equals(Double.class)) {
        ps.setDouble(i + 1, ((Double) args[i]).doubleValue());
      } else if (args[i].getClass().equals(String.class)) {
        ps.setString(i + 1, ((String) args[i]));
      } else if (args[i].getClass().equals(JMDate.class)) {
        ps.setTimestamp(i + 1, new Timestamp(((JMDate) args[i]).getTime()));
      } else if (args[i].getClass().isEnum()) {
        ps.setString(i + 1, ((Enum) args[i]).name());
      }
    }
  }

  /**
   * @param query 文字列中で引数を指定する場合は ? で記述します。
   * @param args 文字列中の ? の数と合致させる引数を設定します。使用可能タイプはBoolean,
   *          Byte, Short, Int, Long, Double, String, JMDate, Enum。
   * @return 検索結果の ResultSet データ
   * @throws SQLException SQL例外
   */
  public ResultSet executeQuery(String query, Object... args) throws SQLException {
    // Runs a parameterized query and returns its open result set; unlike the write paths it does
    // not issue COMMIT first and does not set mHasBeenModified.
    log("executeQuery: ");

    mHasBeenQueried = true;

    PreparedStatement ps;
    ResultSet res;

    // In debugging mode the session counters are sampled before the query so their growth can be
    // measured afterwards.
    if (JMLog.isDebugging()) {
      mMySQLStatus = new HashMap<String, Integer>();

      ps = getConnection().prepareStatement(" SHOW SESSION STATUS;");
      mStatements.add(ps);
      res = ps.executeQuery();
      mResultSets.add(res);

      // All status rows are read, but only the six names in MustCheckStatus are kept; values are
      // read as double and cast to int.
      while (res.next()) {
        String name = res.getString(1);
        for (MySQLStatus status : MustCheckStatus) {
          if (name.compareTo(status.mVariableName) == 0) {
            mMySQLStatus.put(name, (int) res.getDouble(2));
            break;
          }
        }
      }
    }

    // The caller's query is prepared, registered, bound from args and logged before it runs.
    ps = getConnection().prepareStatement(query);
    mStatements.add(ps);
    setArgs(ps, args);
    log(ps);

    res = ps.executeQuery();
    // The result set is registered and returned open; it stays usable until close() releases
    // everything.
    mResultSets.add(res);

    // The map is only filled during a debug-mode call, and it persists afterwards, so the
    // isDebugging check is repeated to keep the second sample tied to the current mode.
    if (mMySQLStatus != null && JMLog.isDebugging()) {
      PreparedStatement statusPs = getConnection().prepareStatement(" SHOW SESSION STATUS ");
      mStatements.add(statusPs);
      ResultSet statusRes = statusPs.executeQuery();
      mResultSets.add(statusRes);

      log(" -- Result MySQL Session Status");
      int cur;
      while (statusRes.next()) {
        String name = statusRes.getString(1);
        for (MySQLStatus status : MustCheckStatus) {
          if (name.compareTo(status.mVariableName) == 0) {
            // Stores growth rather than totals: Handler_read_key at 200 before and 1500 after
            // gives 1300, which exceeds its limit of 1000 and is reported.
            cur = (int) (statusRes.getDouble(2) - mMySQLStatus.get(name));
            mMySQLStatus.put(name, cur);

            if (mMySQLStatus.get(name) > status.mMaxValue) {
              log("\t" + name + ": " + mMySQLStatus.get(name) + " > " + status.mMaxValue
                  + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

              // A threshold overrun marks a custom logger bad, the same signal exceptions raise in
              // log(Throwable).
              if (mLogger != null) {
                mLogger.setBadStatus(true);
              }
            } else {
              log("\t" + name + ": " + mMySQLStatus.get(name));
            }

            break;
          }
        }
      }
    }

    return res;
  }

  /**
   * @param sql INSERT、UPDATE、DELETE等のSQL文を設定します。
   * @return 更新できた列数を返します。
   * @throws SQLException SQL例外
   */
  public int executeUpdate(String sql) throws SQLException {
    // Unparameterized write through a plain Statement; a call with only the SQL string resolves to
    // this overload rather than the varargs one.
    log("executeUpdate: ");
    log(sql);

    // With an isolation level set, the earlier work is committed before this write starts.
    if (mIsolationLevel != null) {
      executeQuery("COMMIT");
    }

    mHasBeenQueried = true;
    mHasBeenModified = true;

    Statement st = createStatement();
    return st.executeUpdate(sql);
  }

  /**
   * @param sql 文字列中で引数を指定する場合は ? で記述します。
   * @param args 文字列中の ? の数と合致させる引数を設定します。使用可能タイプはBoolean,
   *          Byte, Short, Int, Long, Double, String
   * @return 更新できた列数を返します。
   * @throws SQLException SQL例外
   */
  public int executeUpdate(String sql, Object... args) throws SQLException {
    // Parameterized write; the SQL is logged after binding through log(PreparedStatement), so the
    // logged text reflects the bound values as far as the driver's toString shows them.
    log("executeUpdate: ");

    if (mIsolationLevel != null) {
      executeQuery("COMMIT");
    }

    mHasBeenQueried = true;
    mHasBeenModified = true;

    PreparedStatement ps = getConnection().prepareStatement(sql);
    mStatements.add(ps);

    setArgs(ps, args);
    log(ps);

    return ps.executeUpdate();
  }

  /**
   * The table name is the row class's simple name used verbatim, so a row class TestTable writes
   * to table "TestTable".
   */
  private String getTableName(JMDBTableRow row) {
    return row.getClass().getSimpleName();
  }

  /**
   * 設定されている値からデータベーステーブルに挿入します。
   * INSERT INTO TableRow.Table ( Col1, Col2, Col3 ) VALUES ( @ Val1, @ Val2, @
   * Val3 )
   *
   * @param vRow 編集するtableオブジェクト DBに挿入するテーブルデータを持つTableRowを設定して下さい。
   *          例えば、DBのシンプルなテーブル名がTestTableの場合、TestTableRowのような形です。
   * @return 挿入できた行数を返します。
   * @throws SQLException SQL例外
   */
  public int insertToTable(JMDBTableRow vRow) throws SQLException {
    // Plain insert without an ON DUPLICATE KEY clause, counted as a modification.
    return insertToTable(vRow, false);
  }

  /**
   * 設定されている値からデータベーステーブルに挿入します。
   * INSERT INTO TableRow.Table ( Col1, Col2, Col3 ) VALUES ( @ Val1, @ Val2, @
   * Val3 ) ON DUPLICATE KEY UPDATE { bDoOnDuplicateKeyUpdate->Column1=@ Val1,
   * Column2=@ Val2, Column3=@ Val3 }
   *
   * @param vRow 編集するtableオブジェクト DBに挿入するテーブルデータを持つTableRowを設定して下さい。
   *          例えば、DBのシンプルなテーブル名がTestTableの場合、TestTableRowのような形です。
   * @param doOnDuplicateUpdate
   *          ON DUPLICATE KEY 句を付加し例外を防止します。
   * @return 挿入できた行数を返します。
   * @throws SQLException SQL例外
   */
  public int insertToTable(JMDBTableRow vRow, boolean doOnDuplicateUpdate) throws SQLException {
    return insertToTable(vRow, doOnDuplicateUpdate, true);
  }

  /**
   * Builds INSERT from the row's columns sorted by name. Auto-increment columns are left out
   * unless doOnDuplicateUpdate is set, and a single generated key is written back into its column
   * object. Columns whose getSQL() is non-null are written inline and dropped from the binding
   * lists, so the remaining lists match the "?" placeholders in order.
   */
  public int insertToTable(JMDBTableRow vRow, boolean doOnDuplicateUpdate, boolean hasModified)
      throws SQLException {
    JMVector<JMDBTableColumn> columns = getColumns(vRow);
    JMVector<JMDBTableColumn> aiColumns = new JMVector<JMDBTableColumn>();
    JMVector<JMDBTableColumn> normalColumns = new JMVector<JMDBTableColumn>();

    // Splits columns by the "A" flag that getColumns derived from the field name.
    for (JMDBTableColumn column : columns) {
      if (column.vIsAutoIncrement) {
        aiColumns.add(column);
      } else {
        normalColumns.add(column);
      }
    }

    JMDBTableColumn column;

    // At least one non-auto-increment column is required because the first column name is appended
    // without a leading comma.
    if (normalColumns.size() <= 0) { throw new IllegalArgumentException(
        getTableName(vRow) + " Illegal Columns"); }

    StringBuilder query = new StringBuilder();

    query.append(" INSERT INTO ");
    query.append(getTableName(vRow));
    query.append(" ( ");

    // 列の挿入
    query.append(normalColumns.get(0).vColumnName);
    for (int i = 1; i < normalColumns.size(); i++) {
      query.append(" , ");
      query.append(normalColumns.get(i).vColumnName);
    }
    // With doOnDuplicateUpdate the auto-increment columns are named explicitly so an existing key
    // can be hit and updated.
    if (doOnDuplicateUpdate) {
      for (int i = 0; i < aiColumns.size(); i++) {
        query.append(" , ");
        query.append(aiColumns.get(i).vColumnName);
      }
    }
    query.append(" ) VALUES ( ");
    boolean firstWhere = true;

    // Example: normal columns [name, score] where score returns "NOW()" from getSQL() gives
    // "VALUES ( ? , NOW() )"; score is removed and i stepped back, leaving [name] bound at
    // position 1.
    for (int i = 0; i < normalColumns.size(); i++) {
      if (firstWhere) {
        firstWhere = false;
      } else {
        query.append(" , ");
      }

      if (normalColumns.get(i).getSQL() == null) {
        query.append(" ? ");
      } else {
        query.append(" " + normalColumns.get(i).getSQL() + " ");

        normalColumns.remove(i--);
      }
    }
    // Auto-increment values follow the normal ones, each with a leading comma because at least one
    // normal value precedes them.
    if (doOnDuplicateUpdate) {
      for (int i = 0; i < aiColumns.size(); i++) {
        if (aiColumns.get(i).getSQL() == null) {
          query.append(" , ? ");
        } else {
          query.append(" , " + aiColumns.get(i).getSQL() + " ");

          aiColumns.remove(i--);
        }
      }
    }
    query.append(" ) ");

    // Update targets come from a fresh getColumns call: non-primary-key columns whose on-duplicate
    // flag is set.
    JMVector<JMDBTableColumn> odkSets = null;
    if (doOnDuplicateUpdate) {
      odkSets = new JMVector<JMDBTableColumn>();

      for (JMDBTableColumn odkColumn : getColumns(vRow)) {
        if (!odkColumn.vIsPrimaryKey && odkColumn.getFlag_OnDuplicateUpdate()) {
          odkSets.add(odkColumn);
        }
      }

      if (odkSets.size() > 0) {
        query.append(" ON DUPLICATE KEY UPDATE " + odkSets.get(0).vColumnName + " = ");
        int next = 1;

        // If the first update target is an expression, it is written and removed and next becomes
        // 0, so the loop continues at the new index 0 with a comma prefix.
        if (odkSets.get(0).getSQL() == null) {
          query.append(" ? ");
        } else {
          query.append(" " + odkSets.get(0).getSQL() + " ");

          odkSets.remove(0);
          next = 0;
        }

        for (int i = next; i < odkSets.size(); i++) {
          query.append(", " + odkSets.get(i).vColumnName + " = ");

          if (odkSets.get(i).getSQL() == null) {
            query.append(" ? ");
          } else {
            query.append(" " + odkSets.get(i).getSQL() + " ");

            odkSets.remove(i--);
          }
        }
      }
    }

    log("insertToTable aics size:" + aiColumns.size());

    String argsLog = "";
    // Generated keys are requested whenever any auto-increment column is left, including the case
    // where those columns were also bound explicitly.
    PreparedStatement ps = aiColumns.size() > 0
        ? createPrepareStatement(
            query.toString(), Statement.RETURN_GENERATED_KEYS, hasModified)
        : createPrepareStatement(
            query.toString(), -1, hasModified);

    // 値の挿入
    for (int i = 0; i < normalColumns.size(); i++) {
      column = normalColumns.get(i);

      if (column.getSQL() == null) {
        setPreparedStatementValue(column, i + 1, ps);
      }

      // argsLog lists every remaining normal column with its position for the log line below.
      argsLog += (i + 1) + ": " + normalColumns.get(i).toString() + ", ";
    }

    // Positions continue after the normal columns: with 2 normal, 1 auto-increment and 2 update
    // targets, the auto-increment value goes to 3 and the targets to 4 and 5.
    if (doOnDuplicateUpdate) {
      int j = 0;

      for (int i = 0; i < aiColumns.size(); i++) {
        column = aiColumns.get(i);
        setPreparedStatementValue(column, ++j + normalColumns.size(), ps);
      }

      j = 0;

      for (int i = 0; i < odkSets.size(); i++) {
        column = odkSets.get(i);
        setPreparedStatementValue(column, ++j + normalColumns.size()
            + aiColumns.size(), ps);
      }
    }

    log("argslog:" + argsLog);

    log("ps: " + ps);

    int result = ps.executeUpdate();

    // Only one generated key can be copied back; with more than one auto-increment column this
    // SQLException is thrown after executeUpdate has already run.
    if (aiColumns.size() > 0) {
      if (aiColumns.size() > 1) { throw new SQLException(
          "Auto Increment columns is more than 1"); }
      ResultSet rs = null;
      try {
        rs = ps.getGeneratedKeys();
        rs.next();
        // The key from column 1 of the generated-keys result is written into the column object, so
        // the caller's row field holds the new id.
        setValueFromResultSetWithAutoIncrement(aiColumns.get(0), rs);
      } catch (SQLException e) {
        // Failures while reading the key are logged, not rethrown, and the insert count is still
        // returned.
        log(e);
      } finally {
        if (rs != null) {
          rs.close();
        }
      }
    }

    return result;
  }

  /**
   * 設定されている値からデータベーステーブルを編集します。
   * UPDATE TableRow.Table SET { Column1=@ Val1, Column2=@ Val2, Column3=@ Val3 }
   * WHERE { bWhere->Column1=@ Val1, Column2=@ Val2, Column3=@ Val3 }
   *
   * @param vRow 編集するtableオブジェクト DBから読み込むテーブルデータを持つTableRowを設定して下さい。
   *          例えば、DBのシンプルなテーブル名がTestTableの場合、TestTableRowのような形です。
   * @return 編集できたデータの行数を返します。
   * @throws SQLException SQL例外
   */
  public int updateToTable(JMDBTableRow vRow) throws SQLException {
    // No LIMIT clause; the limit is -1, which the three-argument form treats as none.
    return updateToTable(vRow, -1);
  }

  /**
   * 設定されている値からデータベーステーブルを編集します。
   * UPDATE TableRow.Table SET { Column1=@ Val1, Column2=@ Val2, Column3=@ Val3 }
   * WHERE { bWhere->Column1=@ Val1, Column2=@ Val2, Column3=@ Val3 }
   *
   * @param vRow 編集するtableオブジェクト DBから読み込むテーブルデータを持つTableRowを設定して下さい。
   *          例えば、DBのシンプルなテーブル名がTestTableの場合、TestTableRowのような形です。
   * @param limit リミット（0以下は指定なし）
   * @return 編集できたデータの行数を返します。
   * @throws SQLException SQL例外
   */
  public int updateToTable(JMDBTableRow vRow, int limit) throws SQLException {
    return updateToTable(vRow, limit, true);
  }

  /**
   * Builds UPDATE with SET from columns flagged for set and WHERE from columns flagged for where,
   * joined by AND, then binds SET values first and WHERE values after.
   */
  public int updateToTable(JMDBTableRow vRow, int limit, boolean hasModified)
      throws SQLException {
    JMVector<JMDBTableColumn> columns = getColumns(vRow);

    if (columns.size() <= 0) { throw new IllegalArgumentException(
        getTableName(vRow) + " Illegal Columns "); }

    JMVector<JMDBTableColumn> bSets = new JMVector<JMDBTableColumn>();
    JMVector<JMDBTableColumn> bWheres = new JMVector<JMDBTableColumn>();

    // A column may carry only one of the two flags; carrying both is rejected before any SQL is
    // built.
    for (JMDBTableColumn column : columns) {
      if (column.getFlag_Set() && column.getFlag_Where()) {
        throw new SQLException(getTableName(vRow)
            + "." + column.vColumnName + " can't use both Flags ");
      }

      if (column.getFlag_Set()) {
        bSets.add(column);
      }
      if (column.getFlag_Where()) {
        bWheres.add(column);
      }
    }

    // Without at least one SET and one WHERE column the statement would be incomplete, so it is
    // refused.
    if (bSets.size() <= 0 || bWheres.size() <= 0) { throw new SQLException(
        getTableName(vRow) + " Illegal Columns "); }

    StringBuilder Query = new StringBuilder();

    Query.append(" UPDATE ");
    Query.append(getTableName(vRow));
    Query.append(" SET ");

    boolean first = true;
    for (int i = 0; i < bSets.size(); i++) {
      if (first == true) {
        first = false;
      } else {
        Query.append(" , ");
      }

      Query.append(bSets.get(i).vColumnName);

      // Expression columns are written inline and removed so bSets lists only placeholder columns,
      // in order.
      if (bSets.get(i).getSQL() == null) {
        Query.append(" = ? ");
      } else {
        Query.append(" = " + bSets.get(i).getSQL() + " ");

        bSets.remove(i);
        i--;
      }
    }

    Query.append(" WHERE ");

    JMDBTableColumn column;

    first = true;
    for (int i = 0; i < bWheres.size(); i++) {
      if (first == true) {
        first = false;
      } else {
        Query.append(" AND ");
      }

      Query.append(bWheres.get(i).vColumnName);

      if (bWheres.get(i).getSQL() == null) {
        Query.append(" = ? ");
      } else {
        Query.append(" = " + bWheres.get(i).getSQL() + " ");

        bWheres.remove(i--);
      }
    }

    // A limit of 0 or below adds no LIMIT clause.
    if (limit > 0) {
      Query.append(" LIMIT " + limit);
    }

    PreparedStatement ps = createPrepareStatement(Query.toString(),
        -1, hasModified);

    // Example: SET [name, age] and WHERE [id] bind name at 1, age at 2 and id at 3, since WHERE
    // positions start after bSets.size().
    for (int i = 0; i < bSets.size(); i++) {
      column = bSets.get(i);
      setPreparedStatementValue(column, i + 1, ps);
    }

    for (int i = 0; i < bWheres.size(); i++) {
      column = bWheres.get(i);
      setPreparedStatementValue(column, i + 1 + bSets.size(), ps);
    }

    log(ps);

    return ps.executeUpdate();
  }

  /**
   * Only JMDB_bigint columns can receive a generated key; it is read from column 1 of the
   * generated-keys result.
   */
  private void setValueFromResultSetWithAutoIncrement(JMDBTableColumn column,
      ResultSet resultSet) throws SQLException {
    if (column instanceof JMDB_bigint) {
      ((JMDB_bigint) column).set(resultSet.getLong(1));
    } else {
      throw new SQLException("Unknown column");
    }
  }

  /**
   * Re-encodes the string as UTF-8 and walks it one character sequence at a time: sequences of 1
   * to 3 bytes are kept as they are, while longer ones, which UTF-8 uses for characters beyond the
   * Basic Multilingual Plane, are replaced by "□". "a😀" becomes "a□".
   */
  private String replaceUTF84BytesTo1Byte(String str) throws SQLException {
    StringBuilder stringBuilder = new StringBuilder();
    try {
      byte[] bytes = str.getBytes("UTF-8");
      byte remainingByte = 0;
      int currPos = 0;
      // The lead byte's high bits give the sequence length: 0xxxxxxx is 1, 110xxxxx is 2, 1110xxxx
      // is 3 and 11110xxx is 4; the counter then advances by that length to the next lead byte.
      for (currPos = 0; currPos < bytes.length; currPos += remainingByte) {
        if ((bytes[currPos] & 0x80) == 0) {
          remainingByte = 1;
        } else if ((bytes[currPos] & 0xe0) == 0xc0) {
          remainingByte = 2;
        } else if ((bytes[currPos] & 0xf0) == 0xe0) {
          remainingByte = 3;
        } else if ((bytes[currPos] & 0xf8) == 0xf0) {
          remainingByte = 4;
        } else if ((bytes[currPos] & 0xfc) == 0xf8) {
          remainingByte = 5;
        } else if ((bytes[currPos] & 0xfe) == 0xfc) {
          remainingByte = 6;
        } else {
          remainingByte = 7;
        }
        if (remainingByte <= 3) {
          stringBuilder.append(new String(bytes, currPos, remainingByte, "UTF-8"));
        } else {
          stringBuilder.append("□");
        }
      }
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported by the Java platform, so this wrapping keeps the method's
      // checked exception type to SQLException.
      throw new SQLException(e);
    }

    return stringBuilder.toString();
  }

  private void setPreparedStatementValue(JMDBTableColumn column, int pos,
      PreparedStatement ps) throws SQLException {
    // A missing column or one marked null binds SQL NULL and skips the type dispatch.
    if (column == null || column.isNull()) {
      ps.setNull(pos, Types.NULL);
      return;
    }

    if (column instanceof JMDB_bigint) {
      ps.setLong(pos, ((JMDB_bigint) column).get());
    } else if (column instanceof JMDB_bit) {
      ps.setBoolean(pos, ((JMDB_bit) column).get());
    } else if (column instanceof JMDB_char) {
      // Every string-typed column (char, text, longtext, varchar) passes through
      // replaceUTF84BytesTo1Byte before binding.
      ps.setString(pos, replaceUTF84BytesTo1Byte(((JMDB_char) column).get()));
    } else if (column instanceof JMDB_date) {
      ps.setDate(pos, new Date(((JMDB_date) column).get().getTime()));
    } else if (column instanceof JMDB_datetime) {
      ps.setTimestamp(pos, new Timestamp(((JMDB_datetime) column).get().getTime()));
    } else if (column instanceof JMDB_double) {
      ps.setDouble(pos, ((JMDB_double) column).get());
    } else if (column instanceof JMDB_enum) {
      ps.setString(pos, ((JMDB_enum<?>) column).get().name());
    } else if (column instanceof JMDB_float) {
      ps.setFloat(pos, ((JMDB_float) column).get());
    } else if (column instanceof JMDB_int) {
      ps.setInt(pos, ((JMDB_int) column).get());
    } else if (column instanceof JMDB_smallint) {
      ps.setInt(pos, ((JMDB_smallint) column).get());
    } else if (column instanceof JMDB_text) {
      ps.setString(pos, replaceUTF84BytesTo1Byte(((JMDB_text) column).get()));
    } else if (column instanceof JMDB_longtext) {
      ps.setString(pos, replaceUTF84BytesTo1Byte(((JMDB_longtext) column).get()));
    } else if (column instanceof JMDB_timestamp) {
      ps.setTimestamp(pos, new Timestamp(((JMDB_datetime) column).get().getTime()));
    } else if (column instanceof JMDB_tinyint) {
      ps.setInt(pos, ((JMDB_tinyint) column).get());
    } else if (column instanceof JMDB_varchar) {
      ps.setString(pos, replaceUTF84BytesTo1Byte(((JMDB_varchar) column).get()));
    } else if (column instanceof JMDB_mediumblob) {
      ps.setBytes(pos, ((JMDB_mediumblob) column).get());
    } else {
      // A column class with no branch here stops the statement from being bound or executed.
      throw new SQLException("Unknown column");
    }
  }

  /**
   * Reads the row's own declared fields, fills each column object's metadata (owning row, name,
   * and the not-null, primary-key and auto-increment flags) from the field name, and returns the
   * columns sorted by column name.
   */
  private JMVector<JMDBTableColumn> getColumns(JMDBTableRow vRow) {
    JMVector<JMDBTableColumn> columns = new JMVector<JMDBTableColumn>();
    try {
      for (Field field : vRow.getClass().getDeclaredFields()) {
        if (isJMTableColumn(vRow, field)) {
          // A column field must hold an object, since the metadata is written into that object.
          if (field.get(vRow) == null) { throw new IllegalArgumentException(
              "Cannot be null"); }
          JMDBTableColumn column = (JMDBTableColumn) field.get(vRow);

          column.vRow = vRow;
          // For a field "CN_score" the column name is "score" and the flags "CN" mark it not null;
          // a name without "_" makes indexOf return -1 and substring(0, -1) throws.
          column.vColumnName = field.getName().substring(field.getName().indexOf(Prefix_Separator) + 1);
          String ACF = field.getName().substring(0, field.getName().indexOf(Prefix_Separator));
          column.vIsAutoIncrement = ACF.contains(Prefix_AutoIncrement);
          column.vIsNotNull = ACF.contains(Prefix_NotNull);
          column.vIsPrimaryKey = ACF.contains(Prefix_PrimaryKey);

          columns.add(column);
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException(e);
    }
    // Sorting by column name fixes the column order, and with it the SQL text and the placeholder
    // positions, whatever order reflection returns fields in.
    columns.sort(new IJMComparator<JMDBTableColumn>() {
      @Override
      public int compare(JMDBTableColumn t1, JMDBTableColumn t2) {
        return t1.vColumnName.compareTo(t2.vColumnName);
      }
    });

    return columns;
  }

  /**
   * A field counts only if it is not primitive, its value is a JMDBTableColumn and its name starts
   * with "C".
   */
  private boolean isJMTableColumn(JMDBTableRow vRow, Field field) {
    if (field.getType().isPrimitive()) { return false; }

    try {
      // Fields that reflection cannot read from here, such as private ones, throw
      // IllegalAccessException, which is caught, so they are treated as non-columns.
      if (field.get(vRow) instanceof JMDBTableColumn
          && field.getName().startsWith(Prefix_Column)) { return true; }
    } catch (IllegalArgumentException e) {
    } catch (IllegalAccessException e) {}

    return false;
  }

  /**
   * 設定されている値からデータベーステーブルを削除します。
   * DELETE FROM TableRow.Table WHERE { Column1=@ Val1, Column2=@ Val2, Column3=@
   * Val3 }
   *
   * @param vRow 削除するtableオブジェクト DBから読み込むテーブルデータを持つTableRowを設定して下さい。
   *          例えば、DBのシンプルなテーブル名がTestTableの場合、TestTableRowのような形です。
   * @return 削除できたデータの行数を返します。
   * @throws SQLException SQL例外
   */
  public int deleteFromTable(JMDBTableRow vRow) throws SQLException {
    // Builds DELETE with WHERE from the where-flagged columns joined by AND; unlike the insert and
    // update paths, expression columns stay in bWheres and are skipped at binding time.
    JMVector<JMDBTableColumn> columns = getColumns(vRow);

    if (columns.size() <= 0) { throw new IllegalArgumentException(
        getTableName(vRow) + " Illegal Columns"); }

    JMVector<JMDBTableColumn> bWheres = new JMVector<JMDBTableColumn>();

    for (JMDBTableColumn column : columns) {
      if (column.getFlag_Where()) {
        bWheres.add(column);
      }
    }

    // Without any WHERE column the statement is refused, so no unconditional DELETE is built here.
    if (bWheres.size() <= 0) { throw new IllegalArgumentException(
        getTableName(vRow) + " Illegal Columns "); }

    StringBuilder query = new StringBuilder();

    query.append(" DELETE FROM ");
    query.append(getTableName(vRow));
    query.append(" WHERE ");

    for (int i = 0; i < bWheres.size(); i++) {
      if (i > 0) {
        query.append(" AND ");
      }

      query.append(bWheres.get(i).vColumnName);
      if (bWheres.get(i).getSQL() == null) {
        query.append(" = ? ");
      } else {
        query.append(" = " + bWheres.get(i).getSQL() + " ");
      }
    }

    // Goes through createPrepareStatement, so it counts as a modification and commits first when
    // an isolation level is set.
    PreparedStatement ps = createPrepareStatement(query.toString());

    // Only placeholder columns are bound; a column with its own SQL expression is written inline.
    for (int i = 0, pos = 0; i < bWheres.size(); i++) {
      JMDBTableColumn column = bWheres.get(i);
      if (column.getSQL() == null) setPreparedStatementValue(column, ++pos, ps);
    }

    log(ps);

    return ps.executeUpdate();
  }

  /**
   * A SQL NULL timestamp gives 0; the caller then checks wasNull and marks the column null.
   */
  private long getDateTime(ResultSet resultSet, String columnLabel) throws SQLException {
    Timestamp timestamp = resultSet.getTimestamp(columnLabel);
    if (timestamp != null) { return timestamp.getTime(); }
    return 0;
  }

  private long getTimeStamp(ResultSet resultSet, String columnLabel) throws SQLException {
    Timestamp timestamp = resultSet.getTimestamp(columnLabel);
    if (timestamp != null) { return timestamp.getTime(); }
    return 0;
  }

  /**
   * SQLの実行結果からデータを読み込みます。
   *
   * @param vRow 読み込むtableオブジェクト DBから読み込むテーブルデータを持つTableRowを設定して下さい。
   *          例えば、DBのシンプルなテーブル名がTestTableの場合、TestTableRowのような形です。
   * @param resultSet SQLの実行結果を設定して下さい。
   * @throws SQLException SQL例外
   */
  public void setColumnValuesFromResultSet(JMDBTableRow vRow, ResultSet resultSet)
      throws SQLException {
    // Copies values from the current row of resultSet into the row's column objects, matching by
    // column name and skipping columns the result does not contain.
    ResultSetMetaData metaData = resultSet.getMetaData();
    int columnCount = metaData.getColumnCount();
    Set<String> columnNames = new HashSet<String>();
    int i;

    // Names come from getColumnName, the underlying column name, so an alias in the SELECT does
    // not match a field here.
    for (i = 1; i < columnCount + 1; i++) {
      columnNames.add(metaData.getColumnName(i));
    }

    JMDBTableColumn column;

    for (JMDBTableColumn column2 : getColumns(vRow)) {
      column = column2;
      if (!columnNames.contains(column.vColumnName)) {
        continue;
      }

      // The getter matches the column class; string and enum columns use setFromDB, the rest use
      // set.
      if (column instanceof JMDB_bigint) {
        ((JMDB_bigint) column).set(resultSet.getLong(column.vColumnName));
      } else if (column instanceof JMDB_bit) {
        ((JMDB_bit) column).set(resultSet.getBoolean(column.vColumnName));
      } else if (column instanceof JMDB_char) {
        ((JMDB_char) column).setFromDB(resultSet.getString(column.vColumnName));
      } else if (column instanceof JMDB_date) {
        ((JMDB_date) column).set(getDateTime(resultSet, column.vColumnName));
      } else if (column instanceof JMDB_datetime) {
        ((JMDB_datetime) column).set(getDateTime(resultSet, column.vColumnName));
      } else if (column instanceof JMDB_double) {
        ((JMDB_double) column).set(resultSet.getDouble(column.vColumnName));
      } else if (column instanceof JMDB_enum) {
        ((JMDB_enum<?>) column).setFromDB(resultSet.getString(column.vColumnName));
      } else if (column instanceof JMDB_float) {
        ((JMDB_float) column).set(resultSet.getFloat(column.vColumnName));
      } else if (column instanceof JMDB_int) {
        ((JMDB_int) column).set(resultSet.getInt(column.vColumnName));
      } else if (column instanceof JMDB_smallint) {
        ((JMDB_smallint) column).set(resultSet.getShort(column.vColumnName));
      } else if (column instanceof JMDB_text) {
        ((JMDB_text) column).setFromDB(resultSet.getString(column.vColumnName));
      } else if (column instanceof JMDB_longtext) {
        ((JMDB_longtext) column).setFromDB(resultSet.getString(column.vColumnName));
      } else if (column instanceof JMDB_timestamp) {
        ((JMDB_timestamp) column).set(getTimeStamp(resultSet, column.vColumnName));
      } else if (column instanceof JMDB_tinyint) {
        ((JMDB_tinyint) column).set(resultSet.getByte(column.vColumnName));
      } else if (column instanceof JMDB_varchar) {
        ((JMDB_varchar) column).setFromDB(resultSet.getString(column.vColumnName));
      } else if (column instanceof JMDB_mediumblob) {
        ((JMDB_mediumblob) column).set(resultSet.getBytes(column.vColumnName));
      } else {
        // 未知
        throw new SQLException("unknown col " + column);
      }

      // Nullチェック
      if (resultSet.wasNull()) {
        // wasNull refers to the getter just called, so a SQL NULL that getLong turned into 0 or
        // getString into null ends up as a null column.
        column.setNull();
      }
    }
  }

  /**
   * Compares against column labels, so aliases from "AS" match; the metadata is scanned from the
   * start on every call.
   */
  private boolean isExistColumn(ResultSet resultSet, String colName)
      throws SQLException {
    ResultSetMetaData metaData = resultSet.getMetaData();
    for (int i = 1; i < metaData.getColumnCount() + 1; i++) {
      if (metaData.getColumnLabel(i).compareTo(colName) == 0) { return true; }
    }
    return false;
  }

  /**
   * @param jMStructure 読み込み先
   * @param rs SQLの実行結果 ResultSet データ
   * @throws SQLException SQL例外
   */
  public void setValuesFromResultSet(JMStructure jMStructure, ResultSet rs)
      throws SQLException {
    // An empty prefix means the column name is the field name without its first character.
    setValuesFromResultSet(jMStructure, "", rs);
  }

  /**
   * @param jMStructure 読み込み先
   * @param prefix カラム名に付与されている接頭辞
   * @param rs SQLの実行結果 ResultSet データ
   * @throws SQLException SQL例外
   */
  public void setValuesFromResultSet(JMStructure jMStructure, String prefix,
      ResultSet rs) throws SQLException {
    // Fills the public, non-static, non-final fields of jMStructure from the current row of rs.
    // Field "mUserId" with prefix "u_" reads column "u_UserId"; a field with no such column label
    // is left untouched.
    Field field;
    Timestamp ts;
    String str;
    IJMDB_bigint bigint;
    Object obj;

    for (Field field1 : getFields(jMStructure)) {
      field = field1;
      if (isExistColumn(rs, prefix + field.getName().substring(1))) {
        try {
          // For JMDate, String and enum fields a SQL NULL leaves the field's previous value in
          // place instead of clearing it.
          if (JMDate.class.isAssignableFrom(field.getType())) {
            ts = rs.getTimestamp(prefix + field.getName().substring(1));
            if (ts != null) {
              field.set(jMStructure, new JMDate(ts.getTime()));
            }
          } else if (String.class.isAssignableFrom(field.getType())) {
            str = rs.getString(prefix + field.getName().substring(1));
            if (str != null) {
              field.set(jMStructure, str);
            }
          } else if (IJMDB_bigint.class.isAssignableFrom(field.getType())) {
            // A bigint field must already hold an object; its value is set through setJMDB_bigint,
            // and a null field is skipped.
            bigint = (IJMDB_bigint) field.get(jMStructure);
            if (bigint != null) {
              bigint.setJMDB_bigint(rs.getLong(
                  prefix + field.getName().substring(1)));
            }
          } else if (field.getType().isEnum()) {
            obj = rs.getString(prefix + field.getName().substring(1));
            if (obj != null) {
              // Enum.valueOf throws IllegalArgumentException for an unknown name, and the catch
              // below wraps it with the field.
              field.set(jMStructure, Enum.valueOf((Class<Enum>) field.getType(),
                  (String) obj));
            }
          } else {
            // Primitive fields are set directly, so a SQL NULL becomes the getter's JDBC default
            // of 0 or false; field types matching no branch are left unchanged.
            if (field.getType().equals(boolean.class)) {
              field.setBoolean(jMStructure,
                  rs.getBoolean(prefix + field.getName().substring(1)));
            } else if (field.getType().equals(byte.class)) {
              field.setByte(jMStructure,
                  rs.getByte(prefix + field.getName().substring(1)));
            } else if (field.getType().equals(short.class)) {
              field.setShort(jMStructure,
                  rs.getShort(prefix + field.getName().substring(1)));
            } else if (field.getType().equals(int.class)) {
              field.setInt(jMStructure,
                  rs.getInt(prefix + field.getName().substring(1)));
            } else if (field.getType().equals(long.class)) {
              field.setLong(jMStructure,
                  rs.getLong(prefix + field.getName().substring(1)));
            } else if (field.getType().equals(float.class)) {
              field.setFloat(jMStructure,
                  rs.getFloat(prefix + field.getName().substring(1)));
            } else if (field.getType().equals(double.class)) {
              field.setDouble(jMStructure,
                  rs.getDouble(prefix + field.getName().substring(1)));
            }
          }
        } catch (Throwable ex) {
          // Any failure, including a reflective one, is rethrown as IllegalStateException naming
          // the field.
          throw new IllegalStateException("Field " + field, ex);
        }
      }
    }
  }

  /**
   * getFields returns public fields, inherited ones included; names starting with "this$" and
   * final or static fields are left out, so only writable instance fields remain.
   */
  private JMVector<Field> getFields(JMStructure type) {
    JMVector<Field> fields = new JMVector<Field>();
    for (Field field : type.getClass().getFields()) {
      if (field.getName().startsWith("this$")) {
        continue;
      } else if (Modifier.isFinal(field.getModifiers())) {
        continue;
      } else if (Modifier.isStatic(field.getModifiers())) {
        continue;
      } else if (Modifier.isPublic(field.getModifiers())) {
        fields.add(field);
      }
    }
    return fields;
  }

  /**
   * Collects column, table, where and extra clause strings plus positional arguments, then either
   * renders them for display (getQuery) or runs them as a parameterized query (executeQuery).
   */
  public class SelectQuery2 {

    private JMVector<String> mColumns = new JMVector<String>();
    private JMVector<String> mTables  = new JMVector<String>();
    private JMVector<String> mWheres  = new JMVector<String>();
    private JMVector<String> mExtras  = new JMVector<String>();
    private JMVector<Object> mArgs    = new JMVector<Object>();

    public SelectQuery2() {}

    public void add1Columns(String... columnStrings) {
      for (int i = 0; i < columnStrings.length; i++) {
        mColumns.add(columnStrings[i]);
      }
    }

    public void add2Tables(String... tableStrings) {
      for (int i = 0; i < tableStrings.length; i++) {
        mTables.add(tableStrings[i]);
      }
    }

    /**
     * Appends "column operator ?" and records arg, so argument order follows the order of these
     * calls together with addArg.
     */
    public void add3Where(String column, JMDBCondition condition, Object arg) {
      mWheres.add(column + condition.mSQL + addArg(arg));
    }

    public void add3Wheres(String... wheresStrings) {
      for (int i = 0; i < wheresStrings.length; i++) {
        mWheres.add(wheresStrings[i]);
      }
    }

    public void add4Extras(String... extrasStrings) {
      for (int i = 0; i < extrasStrings.length; i++) {
        mExtras.add(extrasStrings[i]);
      }
    }

    /**
     * Records the value and returns "?" for the caller to embed in a clause; placeholders must
     * appear in the text in the same order the values were added.
     */
    public String addArg(Object value) {
      mArgs.add(value);
      return "?";
    }

    /**
     * Decides how a later table joins the FROM list: entries starting with "(" or containing no
     * "JOIN " get a comma, JOIN clauses get only a newline; "users u" then "LEFT JOIN posts p ON
     * p.uid = u.id" gives no comma between them.
     */
    private boolean isNotJoin(String table) {
      if (table.trim().startsWith("(")) { return true; }
      return table.trim().contains("JOIN ") == false;
    }

    /**
     * Renders the same text executeQuery would run, but with each argument's toString substituted
     * for a "?"; values are inserted without quoting.
     */
    public String getQuery() {
      StringBuilder stringBuilder = new StringBuilder();

      stringBuilder.append(" SELECT\n");
      for (int i = 0; i < mColumns.size(); i++) {
        stringBuilder.append("        " + mColumns.get(i).trim());
        if (i < mColumns.size() - 1) {
          stringBuilder.append(", ");
        }
        stringBuilder.append("\n");
      }

      stringBuilder.append("   FROM");

      for (int i = 0; i < mTables.size(); i++) {
        if (i > 0 && isNotJoin(mTables.get(i).trim())) {
          stringBuilder.append(", \n");
        } else {
          stringBuilder.append("\n");
        }

        stringBuilder.append("        " + mTables.get(i).trim());
      }

      stringBuilder.append("\n");

      for (int i = 0; i < mWheres.size(); i++) {
        if (i == 0) {
          stringBuilder.append("  WHERE ");
        } else {
          stringBuilder.append("    AND ");
        }

        stringBuilder.append(mWheres.get(i).trim() + "\n");
      }

      for (int i = 0; i < mExtras.size(); i++) {
        stringBuilder.append(" " + mExtras.get(i).trim() + "\n");
      }

      for (int i = 0; i < mArgs.size(); i++) {
        // Each pass replaces the first remaining "?" anywhere in the text, so with args (5, "x")
        // "a = ? AND b = ?" becomes "a = 5 AND b = x".
        int pos = stringBuilder.indexOf("?");
        stringBuilder.replace(pos, pos + 1, mArgs.get(i).toString());
      }

      return stringBuilder.toString();
    }

    /**
     * Builds the same SELECT text as getQuery but leaves the placeholders in place and binds mArgs
     * through the outer executeQuery.
     */
    public ResultSet executeQuery() throws SQLException {
      StringBuilder stringBuilder = new StringBuilder();

      stringBuilder.append(" SELECT\n");
      for (int i = 0; i < mColumns.size(); i++) {
        stringBuilder.append("        " + mColumns.get(i).trim());
        if (i < mColumns.size() - 1) {
          stringBuilder.append(", ");
        }
        stringBuilder.append("\n");
      }

      stringBuilder.append("   FROM");
      for (int i = 0; i < mTables.size(); i++) {
        if (i > 0 && isNotJoin(mTables.get(i))) {
          stringBuilder.append(", \n");
        } else {
          stringBuilder.append("\n");
        }

        stringBuilder.append("        " + mTables.get(i).trim());
      }
      stringBuilder.append("\n");

      for (int i = 0; i < mWheres.size(); i++) {
        if (i == 0) {
          stringBuilder.append("  WHERE ");
        } else {
          stringBuilder.append("    AND ");
        }

        stringBuilder.append(mWheres.get(i).trim() + "\n");
      }

      for (int i = 0; i < mExtras.size(); i++) {
        stringBuilder.append(" " + mExtras.get(i).trim() + "\n");
      }

      // With arguments, the varargs executeQuery binds them via setArgs, so each must be one of
      // the types setArgs handles.
      if (mArgs.size() > 0) {
        return JMDatabase.this.executeQuery(stringBuilder.toString(), mArgs.toArray());
      } else {
        return JMDatabase.this.executeQuery(stringBuilder.toString());
      }

    }
  }

  /**
   * Builds UPDATE for the table named by the row class's simple name from raw SET fragments, WHERE
   * fragments joined by AND, extra clauses and positional arguments.
   */
  public class UpdateQuery2 {

    private Class<? extends JMDBTableRow> mTable;
    private JMVector<String>              mColumns = new JMVector<String>();
    private JMVector<String>              mWheres  = new JMVector<String>();
    private JMVector<String>              mExtras  = new JMVector<String>();
    private JMVector<Object>              mArgs    = new JMVector<Object>();

    public UpdateQuery2(Class<? extends JMDBTableRow> table) {
      mTable = table;
    }

    /**
     * Returns the live list, so changes made through it affect the statement executeUpdate builds.
     */
    public JMVector<String> getColumns() {
      return mColumns;
    }

    public JMVector<String> getWheres() {
      return mWheres;
    }

    public JMVector<String> getExtras() {
      return mExtras;
    }

    public JMVector<Object> getArgs() {
      return mArgs;
    }

    public Class<? extends JMDBTableRow> getTable() {
      return mTable;
    }

    public void add1Sets(String... setsStrings) {
      for (int i = 0; i < setsStrings.length; i++) {
        mColumns.add(setsStrings[i]);
      }
    }

    public void add2Wheres(String... wheresStrings) {
      for (int i = 0; i < wheresStrings.length; i++) {
        mWheres.add(wheresStrings[i]);
      }
    }

    public void add3Extras(String... extrasStrings) {
      for (int i = 0; i < extrasStrings.length; i++) {
        mExtras.add(extrasStrings[i]);
      }
    }

    /**
     * Adds the value and returns "?" for embedding; values bind in the order they were added.
     */
    public String addArg(Object arg) {
      mArgs.add(arg);
      return "?";
    }

    /**
     * Joins SET fragments with commas and WHERE fragments with AND; without any argument it uses
     * the unparameterized executeUpdate overload.
     */
    public int executeUpdate() throws SQLException {
      StringBuilder stringBuilder = new StringBuilder();

      stringBuilder.append(" UPDATE " + mTable.getSimpleName() + " SET \n");

      for (int i = 0; i < mColumns.size(); i++) {
        stringBuilder.append("        " + mColumns.get(i).trim());
        if (i < mColumns.size() - 1) {
          stringBuilder.append(", ");
        }
        stringBuilder.append("\n");
      }

      for (int i = 0; i < mWheres.size(); i++) {
        if (i == 0) {
          stringBuilder.append("  WHERE ");
        } else {
          stringBuilder.append("    AND ");
        }

        stringBuilder.append(mWheres.get(i).trim() + "\n");
      }

      for (int i = 0; i < mExtras.size(); i++) {
        stringBuilder.append(" " + mExtras.get(i).trim() + "\n");
      }

      if (mArgs.size() > 0) {
        return JMDatabase.this.executeUpdate(stringBuilder.toString(), mArgs.toArray());
      } else {
        return JMDatabase.this.executeUpdate(stringBuilder.toString());
      }
    }
  }

  /**
   * Builds INSERT for the table named by the row class's simple name from parallel column and
   * value lists, with an optional ON DUPLICATE KEY UPDATE list of raw fragments.
   */
  public class InsertQuery2 {

    private Class<? extends JMDBTableRow> mTable;
    private JMVector<String>              mColumns        = new JMVector<String>();
    private JMVector<String>              mValues         = new JMVector<String>();
    private JMVector<Object>              mArgs           = new JMVector<Object>();
    private JMVector<String>              mOnDuplicateKeys = new JMVector<String>();

    public InsertQuery2(Class<? extends JMDBTableRow> table) {
      mTable = table;
    }

    public JMVector<String> getColumns() {
      return mColumns;
    }

    public JMVector<String> getValues() {
      return mValues;
    }

    public JMVector<Object> getArgs() {
      return mArgs;
    }

    public JMVector<String> getOnDuplicateKeys() {
      return mOnDuplicateKeys;
    }

    public Class<? extends JMDBTableRow> getTable() {
      return mTable;
    }

    /**
     * The column and its "?" are added together, keeping mColumns and mValues aligned by index.
     */
    public void add1ColAndArg(String column, Object arg) {
      mColumns.add(column);
      mValues.add(addArg(arg));
    }

    /**
     * The SQL text is placed in the VALUES list verbatim and consumes no argument.
     */
    public void add1ColAndSQL(String column, String sql) {
      mColumns.add(column);
      mValues.add(sql);
    }

    public void add2OnDuplicateKeys(String... onDuplicateKeysStrings) {
      for (int i = 0; i < onDuplicateKeysStrings.length; i++) {
        mOnDuplicateKeys.add(onDuplicateKeysStrings[i]);
      }
    }

    public String addArg(Object arg) {
      mArgs.add(arg);
      return "?";
    }

    /**
     * Column i is paired with value i; the last entry of each list closes its parenthesis, so at
     * least one column is expected.
     */
    public int executeUpdate() throws SQLException {
      StringBuilder stringBuilder = new StringBuilder();

      stringBuilder.append(" INSERT INTO " + mTable.getSimpleName() + " ( \n");

      for (int i = 0; i < mColumns.size(); i++) {
        stringBuilder.append("   " + mColumns.get(i).trim());
        if (i < mColumns.size() - 1) {
          stringBuilder.append(", ");
        } else {
          stringBuilder.append(") ");
        }
        stringBuilder.append("\n");
      }

      stringBuilder.append(" VALUES ( \n");
      for (int i = 0; i < mColumns.size(); i++) {
        stringBuilder.append("   " + mValues.get(i));
        if (i < mColumns.size() - 1) {
          stringBuilder.append(", ");
        } else {
          stringBuilder.append(") ");
        }
        stringBuilder.append("\n");
      }

      // Update fragments are written verbatim and joined by commas; they may contain "?"
      // placeholders added through addArg.
      if (mOnDuplicateKeys.size() > 0) {
        stringBuilder.append(" ON DUPLICATE KEY UPDATE \n");

        for (int i = 0; i < mOnDuplicateKeys.size(); i++) {
          stringBuilder.append("   " + mOnDuplicateKeys.get(i).trim());
          if (i < mOnDuplicateKeys.size() - 1) {
            stringBuilder.append(", ");
          }
          stringBuilder.append("\n");
        }
      }

      // Any column makes this take the parameterized path even when every value is inline SQL, in
      // which case the argument array is empty.
      if (mValues.size() > 0) {
        return JMDatabase.this.executeUpdate(stringBuilder.toString(), mArgs.toArray());
      } else {
        return JMDatabase.this.executeUpdate(stringBuilder.toString());
      }
    }
  }

  public enum TriggerType {
    Same, Count
  }

}
