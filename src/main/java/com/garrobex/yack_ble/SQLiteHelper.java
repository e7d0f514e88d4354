/*
 * Wraps a single Android SQLiteDatabase handle in myDB and runs SQL built from strings against it:
 * it opens or creates a database file, creates, empties, copies, alters and drops tables, inserts,
 * updates, deletes and selects rows, and attaches other database files. Every operation goes
 * through myDB, so openDB or createDB (directly or through the constructor) must succeed first.
 * Most methods test for a null or closed handle and return false, -1, null or nothing, but
 * getVersion, getComment, deleteBulkRows, beginTransaction and endTransaction use myDB with no
 * null check. Failures are mostly caught as SQLiteException and only logged, so callers learn of
 * them from the returned flag, row id or null. Table names, column names and WHERE clauses are
 * pasted into the SQL text, while values in inserts and string updates are passed as bound
 * arguments.
 */
package com.garrobex.yack_ble;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.Map;

public class SQLiteHelper
{
    /**
     * The one handle shared by every method; it stays null until an open succeeds, and a failed
     * open leaves whatever handle it held before unchanged.
     */
    private SQLiteDatabase myDB = null;
    /**
     * Set before each open attempt, so it holds the last requested path even when opening failed;
     * reopenLastDB and the log lines read it.
     */
    private String m_DatabaseName = "";

    SQLiteHelper(String db_name, boolean create, boolean fast)
    {
        m_DatabaseName = db_name;
        if(create) { createDB(db_name); }
            else { openDB(db_name, fast); }
    }

    /**
     * Both tests are needed because closeDB closes the handle but keeps the reference, so a
     * non-null myDB can still be closed.
     */
    public boolean isOpened()
    {
        return ((myDB != null && myDB.isOpen()));
    }

    /**
     * Returns true only when myDB ends up non-null and open; the open exception is caught and
     * logged, never rethrown.
     */
    public boolean openDB(String db_fullname, boolean fast)
    {
        boolean retval = false;
        m_DatabaseName = db_fullname;
        MainActivity_BLE.gLogger.putt("SQLiteHelper.openDB: %s\n", m_DatabaseName);
        //try to open existing DB
        try
        {
            // The flags hold neither OPEN_READONLY nor CREATE_IF_NECESSARY, so the file is opened
            // read-write and must already exist; a missing file raises SQLiteException and is
            // handled below.
            myDB = SQLiteDatabase.openDatabase(m_DatabaseName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            MainActivity_BLE.gLogger.putt("DB opened\n");

            // synchronous=OFF stops SQLite waiting for writes to reach storage, so bulk writes run
            // faster but the latest changes can be lost if the device loses power.
            if (fast) {
                myDB.execSQL("PRAGMA synchronous=OFF");
                myDB.execSQL("PRAGMA count_changes=OFF");
            }
        } catch (SQLiteException sqle)
        {
            MainActivity_BLE.gLogger.putt("Can't open DB: %s\n", sqle.toString());
        }

        // update return status depends on DB state
        if(myDB != null && myDB.isOpen()) { retval = true; }

        return retval;
    }

    public boolean reopenLastDB()
    {
        return openDB(m_DatabaseName, true);
    }

    /**
     * Attaches under the fixed alias userdb; attaching while that alias is already in use makes
     * SQLite throw, which is logged and returns false.
     */
    public boolean attachDB(String fullname)
    {
        boolean retval = true;

        // ATTACH takes its file name as an expression, so the path is bound through ? rather than
        // pasted into the text.
        String sqlCmd = "attach database ? as userdb";

        try {
            myDB.execSQL(sqlCmd, new String[]{fullname});
        } catch (SQLiteException sqle)
        {
            MainActivity_BLE.gLogger.putt("Can't attach DB: %s\n", sqle.toString());
            retval = false;
        }

        return retval;
    }

    public String getName()
    {
        return m_DatabaseName;
    }

    public boolean createDB(String db_name)
    {
        boolean retval = false;
        m_DatabaseName = db_name;
        MainActivity_BLE.gLogger.putt("SQLiteHelper.createDB: %s\n", m_DatabaseName);
        //try to open or create DB
        try {
            myDB = SQLiteDatabase.openOrCreateDatabase(m_DatabaseName, null);

            myDB.execSQL("PRAGMA encoding=\"UTF-16\";");
            // to speed up DB
            myDB.execSQL("PRAGMA synchronous=OFF;");
            myDB.execSQL("PRAGMA count_changes=OFF;");
        } catch(SQLiteException sqle)
        {
            MainActivity_BLE.gLogger.putt("Can't open DB: %s\n", sqle.toString());
        }

        // Success here depends only on myDB being non-null; isOpen is not tested.
        if(myDB == null) { retval = false; } else
        { retval = true; }

        return retval;
    }

    /**
     * Builds one CREATE TABLE from parallel name and type lists. For example names [id, scan-code]
     * and types [INTEGER, TEXT] on table t give CREATE TABLE t (id INTEGER, "scan-code" TEXT).
     * Null lists or lists of different sizes are rejected before any SQL is built. Empty lists
     * produce "CREATE TABLE t ()", which SQLite rejects, so the call logs and returns false. An
     * existing table also makes execSQL throw and return false.
     */
    public boolean createTable(String tablename, ArrayList<String> fields_names, ArrayList<String> fields_types ) {
        boolean retval = false;
        MainActivity_BLE.gLogger.putt("SQLiteHelper.createTable\n");

        if(myDB == null)
        {
            MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n"); return false;
        }

        if(!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n"); return false;
        }

        if(fields_names == null || fields_types == null ||
                fields_names.size() != fields_types.size()) { MainActivity_BLE.gLogger.putt("fields not detected. quit\n"); return false; }

        String sql = new String("(");
        for (int i = 0; i < fields_names.size(); i++) {
            String name = fields_names.get(i);
            String type = fields_types.get(i);
            MainActivity_BLE.gLogger.putt("%s:%s\n", name, type);
            if(i != 0) { sql = sql + ", "; }
            // Only names with a hyphen are wrapped in double quotes, since SQLite would otherwise
            // read the hyphen as a minus; a name already holding a quote is left alone. Spaces or
            // other special characters are not quoted.
            if(name.contains("-") && (!name.contains("\"")))
            {  sql = sql + "\"" + name + "\"";
            }  else { sql = sql + name; }
            sql = sql + " " + type;
        }

        sql = sql + ")";

        // The table name is inserted verbatim, so it must already be a valid identifier or carry
        // its own quotes.
        sql = "CREATE TABLE " + tablename + " " + sql;

        MainActivity_BLE.gLogger.putt("SQL: %s\n", sql);

        try {
            myDB.execSQL(sql);
            retval = true;
        }
        catch(SQLiteException sqle)
        {
            MainActivity_BLE.gLogger.putt("Can't create table: %s\n", sqle .toString());
        }

        return retval;
    }

    public int getVersion()
    {
        return myDB.getVersion();
    }

    /**
     * The old version is read before the new one is written so onUpgrade receives both; for
     * example a file at 1 set to 3 gains the hex and comment columns on table main. Nothing
     * happens when myDB is null.
     */
    public void setVersion(int new_version)
    {
        if (myDB != null) {
            final int old_version = myDB.getVersion();

            myDB.setVersion(new_version);

            onUpgrade(myDB, old_version, new_version);
        }
    }
    /**
     * Array form of the list-based createTable, with the same validation, hyphen quoting and
     * result rules.
     */
    public boolean createTable(String tablename, String[] fields_names, String[] fields_types ) {
        boolean retval = false;
        MainActivity_BLE.gLogger.putt("SQLiteHelper.createTable1\n");

        if(myDB == null)
        {
            MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n"); return false;
        }

        if(!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n"); return false;
        }

        if(fields_names == null || fields_types == null ||
                fields_names.length != fields_types.length) { MainActivity_BLE.gLogger.putt("fields not detected. quit\n"); return false; }

        String fields = new String("(");
        for (int i = 0; i < fields_names.length; i++) {
            String name = fields_names[i];
            String type = fields_types[i];
            MainActivity_BLE.gLogger.putt("%s:%s\n", name, type);
            if(i != 0) { fields = fields + ", "; }

            // do not add double set of qoutes
            if(name.contains("-") && (!name.contains("\""))) {  fields = fields + "\"" + name + "\"";}
                else { fields = fields + name; }
            fields = fields + " " + type;
        }

        fields = fields + ")";

        final String sql = "CREATE TABLE " + tablename + " " + fields;

        MainActivity_BLE.gLogger.putt("SQL: %s\n", sql);

        try {
            myDB.execSQL(sql);
            retval = true;
        }
        catch(SQLiteException sqle)
        {
            MainActivity_BLE.gLogger.putt("Can't create table: %s\n", sqle .toString());
        }

        return retval;
    }

    /**
     * Creates an fts3 full-text virtual table with three fixed columns whatever the caller's
     * schema. It checks only for null, and execSQL errors such as an existing table propagate to
     * the caller.
     */
    public void createTableFTS(String tablename)
    {
        if(myDB == null) { return; }

        final String sql = "CREATE VIRTUAL TABLE " + tablename +
                " USING fts3(scan VARCHAR, prodno VARCHAR, description VARCHAR);";
        myDB.execSQL(sql);
    }

    /**
     * delete with a null WHERE clause removes every row but keeps the table and its schema.
     */
    public void emptyTable(String tablename)
    {
        MainActivity_BLE.gLogger.putt("SQLiteHelper.emptyTable\n");

        if(myDB == null)
        {
            MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n"); return;
        }

        if(!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n"); return;
        }
        try {
            myDB.delete(tablename, null, null);
        } catch (SQLiteException sqle)
        {
            MainActivity_BLE.gLogger.putt("Can't empty table: %s\n", sqle .toString());
        }
    }

    /**
     * Inserts all ContentValues inside one transaction. cv must not be null, since its length is
     * logged before the handle checks. insert, unlike insertOrThrow, reports a failing row by
     * returning -1, so such rows are skipped and the rest are still committed.
     */
    public boolean insertBulkData(String tablename, ContentValues[] cv)
    {
        MainActivity_BLE.gLogger.putt("insertBulkData\n");
        MainActivity_BLE.gLogger.putt("try to insert %d values\n", cv.length);

        if(myDB == null)
        {
            MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n"); return false;
        }

        if(!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n"); return false;
        }

        // One transaction turns many inserts into a single commit, which is much faster than
        // committing each row.
        myDB.beginTransaction();
        try {
            for(int i = 0;i < cv.length;i++) {
                myDB.insert(tablename, null, cv[i]);
            }
            myDB.setTransactionSuccessful();
        }
        catch (SQLiteException sqle) {
            MainActivity_BLE.gLogger.putt("Can't insert bulk data: %s\n", sqle.toString());
            // The finally block still runs, and because setTransactionSuccessful was not reached,
            // endTransaction rolls back every insert from this call.
            return false;
        }
        finally
        {
            myDB.endTransaction();
        }

        return true;
    }

    /**
     * Must be matched by endTransaction on the same thread; updateData with arrays uses this pair.
     */
    public void beginTransaction()
    {
        myDB.beginTransaction();
    }

    /**
     * Marks the transaction successful before ending it, so this pair always commits everything
     * done since beginTransaction.
     */
    public void endTransaction()
    {
        myDB.setTransactionSuccessful();
        myDB.endTransaction();
    }

    /**
     * Returns the new row id, or -1 when the handle is null or closed or the insert fails;
     * insertOrThrow surfaces constraint errors as exceptions, which are logged here.
     */
    public long insertData(String tablename, ContentValues contentvalues)
    {
        long retval = -1;
        MainActivity_BLE.gLogger.putt("SQLiteHelper.insertData to table %s\n", tablename);

        if(myDB == null)
        {
            MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n"); return -1;
        }

        if(!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n"); return -1;
        }

        try {
            retval = myDB.insertOrThrow(tablename, null, contentvalues);
            MainActivity_BLE.gLogger.putt("inserted rowID=%d\n", retval);
        }
        catch(SQLiteException sqle)
        {
            MainActivity_BLE.gLogger.putt("Can't insert data: %s\n", sqle .toString());
        }

        return retval;
    }

    /**
     * Keeps one row per value of column item: it first deletes every row where item equals text,
     * then inserts a row with only that column set. For item "scan" and text "123" this runs
     * DELETE ... WHERE scan=? with "123", then inserts scan='123'. The steps are separate
     * statements, so if the insert fails the deleted rows stay deleted and -1 is returned.
     */
    public long insertDataStr(String tablename, String item, String text)
    {
        long retval = -1;
        MainActivity_BLE.gLogger.putt("SQLiteHelper.insertData to table %s\n", tablename);

        if(myDB == null)
        {
            MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n"); return -1;
        }

        if(!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n"); return -1;
        }

        final ContentValues contentvalues = new ContentValues();
        contentvalues.put(item, text);

        //delete all records with a certain item
        try {
            final String whereClause = item + "=?";
            final int delCnt = myDB.delete(tablename, whereClause, new String[]{text});
            if(delCnt > 0) MainActivity_BLE.gLogger.putt("Cnt Del: %d\n", delCnt);
        } catch (SQLiteException sqle)
        {
            MainActivity_BLE.gLogger.putt("Can't insert data: %s\n", sqle .toString());
        }

        //add a new one
        try {
            retval = myDB.insertOrThrow(tablename, null, contentvalues);
            MainActivity_BLE.gLogger.putt("inserted rowID=%d\n", retval);
        }
        catch(SQLiteException sqle)
        {
            MainActivity_BLE.gLogger.putt("Can't insert data: %s\n", sqle .toString());
        }

        return retval;

    }

    /**
     * Uses the first two columns as a composite key: rows matching both values are deleted and one
     * new row with all fields is inserted. fields_names needs at least two entries and
     * fields_values at least as many as fields_names. For names [str, hex, comment] and values [a,
     * 0x61, x], rows with str=a AND hex=0x61 are replaced by one row holding all three.
     */
    public long insertData(String tablename, String[] fields_names, String[] fields_values)
    {
        long retval = -1;
        MainActivity_BLE.gLogger.putt("SQLiteHelper.insertData to table1 %s\n", tablename);

        if(myDB == null)
        {
            MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n"); return -1;
        }

        if(!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n"); return -1;
        }

        final ContentValues contentvalues = new ContentValues();
        for(int i = 0; i < fields_names.length; i++)
        {
            contentvalues.put(fields_names[i], fields_values[i]);
        }

        //delete all records with a certain items
        try {
            final String whereClause = fields_names[0] + "=? AND " +
                    fields_names[1] + "=?";
            final int delCnt = myDB.delete(tablename, whereClause,
                    new String[]{fields_values[0], fields_values[1]});
            if(delCnt > 0) MainActivity_BLE.gLogger.putt("Cnt Del: %d\n", delCnt);
        } catch (SQLiteException sqle)
        {
            MainActivity_BLE.gLogger.putt("Can't insert data: %s\n", sqle .toString());
        }

        //add a new one
        try {
            retval = myDB.insertOrThrow(tablename, null, contentvalues);
            MainActivity_BLE.gLogger.putt("inserted rowID=%d\n", retval);
        }
        catch(SQLiteException sqle)
        {
            MainActivity_BLE.gLogger.putt("Can't insert data: %s\n", sqle .toString());
        }

        return retval;
    }

    /**
     * Returns the comment of the first row matching both str and hex, or an empty string when none
     * matches; a stored NULL comes back as null. Query errors are not caught here; the finally
     * block only makes sure the cursor is closed.
     */
    public String getComment(String tablename,
                             String str,
                             String hex)
    {
        String retval = "";
        Cursor cursor = null;

        try
        {
            final String sql = String.format("SELECT comment FROM %s WHERE str=? AND hex=?",
                    tablename);
            cursor = myDB.rawQuery(sql, new String[]{str, hex});
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                final int index = cursor.getColumnIndex("comment");
                retval = cursor.getString(index);
             }
        }
        finally
        {
            if(cursor != null) cursor.close();
        }

        return retval;
    }

    /**
     * Runs one UPDATE per item/value pair inside a transaction, each setting a single column on
     * every row the WHERE clause matches, or on all rows when where is null. For items [comment,
     * hex], values [ok, NULL] and where N=5, it sets comment='ok' and then hex to SQL NULL on row
     * N=5. values drives the loop, so items must be at least as long.
     */
    public void updateData(String tablename, String[] items, String[] values, String where)
    {
        MainActivity_BLE.gLogger.putt("SQLiteHelper.updateData (row)\n");
        String sql;

        if(myDB == null)
        {
            MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n"); return;
        }

        if(!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n"); return;
        }

        beginTransaction();

        for(int i = 0; i < values.length; i++){
            final String value = values[i];
            final String item = items[i];

            // The text "null" in any letter case is bound as SQL NULL, so the literal string
            // "null" cannot be stored through this method.
            final Object arg = value.equalsIgnoreCase("null") ? null : value;

            sql = "UPDATE " + tablename + " SET " + item + " = ?";

            if(where != null) sql = sql + " WHERE " + where;
            else sql = sql + ";";

            // A failing column is logged and the loop carries on; endTransaction then commits the
            // columns that did succeed.
            try { myDB.execSQL(sql, new Object[]{arg}); }
            catch(SQLiteException sqle)
            {
                MainActivity_BLE.gLogger.putt("Can't update data: %s\n", sqle .toString());
            }
        }

        endTransaction();

        MainActivity_BLE.gLogger.putt("SQLiteHelper.updateData - row [END]\n");
    }

    /**
     * Single-column form of the array update, with the same "null" to SQL NULL rule, run as one
     * statement outside any transaction.
     */
    public void updateData(String tablename, String items, String values, String where)
    {
        MainActivity_BLE.gLogger.putt("SQLiteHelper.updateData\n");
        String sql;

        if(myDB == null)
        {
            MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n"); return;
        }

        if(!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n"); return;
        }

        final String value = values;
        final Object arg = value.equalsIgnoreCase("null") ? null : value;

        sql = "UPDATE " + tablename + " SET " + items + " = ?";

        if(where != null) sql = sql + " WHERE " + where;
        else sql = sql + ";";

        MainActivity_BLE.gLogger.putt("SQL: %s\n", sql);

        try { myDB.execSQL(sql, new Object[]{arg}); }
        catch(SQLiteException sqle)
        {
            MainActivity_BLE.gLogger.putt("Can't update data: %s\n", sqle .toString());
        }

        MainActivity_BLE.gLogger.putt("SQLiteHelper.updateData[END]\n");
    }

    public void updateData(String tablename, String items, long value, String where)
    {
        MainActivity_BLE.gLogger.putt("SQLiteHelper.updateData - long value\n");
        String sql;

        if(myDB == null)
        {
            MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n"); return;
        }

        if(!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n"); return;
        }

        // A long prints as a plain number, so it is appended directly; value 42 with where N=5
        // gives UPDATE t SET cnt = 42 WHERE N=5.
        sql = "UPDATE " + tablename + " SET " + items + " = " + value;

        if(where != null) sql = sql + " WHERE " + where;
        else sql = sql + ";";

        MainActivity_BLE.gLogger.putt("SQL: %s\n", sql);

        try { myDB.execSQL(sql); }
        catch(SQLiteException sqle)
        {
            MainActivity_BLE.gLogger.putt("Can't update data: %s\n", sqle .toString());
        }

        MainActivity_BLE.gLogger.putt("SQLiteHelper.updateData[END]\n");
    }


    /**
     * The WHERE text is used raw with no bound arguments, and a null where deletes every row.
     * Returns true only when at least one row went; catching Exception also turns a null myDB into
     * a logged false.
     */
    public boolean deleteRow(String tablename, String where)
    {
        boolean result = false;
        MainActivity_BLE.gLogger.putt("DeleteRow: %s\n", where);

        try {
            int cnt = myDB.delete(tablename, where, null);
            MainActivity_BLE.gLogger.putt("Deletes %d rows\n", cnt);
            result = (cnt > 0);
        }
        catch(Exception e)
        {
            MainActivity_BLE.gLogger.putt("Delete rows exception: %s\n", e.toString());
        }

        return result;
    }

    /**
     * Runs every delete in one transaction and returns true only if each WHERE removed at least
     * one row. A clause that matches nothing makes the result false but is not a rollback: for
     * [N=1, N=99] with no row 99, row 1 is deleted and committed and false is returned. An
     * SQLiteException rolls back every delete. An empty array returns true.
     */
    public boolean deleteBulkRows(String tablename, String []wheres)
    {
        boolean result = true;

        MainActivity_BLE.gLogger.putt("deleteBulkRows: %d\n", wheres.length);

        myDB.beginTransaction();
        try {
            for(int i = 0; i < wheres.length; i++)
            {
                String where = wheres[i];
                final int delCnt = myDB.delete(tablename, where, null);
                result &= (delCnt > 0);
            }
            myDB.setTransactionSuccessful();
        } catch (SQLiteException sqle) {
            MainActivity_BLE.gLogger.putt("Can't delete bulk data: %s\n", sqle.toString());
            result = false;
        }
        finally {
            myDB.endTransaction();
        }

        MainActivity_BLE.gLogger.putt("deleteBulkRows: done\n");

        return result;
    }

    /**
     * IF EXISTS makes dropping a missing table a no-op; other execSQL errors propagate.
     */
    public void deleteTable(String tablename)
    {
        if(myDB == null) {return;}
        final String sql = "DROP TABLE IF EXISTS " +tablename;
        myDB.execSQL(sql);
    }

    /**
     * Returns the table's column names, or null when the SELECT fails, for instance because the
     * table does not exist. A cursor reports its column names even with no rows, so empty tables
     * still yield a header.
     */
    public String[] getHeader(String tablename)
    {
        String[] retval = null;

        if(myDB == null){ return retval;}

        String sql = null;
        // A name with no double quote is wrapped in quotes so spaces or hyphens work; a name
        // holding a quote is assumed already quoted.
        if(tablename.contains("\"")){
            sql = "SELECT * FROM " + tablename + " LIMIT 1";
        } else {
            sql = "SELECT * FROM \"" + tablename + "\" LIMIT 1";
        }

        Cursor cursor=null;
        try {
            cursor = myDB.rawQuery(sql, null);
            // clone gives the caller its own array, apart from the cursor closed on the next line.
            retval = cursor.getColumnNames().clone();

            cursor.close();
        } catch (SQLiteException sqle)
        {
            MainActivity_BLE.gLogger.putt("Can't get headers: %s\n", sqle .toString());
        }

        return retval;
    }



    /**
     * Returns the largest value in column N rather than a count of rows, so the table needs an N
     * column; values 1, 2 and 5 give 5 even with three rows. An empty table gives 0, and the
     * stored value must parse as an int.
     */
    public int getRowsNumber(String tablename)
    {
        int retval = 0;
        MainActivity_BLE.gLogger.putt("SQLiteHelper.getRowsNumber\n");

        if(myDB == null)
        {
            MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n"); return retval;
        }

        String sql = "SELECT max(N) from " + tablename;

        if(!myDB.isOpen())
        {
                MainActivity_BLE.gLogger.putt("database is not opened\n");
                return retval;
        }

        MainActivity_BLE.gLogger.putt("SQL: %s\n", sql);

        try {
            Cursor c = myDB.rawQuery(sql, null);

            // max() returns a single row even on an empty table, holding NULL, which the null test
            // below turns into 0.
            if(c != null && c.getCount() != 0 && c.moveToPosition(0)) {
                    final String strRetval = c.getString(0);
                    if(strRetval != null) {
                        retval = Integer.parseInt(strRetval);
                    } else { retval = 0; }
            } else { retval = 0; }

            c.close();

         }
        catch(SQLiteException sqle)
        {
                MainActivity_BLE.gLogger.putt("Can't do selection: %s\n", sqle .toString());
        }

        MainActivity_BLE.gLogger.putt("detected %d rows in DB\n", retval);

        return retval;
    }

    /**
     * Builds SELECT selection FROM tablename with an optional raw WHERE and, when sort is set,
     * newest-first order on column N, then copies each row into a String array. It returns null,
     * never an empty list, when nothing matches, the handle is unusable or the query fails.
     */
    public ArrayList<String[]> select(String tablename,
                                                String selection,
                                                String where,
                                                boolean sort)
    {
        ArrayList<String []> retval = null;

        if(myDB == null)
        {
            MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n"); return retval;
        }

        // prepare selection string
        String sql = "SELECT " + selection + " FROM " + tablename;
        if(where != null) sql = sql + " WHERE " + where;
        // Sorting needs a column N in the table, whatever selection is.
        if(sort) { sql = sql + " ORDER BY \"N\" DESC"; }

        if(!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n"); return retval;
        }

        Cursor c = null;
        try {
            MainActivity_BLE.gLogger.putt("SQL: %s\n", sql);
            c = myDB.rawQuery(sql, null);
            final int cnt = c.getCount();

            if(cnt > 0) {
                MainActivity_BLE.gLogger.putt("found %d rows\n", cnt);
                retval = new ArrayList<String []>();
                for(int i = 0; i < cnt; i++) {
                    if(c.moveToPosition(i)) {
                        String []row = new String[c.getColumnCount()];
                        for(int j = 0; j < c.getColumnCount(); j++)
                        {
                            final String data = c.getString(j);
                            // NULL cells become the text "NULL", so they cannot be told apart from
                            // a stored string "NULL".
                            if(data != null) { row[j] = data; }
                            else { row[j] = "NULL"; }
                        }// for j

                        // add current row
                        retval.add(row);
                    }// if current rows on and and found
                }// for i
            }// if rows found (>0)
            else { MainActivity_BLE.gLogger.putt("Didn't find any row\n"); }

            c.close();

        } catch (SQLiteException sqle1) {
            MainActivity_BLE.gLogger.putt("Can't do selection: %s\n", sqle1.toString());
        }

        return retval;

    }

    /**
     * Same as select but reads every cell with getInt, so NULL cells read as 0, and sort orders by
     * the first selected column rather than by N.
     */
    public ArrayList<int []> selectInt(String tablename,
                                          String selection,
                                          String where,
                                          boolean sort)
    {
        ArrayList<int []> retval = null;

        if(myDB == null)
        {
            MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n"); return retval;
        }

        // prepare selection string
        String sql = "SELECT " + selection + " FROM " + tablename;
        if(where != null) sql = sql + " WHERE " + where;
        if(sort) { sql = sql + " ORDER BY 1 DESC"; }

        if(!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n"); return retval;
        }

        Cursor c = null;
        try {
            MainActivity_BLE.gLogger.putt("SQL: %s\n", sql);
            c = myDB.rawQuery(sql, null);
            final int cnt = c.getCount();

            if(cnt > 0) {
                MainActivity_BLE.gLogger.putt("found %d rows\n", cnt);
                retval = new ArrayList<int []>();
                for(int i = 0; i < cnt; i++) {
                    if(c.moveToPosition(i)) {
                        int []row = new int[c.getColumnCount()];
                        for(int j = 0; j < c.getColumnCount(); j++)
                        {
                            row[j] = c.getInt(j);
                        }// for j

                        // add current row
                        retval.add(row);
                    }// if current rows on and and found
                }// for i
            }// if rows found (>0)
            else { MainActivity_BLE.gLogger.putt("Didn't find any row\n"); }

            c.close();

        } catch (SQLiteException sqle1) {
            MainActivity_BLE.gLogger.putt("Can't do selection: %s\n", sqle1.toString());
        }

        return retval;

    }

    /**
     * Returns an open cursor placed before its first row, which the caller must close; null means
     * no rows, an unusable handle or a failed query. getCount makes the query run now, so an empty
     * result can be closed here.
     */
    public Cursor selectCursor(String tablename,
                                          String selection,
                                          String where,
                                          boolean sort)
    {
        Cursor c = null;
        MainActivity_BLE.gLogger.putt("SQLiteHelper.selectCursor\n");

        if(myDB == null)
        {
            MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n"); return c;
        }

        // prepare selection string
        String sql = "SELECT " + selection + " FROM " + tablename;
        if(where != null) sql = sql + " WHERE " + where;
        if(sort) { sql = sql + " ORDER BY 1 DESC"; }

        if(!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n"); return c;
        }

        try {
            MainActivity_BLE.gLogger.putt("SQL: %s\n", sql);
            c = myDB.rawQuery(sql, null);
            final int cnt = c.getCount();

            if(cnt == 0) {
                MainActivity_BLE.gLogger.putt("Didn't find any row\n");
                c.close();
                c = null;
            }
            else
            {
                MainActivity_BLE.gLogger.putt("found rows: %d\n", cnt);
            }
        } catch (SQLiteException sqle1) {
            MainActivity_BLE.gLogger.putt("Can't do selection: %s\n", sqle1.toString());
        }

        return c;
    }

    /**
     * Unlike selectCursor, this returns the cursor even when it holds no rows, and the caller must
     * close it. The table name is quoted only when it has a space and no double quote.
     */
    public Cursor selectColumnCursor(String tablename,
                                          String column,
                                          String where)
    {
        String sql;
        MainActivity_BLE.gLogger.putt("SQLiteHelper.selectColumnCursor\n");
        Cursor retval = null;

        if(myDB == null)
        {
            MainActivity_BLE.gLogger.putt("Opps! DB not opened!\n"); return retval;
        }

        if(tablename.contains(" ") && !tablename.contains("\""))
        {
            sql = "SELECT " + column + " FROM " + "\"" + tablename + "\"";
        } else { sql = "SELECT " + column + " FROM " + tablename; }

        if(where != null) sql = sql + " WHERE " + where;

        if(!myDB.isOpen())
        {
            MainActivity_BLE.gLogger.putt("database is not opened\n"); return retval;
        }

        try {
            MainActivity_BLE.gLogger.putt("SQL: %s\n", sql);
            retval = myDB.rawQuery(sql, null);
         } catch (SQLiteException sqle1) {
            // The log records the failing SQL text rather than the exception message.
            MainActivity_BLE.gLogger.putt("Can't do selection: %s\n", sql);
        }

        return retval;
    }



    /**
     * Runs a builder query ordered by _id descending, so the table needs an _id column; a non-null
     * projectionMap maps the requested column names to the real column expressions. Any exception
     * from the builder is logged and yields null. A returned cursor is already on its first row
     * and must be closed by the caller.
     */
    public Cursor query(String tablename,
                        String selection,
                        String[] selectionArgs,
                        String[] columns,
                        Map<String, String>projectionMap)
    {
        Cursor c = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables(tablename);
        qb.setProjectionMap(projectionMap);

        try {
            c = qb.query(myDB, columns, selection, selectionArgs, null, null, "_id DESC");
        } catch(Exception sqle)
        {
            MainActivity_BLE.gLogger.putt("query exception: %s\n", sqle.toString());
        }

        if(c == null) {
            return null;
        }

        // moveToFirst both tests for rows and positions the cursor, so an empty result is closed
        // and reported as null.
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }

        return c;
    }


    /**
     * Collects only the first column of each row into an array sized by the row count; null comes
     * back when there is no cursor or no rows. NULL cells stay null here, unlike the "NULL" text
     * in select.
     */
    public String[] selectColumn(
            String tablename, // table
            String column,  // selected columns; select all if null
            String where   // where
    ) {
        String [] retval = null;
        MainActivity_BLE.gLogger.putt("SQLiteHelper.selectColumn\n");

        Cursor cursor = selectColumnCursor(tablename, column, where);
        if(cursor != null) {
            final int cnt = cursor.getCount();
            if (cnt > 0) {
                MainActivity_BLE.gLogger.putt("found %d rows\n", cnt);
                retval = new String[cnt];
                for (int i = 0; i < cnt; i++) {
                    if (cursor.moveToPosition(i)) {
                        final String data = cursor.getString(0);
                        retval[i]=data;
                    }// if current rows on and and found
                }// for i
            }// if rows found (>0)
            else {
                MainActivity_BLE.gLogger.putt("Didn't find any row\n");
            }

            cursor.close();
        }

        return retval;
    }

    /**
     * Closes the handle but keeps the reference and the path, so isOpened turns false, most
     * methods return early, and reopenLastDB can open the same file again.
     */
    public void closeDB()
    {
        MainActivity_BLE.gLogger.putt("SQLiteHelper.closeDB: %s\n", m_DatabaseName);
        if(myDB != null && myDB.isOpen())
        {
            myDB.close();
        }
    }

    /**
     * Presence is inferred from getHeader returning non-null, so any query failure, not just a
     * missing table, reads as absent.
     */
    public boolean isTablePresent(String tablename)
    {
        boolean retval = false;

        if(myDB != null && myDB.isOpen())
        {
            final String[] header = getHeader(tablename);
            if(header != null) retval = true;
        }

        return retval;
    }

//****************************************************************
// set output destination
//****************************************************************
    public boolean setOutputDest(String filename)
    {
        boolean retval = false;

        MainActivity_BLE.gLogger.putt("SQLiteHelper.setOutputDest\n");

        final String sql = ".output " + filename;

        // myDB must be non-null here; true means only that execSQL accepted the statement.
        if(myDB.isOpen()) {
            try {
            MainActivity_BLE.gLogger.putt("SQL: %s\n", sql);
            myDB.execSQL(sql);
            retval = true;
            } catch (SQLiteException sqle)
            {
                MainActivity_BLE.gLogger.putt("Can't set output destination: %s\n", sqle.toString());
            }
        }

        return retval;
    }

    //****************************************************************
    // attach DB
    //****************************************************************
    public boolean attachDatabase(String dbFullPath, String alias)
    {
        boolean retval = false;

        MainActivity_BLE.gLogger.putt("SQLiteHelper.attachDatabase\n");

        // This string is only logged; the statement actually run binds the path as an argument and
        // appends the alias to the SQL text.
        final String sql = "ATTACH DATABASE " + '"' + dbFullPath + '"' + " AS " + alias;

        // myDB must be non-null; attaching a second database under an alias already in use throws
        // and returns false.
        if(myDB.isOpen()) {
            try {
                MainActivity_BLE.gLogger.putt("SQL: %s\n", sql);
                myDB.execSQL("attach database ? as "+alias, new String[]{dbFullPath});
                retval = true;
            } catch (SQLiteException sqle) { MainActivity_BLE.gLogger.putt("Can't attach DB: %s\n", sqle.toString()); }
        }

        return retval;
    }

    //****************************************************************
    // detach DB
    //****************************************************************
    public boolean detachDatabase(String alias)
    {
        boolean retval = false;

        MainActivity_BLE.gLogger.putt("SQLiteHelper.detachDatabase\n");

        if(myDB.isOpen()) {
            try {
                // The alias goes in as a bound argument rather than SQL text; a failure is logged
                // and returns false.
                myDB.execSQL("detach database ?", new String[]{alias});
                retval = true;
            } catch (SQLiteException sqle) { MainActivity_BLE.gLogger.putt("Can't detach DB: %s\n", sqle.toString()); }
        }

        return retval;
    }

    //****************************************************************
    // copy rows of one table into another
    //****************************************************************
    public boolean copyTable(String source, String target, String opt, String where)
    {
        // Copies rows with INSERT INTO target SELECT opt FROM source, plus an optional raw WHERE.
        // opt must yield as many columns as target has, in target's order; with opt "*" both
        // tables need matching layouts. For example opt "*" and where "N > 10" copy only rows
        // whose N exceeds 10.
        boolean retval = false;

        MainActivity_BLE.gLogger.putt("SQLiteHelper.copyTable\n");

        // sample INSERT INTO my_table_hist select * from my_table;
        String sql = "INSERT INTO " + target + " SELECT " + opt + " FROM " + source ;
        if(where != null) sql = sql + " WHERE " + where;

        if(myDB.isOpen()) {
            try {
                MainActivity_BLE.gLogger.putt("SQL: %s\n", sql);
                myDB.execSQL(sql);
                retval = true;
            } catch (SQLiteException sqle1) { MainActivity_BLE.gLogger.putt("Can't do selection: %s\n", sqle1.toString()); }
        }

        return retval;
    }

    //****************************************************************
    // add new column
    //****************************************************************
    public boolean addColumn(String table, String column, String type)
    {
        // SQLite appends the new column after the existing ones and fills current rows with NULL
        // or the type's default; adding a column that already exists throws and returns false.
        boolean retval = false;

        MainActivity_BLE.gLogger.putt("SQLiteHelper.addCOlumn\n");

        String sql = "ALTER TABLE " + table + " ADD " + column + " " + type;

        if(myDB.isOpen()) {
            try {
                MainActivity_BLE.gLogger.putt("SQL: %s\n", sql);
                myDB.execSQL(sql);
                retval = true;
            } catch (SQLiteException sqle1) { MainActivity_BLE.gLogger.putt("Can't add column: %s\n", sqle1.toString()); }
        }

        return retval;
    }

    // called from setVersion with the previous and the new version
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Only the steps from 1 to 3 and from 2 to 3 change the schema; any other pair, such as 1
        // to 2, leaves table main as it is. Going from 1 to 3 adds hex and comment, the two
        // columns getComment filters on and reads. ALTER errors are not caught here and propagate
        // through setVersion.
        if(oldV == 1 && newV == 3){
            db.execSQL("ALTER TABLE main ADD COLUMN hex TEXT");
            db.execSQL("ALTER TABLE main ADD COLUMN comment TEXT");
        }else if(oldV == 2 && newV == 3){
            db.execSQL("ALTER TABLE main ADD COLUMN comment TEXT");
        }
    }

}
