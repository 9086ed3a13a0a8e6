/*
 * Wraps one lazily opened JDBC connection and maps row objects to SQL statements through
 * reflection. A connector supplies either a normal or a master connection. The database object
 * keeps one JMConnection at a time: it re-creates it when the master flag is raised or the
 * isolation level changes after use, and reapplies the transaction and isolation settings on each
 * open. Statements are prepared through JMConnection, which records every statement and result set
 * so close can release them; JMPreparedStatement binds arguments and flags the connection as
 * queried or modified. Row classes expose columns as fields whose names carry flag letters before
 * an underscore, and insert, update, delete and the result-set fillers all read those names.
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
import java.util.HashMap;
import java.util.HashSet;

public class JMDatabase2 implements Closeable {
  /**
   * With no custom logger, messages and exceptions go straight to JMLog.
   */
  public JMDatabase2(IJMDBConnector pDBConnector) {
    this(pDBConnector, null);
  }

  public JMDatabase2(IJMDBConnector pDBConnector, IJMDBLogger pLogger) {
    mDBConnector = pDBConnector;
    mLogger = pLogger;
  }

  /**
   * With a custom logger each message is prefixed with the current date-time string and a closing
   * bracket; otherwise JMLog.lib receives the bare message.
   */
  private void log(String pMsg) {
    if (mLogger == null) JMLog.lib(pMsg);
    else mLogger.log(JMDate.getCurrentDateTimeString() + "] " + pMsg);
  }

  /**
   * With a custom logger the exception goes both to that logger and to JMLog, and the logger is
   * marked bad, so a failed commit or close shows up as a bad status.
   */
  private void log(Throwable pEx) {
    if (mLogger == null) JMLog.ex(pEx);
    else {
      mLogger.log(pEx);
      mLogger.setBadStatus(true);
      JMLog.ex(pEx, null);
    }
  }

  private final IJMDBConnector mDBConnector;
  private final IJMDBLogger mLogger;
  /**
   * Opened on the first getConnection and cleared by close or by settings that need a fresh
   * connection; null means no connection is open.
   */
  private JMConnection mJMConnection = null;
  /**
   * Once true, it stays true until setExecuteToMasterDB(false) is called. executeUpdate raises it,
   * so every later query on this object also targets the master connection.
   */
  private boolean mExecuteToMasterDB = false;
  /**
   * Kept so the level can be reapplied whenever a new connection is opened.
   */
  private String mIsolationLevel = null;
  private boolean mUseTransaction = false;
  /**
   * Filled with raw counters before a debugged query; after the query each entry is overwritten
   * with its increase.
   */
  private HashMap<String, Integer> mMySQLStatus = null;
  /**
   * Each entry names a session status variable and the largest increase per query that is logged
   * without a warning.
   */
  private static final MySQLStatus[] MustCheckStatus =
      new MySQLStatus[] {new MySQLStatus("Handler_read_key", 1000), new MySQLStatus("Handler_read_rnd", 100),
          new MySQLStatus("Handler_read_rnd_next", 5000), new MySQLStatus("Select_full_join", 0),
          new MySQLStatus("Select_full_range_join", 0), new MySQLStatus("Select_scan", 1)};

  /**
   * Asking for the master only ever raises the flag, never lowers it. On first open the chosen
   * connection is wrapped, then the stored settings are reapplied. Because mJMConnection is
   * already set at that point, setUseTransaction reaches the real connection, and
   * setIsolationLevel sees unused flags and sends the SET statement instead of closing.
   */
  public JMConnection getConnection(boolean pExecuteMasterDB) throws SQLException {
    if (pExecuteMasterDB) setExecuteToMasterDB(true);
    if (mJMConnection == null) {
      if (!mExecuteToMasterDB) mJMConnection = new JMConnection(this, mDBConnector.createConnection());
      else mJMConnection = new JMConnection(this, mDBConnector.createConnectionMasterDB());
      if (mUseTransaction) setUseTransaction(true);
      if (mIsolationLevel != null) setIsolationLevel(mIsolationLevel);
    }
    return mJMConnection;
  }

  /**
   * An open non-master connection is dropped only when switching to the master and the connector
   * actually has one, so the next getConnection opens the master. Without a master the current
   * connection stays in use. Lowering the flag never closes anything.
   */
  public void setExecuteToMasterDB(boolean pExecuteToMasterDB) throws SQLException {
    if (mJMConnection != null) {
      if (!mExecuteToMasterDB && pExecuteToMasterDB && mDBConnector.hasMasterDB()) {
        mJMConnection.close();
        mJMConnection = null;
      }
    }
    mExecuteToMasterDB = pExecuteToMasterDB;
  }

  /**
   * If the current connection has already run any statement, it is closed so the new level starts
   * on a fresh connection that getConnection sets up later. Otherwise the level is sent right away
   * on the open connection; with no connection it is only stored.
   */
  public void setIsolationLevel(String pIsolation) throws SQLException {
    if (hasBeenQueried() || hasBeenModified()) {
      if (mJMConnection != null) {
        mJMConnection.close();
        mJMConnection = null;
      }
    }
    if (mJMConnection != null) executeQuery("SET TRANSACTION ISOLATION LEVEL " + pIsolation);
    mIsolationLevel = pIsolation;
  }

  /**
   * Transaction mode means auto-commit off. With no open connection the flag is only stored, and
   * getConnection applies it later.
   */
  public void setUseTransaction(boolean pUseTransaction) throws SQLException {
    if (mJMConnection != null) mJMConnection.setAutoCommit(!pUseTransaction);
    mUseTransaction = pUseTransaction;
  }

  @Override
  public void close() {
    if (mJMConnection == null) return;
    try {
      mJMConnection.close();
    } catch (SQLException e) {
      log(e);
    } finally {
      // Clearing the field in finally leaves the object ready to open a new connection even when
      // the close failed; that failure is only logged.
      mJMConnection = null;
    }
  }

  /**
   * Only in transaction mode. Failures are logged, not thrown, and mark a custom logger's status as bad.
   */
  public void commit() {
    if (mJMConnection == null) return;
    if (mUseTransaction) {
      try {
        mJMConnection.commit();
      } catch (SQLException e) {
        log(e);
      }
    }
  }

  /**
   * Like commit, it does nothing without an open connection or outside transaction mode. A failed
   * rollback goes straight to JMLog and does not mark a custom logger bad.
   */
  public void rollback() {
    if (mJMConnection == null) return;
    if (mUseTransaction) {
      try {
        mJMConnection.rollback();
      } catch (SQLException e) {
        JMLog.ex(e);
      }
    }
  }

  /**
   * Returns false until a connection exists. The flag belongs to the connection, so it starts over
   * whenever a new one is opened.
   */
  public boolean hasBeenQueried() throws SQLException {
    if (mJMConnection == null) return false;
    return mJMConnection.mHasBeenQueried;
  }

  public boolean hasBeenModified() throws SQLException {
    if (mJMConnection == null) return false;
    return mJMConnection.mHasBeenModified;
  }

  /**
   * Short aliases; each call builds a new query object bound to this database.
   */
  public Query_Select qs() throws SQLException {
    return querySelect();
  }

  public Query_Select querySelect() throws SQLException {
    return new Query_Select(this);
  }

  public Query_Insert qi(Class<? extends JMDBTableRow> pRowClass) throws SQLException {
    return queryInsert(pRowClass);
  }

  public Query_Insert queryInsert(Class<? extends JMDBTableRow> pRowClass) throws SQLException {
    return new Query_Insert(this, pRowClass);
  }

  public Query_Update qu(Class<? extends JMDBTableRow> pRowClass) throws SQLException {
    return queryUpdate(pRowClass);
  }

  public Query_Update queryUpdate(Class<? extends JMDBTableRow> pRowClass) throws SQLException {
    return new Query_Update(this, pRowClass);
  }

  public Query_Delete qd(Class<? extends JMDBTableRow> pRowClass) throws SQLException {
    return queryDelete(pRowClass);
  }

  public Query_Delete queryDelete(Class<? extends JMDBTableRow> pRowClass) throws SQLException {
    return new Query_Delete(this, pRowClass);
  }

  /**
   * While debugging, runs SHOW SESSION STATUS before and after the query to measure how much the
   * listed counters grew. Example: Handler_read_rnd_next at 120 before and 5200 after gives 5080,
   * which is above 5000, so a warning is logged and a custom logger is marked bad. The returned
   * ResultSet is tracked by the connection and is closed when the connection closes.
   */
  public ResultSet executeQuery(String pSQLString, Object... pArgs) throws SQLException {
    if (JMLog.isDebugging()) {
      mMySQLStatus = new HashMap<String, Integer>();
      ResultSet rs = getConnection(false).createPrepareStatement(" SHOW SESSION STATUS; ", -1)
          .executeQuery();
      // Only variables named in MustCheckStatus are kept; values are read as double and truncated
      // to int.
      while (rs.next()) {
        String varname = rs.getString(1);
        for (MySQLStatus s : MustCheckStatus) {
          if (varname.compareTo(s.mVariableName) == 0) {
            mMySQLStatus.put(varname, (int) rs.getDouble(2));
            break;
          }
        }
      }
    }
    ResultSet rs = getConnection(false).createPrepareStatement(pSQLString, -1, pArgs)
        .executeQuery();
    // The map exists only after some debugging pass, and this second phase runs only while
    // debugging is still on.
    if (mMySQLStatus != null && JMLog.isDebugging()) {
      ResultSet statusrs = getConnection(false).createPrepareStatement(" SHOW SESSION STATUS; ", -1)
          .executeQuery();
      log(" -- Result MySQL Session Status");
      while (statusrs.next()) {
        String varname = statusrs.getString(1);
        for (MySQLStatus s : MustCheckStatus) {
          if (varname.compareTo(s.mVariableName) == 0) {
            // Replaces the raw counter with its increase since the first snapshot.
            mMySQLStatus.put(varname, (int) (statusrs.getDouble(2) - (double) mMySQLStatus.get(varname)));
            if (mMySQLStatus.get(varname) > s.mMaxValue) {
              log("\t" + varname + ": " + String.valueOf(mMySQLStatus.get(varname)) + " > " + s.mMaxValue
                  + " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
              if (mLogger != null) mLogger.setBadStatus(true);
            } else
              log("\t" + varname + ": " + String.valueOf(mMySQLStatus.get(varname)));
            break;
          }
        }
      }
    }
    return rs;
  }

  /**
   * Updates always target the master: getConnection(true) raises the flag, which can close a
   * non-master connection and open the master. With an isolation level set, pending work is
   * committed first, and createPrepareStatement commits again.
   */
  public int executeUpdate(String pSQLString, Object... pArgs) throws SQLException {
    if (mIsolationLevel != null) commit();

    return getConnection(true).createPrepareStatement(pSQLString, -1, pArgs).executeUpdate();
  }

  /**
   * Owns one JDBC connection, every statement and result set made through it, and the flags that
   * tell the outer object whether it has been used.
   */
  private static class JMConnection {
    private JMConnection(JMDatabase2 pJMDatabase, Connection pConnection) {
      mJMDatabase2 = pJMDatabase;
      mConnection = pConnection;
    }

    private void log(String pMsg) {
      mJMDatabase2.log("JMConnection] " + pMsg);
    }

    /**
     * Set by JMPreparedStatement on each execute and never cleared, so they cover the whole life
     * of this connection.
     */
    private boolean mHasBeenQueried = false;
    public boolean mHasBeenModified = false;
    private final JMDatabase2 mJMDatabase2;
    private final Connection mConnection;

    public void setHasBeenQueried(boolean pHasBeenQueried) {
      mHasBeenQueried = pHasBeenQueried;
    }

    public void setHasBeenModified(boolean pHasBeenModified) {
      mHasBeenModified = pHasBeenModified;
    }

    /**
     * These grow for the connection's lifetime; entries are released only by closeResources.
     */
    private JMVector<Statement> mStatements = new JMVector<Statement>();
    private JMVector<ResultSet> mResultSets = new JMVector<ResultSet>();

    private JMPreparedStatement createPrepareStatement(String pSQLString, int pAutoGeneratedKeys, Object... pArgs)
        throws SQLException {
      // With an isolation level set, any open transaction is committed before each new statement
      // is prepared.
      if (mJMDatabase2.mIsolationLevel != null) mJMDatabase2.commit();

      JMPreparedStatement ps = null;
      if (pAutoGeneratedKeys < 0) ps = new JMPreparedStatement(this, mConnection.prepareStatement(pSQLString));
      else ps = new JMPreparedStatement(this, mConnection.prepareStatement(pSQLString, pAutoGeneratedKeys));
      if (pArgs != null && pArgs.length > 0) ps.setArgs(pArgs);
      return ps;
    }

    /**
     * Each close is tried on its own and errors are swallowed, so one failing statement or result
     * set doesn't stop the rest. Closing a JDBC statement also closes its current result set,
     * which the isClosed check then skips.
     */
    public void closeResources() {
      for (int i = 0; i < mStatements.size(); i++) {
        try {
          if (!mStatements.get(i).isClosed()) mStatements.get(i).close();
        } catch (Throwable e) {
        }
      }
      for (int i = 0; i < mResultSets.size(); i++) {
        try {
          if (!mResultSets.get(i).isClosed()) mResultSets.get(i).close();
        } catch (Throwable e) {
        }
      }
    }

    /**
     * Commit and rollback are skipped in auto-commit mode, where JDBC rejects them.
     */
    public void commit() throws SQLException {
      if (!mConnection.getAutoCommit()) mConnection.commit();
    }

    public void rollback() throws SQLException {
      if (!mConnection.getAutoCommit()) mConnection.rollback();
    }

    public void setAutoCommit(boolean pAutoCommit) throws SQLException {
      mConnection.setAutoCommit(pAutoCommit);
    }

    /**
     * Pending work is committed and auto-commit restored before the connection closes. The finally
     * block closes the connection even if that commit fails, and the exception still reaches the
     * caller.
     */
    public void close() throws SQLException {
      closeResources();
      if (!mConnection.isClosed()) {
        try {
          commit();
          setAutoCommit(true);
        } finally {
          mConnection.close();
        }
      }
    }
  }

  private static class JMPreparedStatement {
    private JMPreparedStatement(JMConnection pJMConnection, PreparedStatement pPreparedStatement) {
      mJMConnection = pJMConnection;
      mPreparedStatement = pPreparedStatement;
      // Registering here means every prepared statement is closed along with its connection.
      mJMConnection.mStatements.add(mPreparedStatement);
    }

    private void log(String pMsg) {
      mJMConnection.log("JMPreparedStatement] " + pMsg);
    }

    private final JMConnection mJMConnection;
    private final PreparedStatement mPreparedStatement;

    /**
     * Marks the connection as queried, then logs the master flag and the driver's toString text
     * after its first colon; with no colon, indexOf gives -1 and the whole string is kept. The
     * result set is registered for closing.
     */
    public ResultSet executeQuery() throws SQLException {
      mJMConnection.setHasBeenQueried(true);
      String msg = mPreparedStatement.toString();
      log(
          "executeQuery master:"
              + mJMConnection.mJMDatabase2.mExecuteToMasterDB
              + "\n"
              + msg.substring(msg.indexOf(":") + 1).trim());
      ResultSet result = mPreparedStatement.executeQuery();
      mJMConnection.mResultSets.add(result);
      return result;
    }

    /**
     * The update count is returned directly; no result set is registered.
     */
    public int executeUpdate() throws SQLException {
      mJMConnection.setHasBeenModified(true);
      String msg = mPreparedStatement.toString();
      log(
          "executeUpdate master:"
              + mJMConnection.mJMDatabase2.mExecuteToMasterDB
              + "\n"
              + msg.substring(msg.indexOf(":") + 1).trim());
      return mPreparedStatement.executeUpdate();
    }

    /**
     * Positions are one-based, so pArgs[0] binds parameter 1. Types are matched by exact class, so
     * a subclass of a listed type falls through to the enum and column checks, and a value that
     * matches none is left unbound. JMDate binds as a timestamp from its milliseconds and enums
     * bind by name. A null element fails at getClass.
     */
    public void setArgs(Object... pArgs) throws SQLException {
      for (int i = 0; i < pArgs.length; i++) {
        if (pArgs[i].getClass().equals(Boolean.class)) mPreparedStatement.setBoolean(i + 1, (Boolean) pArgs[i]);
        else if (pArgs[i].getClass().equals(Byte.class)) mPreparedStatement.setByte(i + 1, (Byte) pArgs[i]);
        else if (pArgs[i].getClass().equals(Short.class)) mPreparedStatement.setShort(i + 1, (Short) pArgs[i]);
        else if (pArgs[i].getClass().equals(Integer.class)) mPreparedStatement.setInt(i + 1, (Integer) pArgs[i]);
        else if (pArgs[i].getClass().equals(Long.class)) mPreparedStatement.setLong(i + 1, (Long) pArgs[i]);
        else if (pArgs[i].getClass().equals(Double.class)) mPreparedStatement.setDouble(i + 1, (Double) pArgs[i]);
        else if (pArgs[i].getClass().equals(String.class)) mPreparedStatement.setString(i + 1, (String) pArgs[i]);
        else if (pArgs[i].getClass().equals(JMDate.class))
          mPreparedStatement.setTimestamp(i + 1, new Timestamp(((JMDate) pArgs[i]).getTime()));
        else if (pArgs[i].getClass().isEnum())
          mPreparedStatement.setString(i + 1, ((Enum<?>) pArgs[i]).name());
        else if (pArgs[i] instanceof JMDBTableColumn)
          setPreparedStatementValue((JMDBTableColumn) pArgs[i], (i + 1), mPreparedStatement);
      }
    }

    /**
     * A null column, or one whose isNull is true, binds SQL NULL with type code 0. Text-like
     * columns pass through replaceUTF84BytesTo1Byte first. Date binds as a date; datetime and
     * timestamp bind as timestamps, all from epoch milliseconds. A column type not listed throws.
     */
    private void setPreparedStatementValue(JMDBTableColumn pCol, int pIndex, PreparedStatement pPreparedStatement)
        throws SQLException {
      if (pCol != null && !pCol.isNull()) {
        if (pCol instanceof JMDB_bigint)
          pPreparedStatement.setLong(pIndex, ((JMDB_bigint) pCol).get());
        else if (pCol instanceof JMDB_bit)
          pPreparedStatement.setBoolean(pIndex, ((JMDB_bit) pCol).get());
        else if (pCol instanceof JMDB_char)
          pPreparedStatement.setString(pIndex, replaceUTF84BytesTo1Byte(((JMDB_char) pCol).get()));
        else if (pCol instanceof JMDB_date)
          pPreparedStatement.setDate(pIndex, new Date(((JMDB_date) pCol).get().getTime()));
        else if (pCol instanceof JMDB_datetime)
          pPreparedStatement.setTimestamp(pIndex, new Timestamp(((JMDB_datetime) pCol).get().getTime()));
        else if (pCol instanceof JMDB_double)
          pPreparedStatement.setDouble(pIndex, ((JMDB_double) pCol).get());
        else if (pCol instanceof JMDB_enum)
          pPreparedStatement.setString(pIndex, ((JMDB_enum<?>) pCol).get().name());
        else if (pCol instanceof JMDB_float)
          pPreparedStatement.setFloat(pIndex, ((JMDB_float) pCol).get());
        else if (pCol instanceof JMDB_int)
          pPreparedStatement.setInt(pIndex, ((JMDB_int) pCol).get());
        else if (pCol instanceof JMDB_smallint)
          pPreparedStatement.setInt(pIndex, ((JMDB_smallint) pCol).get());
        else if (pCol instanceof JMDB_text)
          pPreparedStatement.setString(pIndex, replaceUTF84BytesTo1Byte(((JMDB_text) pCol).get()));
        else if (pCol instanceof JMDB_longtext)
          pPreparedStatement.setString(pIndex, replaceUTF84BytesTo1Byte(((JMDB_longtext) pCol).get()));
        else if (pCol instanceof JMDB_timestamp)
          pPreparedStatement.setTimestamp(pIndex, new Timestamp(((JMDB_timestamp) pCol).get().getTime()));
        else if (pCol instanceof JMDB_tinyint)
          pPreparedStatement.setInt(pIndex, ((JMDB_tinyint) pCol).get());
        else if (pCol instanceof JMDB_varchar)
          pPreparedStatement.setString(pIndex, replaceUTF84BytesTo1Byte(((JMDB_varchar) pCol).get()));
        else if (pCol instanceof JMDB_mediumblob)
          pPreparedStatement.setBytes(pIndex, ((JMDB_mediumblob) pCol).get());
        else throw new SQLException("Unknown column");
      } else pPreparedStatement.setNull(pIndex, 0);
    }

    // Replaces characters that take 4 or more bytes in UTF-8 with a placeholder character.
    private String replaceUTF84BytesTo1Byte(String pStr) throws SQLException {
      // Walks the UTF-8 bytes and takes each sequence length from the high bits of its lead byte.
      // For example, 'a' (0x61) is 1 byte, 'é' starts with 0xC3 so 2, '한' starts with 0xED so 3,
      // and a character starting with 0xF0 counts 4.
      StringBuilder result = new StringBuilder();
      try {
        byte[] input = pStr.getBytes("UTF-8");
        for (int i = 0; i < input.length; ) {
          int cnt;
          // Java's UTF-8 encoder only produces lead bytes for 1- to 4-byte sequences, so the 5-,
          // 6- and 7-byte branches are not reached for strings encoded here.
          if ((input[i] & 0x80) == 0x00) cnt = 1;
          else if ((input[i] & 0xE0) == 0xC0) cnt = 2;
          else if ((input[i] & 0xF0) == 0xE0) cnt = 3;
          else if ((input[i] & 0xF8) == 0xF0) cnt = 4;
          else if ((input[i] & 0xFC) == 0xF8) cnt = 5;
          else if ((input[i] & 0xFE) == 0xFC) cnt = 6;
          else cnt = 7;

          // Sequences of up to 3 bytes are decoded back unchanged; a longer one is replaced by a
          // single placeholder.
          if (cnt <= 3) result.append(new String(input, i, cnt, "UTF-8"));
          else result.append("□");
          i += cnt;
        }
      } catch (UnsupportedEncodingException e) {
        // The encoding exception is rethrown as SQLException to fit the method's signature.
        throw new SQLException(e);
      }
      return result.toString();
    }
  }

  /**
   * Flag letters in field names before the first underscore. A column field must start with C, and
   * N, P or A anywhere before the underscore mark not-null, primary key and auto-increment.
   * Example: CPA_id gives column id, primary key and auto-increment.
   */
  public final String Prefix_Column = "C";
  public final String Prefix_NotNull = "N";
  public final String Prefix_PrimaryKey = "P";
  public final String Prefix_AutoIncrement = "A";
  public final String Prefix_Separator = "_";

  /**
   * The simple class name is used here only in error messages.
   */
  private String getTableName(JMDBTableRow pRow) {
    return pRow.getClass().getSimpleName();
  }

  public int insertToTable(JMDBTableRow pRow) throws SQLException {
    return insertToTable(pRow, false);
  }

  /**
   * Auto-increment columns are left out of the inserted values; if nothing else remains, it
   * throws. With pUseOnDuplicateUpdate, every non-primary-key column with the on-duplicate flag,
   * auto-increment ones included, is added to the duplicate-key part. Columns arrive sorted by
   * name from pickTableColumns.
   */
  public int insertToTable(JMDBTableRow pRow, boolean pUseOnDuplicateUpdate) throws SQLException {
    Query_Insert q = queryInsert(pRow.getClass());
    JMVector<JMDBTableColumn> colsrow = pickTableColumns(pRow);
    if (colsrow.size() <= 0)
      throw new IllegalArgumentException(getTableName(pRow) + " Illegal Columns ");

    JMVector<JMDBTableColumn> cols = new JMVector<JMDBTableColumn>();
    JMVector<JMDBTableColumn> colsai = new JMVector<JMDBTableColumn>();
    for (JMDBTableColumn col : colsrow) {
      if (col.vIsAutoIncrement) colsai.add(col);
      else cols.add(col);
    }
    if (cols.size() <= 0) throw new IllegalArgumentException(getTableName(pRow) + " Illegal Columns");
    for (int i = 0; i < cols.size(); i++) q.add1Insert_JMDBTableColumn(cols.get(i));
    if (pUseOnDuplicateUpdate) {
      for (JMDBTableColumn col : colsrow) {
        if (col.vIsPrimaryKey) continue;
        if (col.getFlag_OnDuplicateUpdate()) {
          q.add2OnDuplicateKey_JMDBTableColumn(col);
        }
      }
    }
    return q.executeUpdate();
  }

  public int updateToTable(JMDBTableRow pRow) throws SQLException {
    return updateToTable(pRow, -1);
  }

  /**
   * Each column may have the set flag or the where flag, never both. Set columns go to the SET
   * part and where columns to the condition, and both lists must be non-empty, so an update
   * without a condition throws. A negative limit adds no LIMIT; zero adds LIMIT 0.
   */
  public int updateToTable(JMDBTableRow pRow, int pLimit) throws SQLException {
    Query_Update q = queryUpdate(pRow.getClass());
    JMVector<JMDBTableColumn> colsrow = pickTableColumns(pRow);
    if (colsrow.size() <= 0)
      throw new IllegalArgumentException(getTableName(pRow) + " Illegal Columns ");

    JMVector<JMDBTableColumn> setcols = new JMVector<JMDBTableColumn>();
    JMVector<JMDBTableColumn> wherecols = new JMVector<JMDBTableColumn>();
    for (JMDBTableColumn col : colsrow) {
      if (col.getFlag_Set() && col.getFlag_Where()) throw new SQLException(
          getTableName(pRow) + "." + col.vColumnName + " can't use both Flags ");
      if (col.getFlag_Set()) setcols.add(col);
      if (col.getFlag_Where()) wherecols.add(col);
    }
    if (setcols.size() <= 0 || wherecols.size() <= 0)
      throw new SQLException(getTableName(pRow) + " Illegal Columns ");
    for (JMDBTableColumn col : setcols) q.add1Set_JMDBTableColumn(col);
    for (JMDBTableColumn col : wherecols) q.add2Where_JMDBTableColumn(col);
    if (pLimit >= 0) q.add3Extras(" LIMIT " + pLimit);
    return q.executeUpdate();
  }

  public int deleteFromTable(JMDBTableRow pRow) throws SQLException {
    return deleteFromTable(pRow, -1);
  }

  /**
   * Only where-flagged columns are used. A column carrying both flags still throws, as in update,
   * and no where column at all is refused.
   */
  public int deleteFromTable(JMDBTableRow pRow, int pLimit) throws SQLException {
    Query_Delete q = queryDelete(pRow.getClass());
    JMVector<JMDBTableColumn> colsrow = pickTableColumns(pRow);
    if (colsrow.size() <= 0)
      throw new IllegalArgumentException(getTableName(pRow) + " Illegal Columns ");

    JMVector<JMDBTableColumn> wherecols = new JMVector<JMDBTableColumn>();
    for (JMDBTableColumn col : colsrow) {
      if (col.getFlag_Set() && col.getFlag_Where()) throw new SQLException(
          getTableName(pRow) + "." + col.vColumnName + " can't use both Flags ");
      if (col.getFlag_Where()) wherecols.add(col);
    }
    if (wherecols.size() <= 0) throw new SQLException(
        getTableName(pRow) + ", Delete query with 'no where' is not allowed because it is dangerous.");
    for (JMDBTableColumn col : wherecols) q.add1Where_JMDBTableColumn(col);
    if (pLimit >= 0) q.add2Extras(" LIMIT " + pLimit);
    return q.executeUpdate();
  }

  /**
   * Reads only the row class's own declared fields, keeps those isJMTableColumn accepts, and
   * decodes each field name: text after the first underscore is the column name, text before it
   * holds the flag letters. Every accepted field name must contain an underscore. Each column
   * object is also pointed back at its row, and the list is sorted by column name so SQL column
   * order doesn't depend on reflection order.
   */
  private JMVector<JMDBTableColumn> pickTableColumns(JMDBTableRow pRow) {
    JMVector<JMDBTableColumn> cols = new JMVector<JMDBTableColumn>();
    try {
      Field[] fields = pRow.getClass().getDeclaredFields();
      for (Field f : fields) {
        if (isJMTableColumn(pRow, f)) {
          if (f.get(pRow) == null) throw new IllegalArgumentException("Cannot be null");
          JMDBTableColumn jmcol = (JMDBTableColumn) f.get(pRow);
          jmcol.vRow = pRow;
          jmcol.vColumnName = f.getName().substring(f.getName().indexOf(Prefix_Separator) + 1);
          String typestring = f.getName().substring(0, f.getName().indexOf(Prefix_Separator));
          jmcol.vIsAutoIncrement = typestring.contains(Prefix_AutoIncrement);
          jmcol.vIsNotNull = typestring.contains(Prefix_NotNull);
          jmcol.vIsPrimaryKey = typestring.contains(Prefix_PrimaryKey);
          cols.add(jmcol);
        }
      }
      cols.sort(new IJMComparator<JMDBTableColumn>() {
        @Override
        public int compare(JMDBTableColumn o1, JMDBTableColumn o2) {
          return o1.vColumnName.compareTo(o2.vColumnName);
        }
      });
    } catch (IllegalAccessException e) {
      // Reflection access failures surface as unchecked IllegalArgumentException.
      throw new IllegalArgumentException(e);
    }
    return cols;
  }

  /**
   * Primitive fields are rejected first. A field then qualifies only if its current value is a
   * JMDBTableColumn, so a null value never does, and its name starts with C. Fields reflection
   * cannot read are treated as non-columns.
   */
  private boolean isJMTableColumn(JMDBTableRow pRow, Field pField) {
    if (pField.getType().isPrimitive()) return false;
    try {
      if (pField.get(pRow) instanceof JMDBTableColumn && pField.getName().startsWith(Prefix_Column)) return true;
    } catch (IllegalArgumentException | IllegalAccessException ex) {
    }
    return false;
  }

  /**
   * A NULL timestamp reads as 0 epoch milliseconds; the caller then checks wasNull to mark the
   * column null.
   */
  private long getDateTime(ResultSet pResultSet, String pColumnName) throws SQLException {
    Timestamp ts = pResultSet.getTimestamp(pColumnName);
    if (ts != null) return ts.getTime();
    return 0;
  }

  private long getTimeStamp(ResultSet pResultSet, String pColumnName) throws SQLException {
    Timestamp ts = pResultSet.getTimestamp(pColumnName);
    if (ts != null) return ts.getTime();
    return 0;
  }

  /**
   * Matches the column label, which reflects any AS alias, exactly and case-sensitively.
   */
  private boolean isExistColumn(ResultSet pResultSet, String pColumn) throws SQLException {
    ResultSetMetaData rs = pResultSet.getMetaData();
    for (int i = 1; i < rs.getColumnCount() + 1; i++) {
      if (rs.getColumnLabel(i).compareTo(pColumn) == 0) return true;
    }
    return false;
  }

  /**
   * Fills only the row's columns whose names appear among the result's column names
   * (getColumnName, not labels); the other columns keep their values. Each value is read by name,
   * then wasNull decides whether the column is marked null, so a NULL int first sets 0 and then
   * setNull.
   */
  public void setColumnValuesFromResultSet(JMDBTableRow pResult, ResultSet pResultSet) throws SQLException {
    ResultSetMetaData rsmd = pResultSet.getMetaData();
    int count = rsmd.getColumnCount();
    HashSet<String> columnnames = new HashSet<String>();
    for (int i = 1; i < count + 1; i++) {
      columnnames.add(rsmd.getColumnName(i));
    }

    for (JMDBTableColumn col : pickTableColumns(pResult)) {
      if (columnnames.contains(col.vColumnName)) {
        if (col instanceof JMDB_bigint)
          ((JMDB_bigint) col).set(pResultSet.getLong(col.vColumnName));
        else if (col instanceof JMDB_bit)
          ((JMDB_bit) col).set(pResultSet.getBoolean(col.vColumnName));
        else if (col instanceof JMDB_char)
          ((JMDB_char) col).setFromDB(pResultSet.getString(col.vColumnName));
        else if (col instanceof JMDB_date)
          ((JMDB_date) col).set(getDateTime(pResultSet, col.vColumnName));
        else if (col instanceof JMDB_datetime)
          ((JMDB_datetime) col).set(getDateTime(pResultSet, col.vColumnName));
        else if (col instanceof JMDB_double)
          ((JMDB_double) col).set(pResultSet.getDouble(col.vColumnName));
        else if (col instanceof JMDB_enum)
          ((JMDB_enum<?>) col).setFromDB(pResultSet.getString(col.vColumnName));
        else if (col instanceof JMDB_float)
          ((JMDB_float) col).set(pResultSet.getFloat(col.vColumnName));
        else if (col instanceof JMDB_int)
          ((JMDB_int) col).set(pResultSet.getInt(col.vColumnName));
        else if (col instanceof JMDB_smallint)
          ((JMDB_smallint) col).set(pResultSet.getShort(col.vColumnName));
        else if (col instanceof JMDB_text)
          ((JMDB_text) col).setFromDB(pResultSet.getString(col.vColumnName));
        else if (col instanceof JMDB_longtext)
          ((JMDB_longtext) col).setFromDB(pResultSet.getString(col.vColumnName));
        else if (col instanceof JMDB_timestamp)
          ((JMDB_timestamp) col).set(getTimeStamp(pResultSet, col.vColumnName));
        else if (col instanceof JMDB_tinyint)
          ((JMDB_tinyint) col).set(pResultSet.getByte(col.vColumnName));
        else if (col instanceof JMDB_varchar)
          ((JMDB_varchar) col).setFromDB(pResultSet.getString(col.vColumnName));
        else if (col instanceof JMDB_mediumblob)
          ((JMDB_mediumblob) col).set(pResultSet.getBytes(col.vColumnName));
        else throw new SQLException("unknown col " + col);

        if (pResultSet.wasNull()) col.setNull();
      }
    }
  }

  /**
   * With an empty prefix, result columns are matched by the field name minus its first character.
   */
  public void setValuesFromResultSet(JMStructure pResult, ResultSet pResultSet) throws SQLException {
    setValuesFromResultSet(pResult, "", pResultSet);
  }

  /**
   * The result column for a field is pFieldPrefix plus the field name without its first character;
   * e.g. prefix u_ and field mId look up u_Id. Null strings, dates and enums leave the field
   * untouched, while primitives take the driver's value for NULL, such as 0 or false. IJMDB_bigint
   * fields are filled through their existing object and skipped when it is null. An unknown enum
   * name or any other failure is wrapped with the field in IllegalStateException, and unlisted
   * field types are skipped.
   */
  public void setValuesFromResultSet(JMStructure pResult, String pFieldPrefix, ResultSet pResultSet)
      throws SQLException {
    JMVector<Field> fdescs = getColumnFieldsFromJMStructure(pResult);
    for (Field fdesc : fdescs) {
      if (!isExistColumn(pResultSet, pFieldPrefix + fdesc.getName().substring(1))) continue; // 검색 결과에 없으면
      // 처리하지 않는다.
      try {
        if (JMDate.class.isAssignableFrom(fdesc.getType())) {
          Timestamp ts = pResultSet.getTimestamp(pFieldPrefix + fdesc.getName().substring(1));
          if (ts != null) fdesc.set(pResult, new JMDate(ts.getTime()));
        } else if (String.class.isAssignableFrom(fdesc.getType())) {
          String str = pResultSet.getString(pFieldPrefix + fdesc.getName().substring(1));
          if (str != null) fdesc.set(pResult, str);
        } else if (IJMDB_bigint.class.isAssignableFrom(fdesc.getType())) {
          IJMDB_bigint idlong = (IJMDB_bigint) fdesc.get(pResult);
          if (idlong != null) idlong.setJMDB_bigint(pResultSet.getLong(pFieldPrefix + fdesc.getName().substring(1)));
        } else if (fdesc.getType().isEnum()) {
          String en = pResultSet.getString(pFieldPrefix + fdesc.getName().substring(1));
          if (en != null) fdesc.set(pResult, Enum.valueOf((Class) fdesc.getType(), en));
        } else if (fdesc.getType().equals(boolean.class))
          fdesc.setBoolean(pResult, pResultSet.getBoolean(pFieldPrefix + fdesc.getName().substring(1)));
        else if (fdesc.getType().equals(byte.class))
          fdesc.setByte(pResult, pResultSet.getByte(pFieldPrefix + fdesc.getName().substring(1)));
        else if (fdesc.getType().equals(short.class))
          fdesc.setShort(pResult, pResultSet.getShort(pFieldPrefix + fdesc.getName().substring(1)));
        else if (fdesc.getType().equals(int.class))
          fdesc.setInt(pResult, pResultSet.getInt(pFieldPrefix + fdesc.getName().substring(1)));
        else if (fdesc.getType().equals(long.class))
          fdesc.setLong(pResult, pResultSet.getLong(pFieldPrefix + fdesc.getName().substring(1)));
        else if (fdesc.getType().equals(float.class))
          fdesc.setFloat(pResult, pResultSet.getFloat(pFieldPrefix + fdesc.getName().substring(1)));
        else if (fdesc.getType().equals(double.class))
          fdesc.setDouble(pResult, pResultSet.getDouble(pFieldPrefix + fdesc.getName().substring(1)));
      } catch (Throwable e) {
        throw new IllegalStateException("Field " + fdesc, e);
      }
    }
  }

  /**
   * Unlike pickTableColumns, this uses getFields, which includes public fields inherited from
   * superclasses; final and static fields are skipped.
   */
  private JMVector<Field> getColumnFieldsFromJMStructure(JMStructure pData) {
    JMVector<Field> fields = new JMVector<Field>();
    Field[] fs = pData.getClass().getFields();
    for (Field f : fs) {
      if (f.getName().startsWith("this$")) continue;
      if (Modifier.isFinal(f.getModifiers())) continue;
      if (Modifier.isStatic(f.getModifiers())) continue;
      if (!Modifier.isPublic(f.getModifiers())) continue;
      fields.add(f);
    }
    return fields;
  }

  /**
   * Pairs a session status variable name with the largest per-query increase that executeQuery
   * logs without a warning.
   */
  private static class MySQLStatus {
    public MySQLStatus(String pVariableName, int pMaxValue) {
      mVariableName = pVariableName;
      mMaxValue = pMaxValue;
    }

    private String mVariableName = "";
    private int mMaxValue = -1;
  }
}
