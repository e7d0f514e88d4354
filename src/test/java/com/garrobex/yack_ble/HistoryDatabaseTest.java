/*
 * Exercises the command history database through MainActivity_BLE's private methods, called by
 * reflection on an activity created with new rather than launched. Rows are read back through
 * sqlHelperHistory. The database file is deleted before and after each test so each starts empty.
 * The tests cover replacing a row with the same text and hex flag, a bulk delete that fails, and
 * opening files left at schema versions 1 and 2.
 */
package com.garrobex.yack_ble;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrobex.loggerlib.LoggerSinglton;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The command history as MainActivity_BLE keeps it (openHistoryDatabase, putStringToHistoryDB) and as
 * ActivityHistory reads and edits it.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseTest {
    MainActivity_BLE main;

    @Before
    public void setUp() {
        MainActivity_BLE.gLogger = LoggerSinglton.getInstance();
        new File(Constants.HISTORY_DB).delete();       // ApplicationYACK put it in the app's files folder
        main = new MainActivity_BLE();
    }

    @After
    public void tearDown() {
        // The helper exists only after openHistoryDatabase ran, hence the null check.
        if (main.sqlHelperHistory != null) main.sqlHelperHistory.closeDB();
        new File(Constants.HISTORY_DB).delete();
    }

    void call(String name, Object... args) throws Exception {
        // A method is matched by name and argument count only, and the first such method found is
        // called. Boolean arguments are boxed, and invoke unboxes them for boolean parameters.
        for (Method m : MainActivity_BLE.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(main, args);
                return;
            }
        throw new NoSuchMethodException(name);
    }

    /** The rows as ActivityHistory lists them, newest first: "text|hex|comment". */
    List<String> history() {
        List<String> rows = new ArrayList<>();
        Cursor c = main.sqlHelperHistory.query("main", null, null, null, null);
        // A null cursor means no rows. Otherwise the cursor must already be on its first row,
        // which is why the loop reads before it moves.
        if (c == null) return rows;
        // Values are joined with "|", so a null hex or comment shows as "null", as in rows left
        // from version 1.
        do rows.add(c.getString(c.getColumnIndex("str")) + "|" + c.getString(c.getColumnIndex("hex")) + "|" + c.getString(c.getColumnIndex("comment")));
        while (c.moveToNext());
        c.close();
        return rows;
    }

    @Test
    public void sameTextAndHexReplacesTheRowAndKeepsItsComment() throws Exception {
        call("openHistoryDatabase");
        call("putStringToHistoryDB", "get al", false);
        // ActivityHistory.UpdateRowInHistoryDB: the comment edited for a text row
        main.sqlHelperHistory.updateData("main", "comment", "show all", "str = 'get al' AND (hex != 'hex' OR hex IS NULL)");
        call("putStringToHistoryDB", "0102", true);
        call("putStringToHistoryDB", "get al", true);
        call("putStringToHistoryDB", "it's", false);
        call("putStringToHistoryDB", "get al", false);
        // Rows are keyed by text plus hex flag, so "get al" as text and as hex are two rows.
        // Adding the text one again moves it to the top but keeps its edited comment. A text row
        // has an empty hex, and its comment defaults to the text, quote included.
        assertEquals(List.of("get al||show all", "it's||it's", "get al|hex|get al", "0102|hex|0102"), history());
    }

    @Test
    public void bulkDeleteThatFailsKeepsTheRowsAndSaysSo() throws Exception {
        call("openHistoryDatabase");
        call("putStringToHistoryDB", "get al", false);
        // The second condition names no column, so the call returns false and the row matched by
        // the first condition stays as well.
        assertEquals(false, main.sqlHelperHistory.deleteBulkRows("main", new String[] {"str = 'get al'", "no_such_column = 1"}));
        assertEquals(List.of("get al||get al"), history());
    }

    @Test
    public void databasesOfVersions1And2AreUpgraded() throws Exception {
        String[] schemas = {"_id integer primary key autoincrement, str CHAR[200]",
                "_id integer primary key autoincrement, str CHAR[200], hex TEXT"};
        for (int version = 1; version <= 2; version++) {
            if (main.sqlHelperHistory != null) main.sqlHelperHistory.closeDB();
            new File(Constants.HISTORY_DB).delete();
            // Builds the file with the old schema and version number so openHistoryDatabase finds
            // an older database.
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(Constants.HISTORY_DB, null);
            old.execSQL("CREATE TABLE main (" + schemas[version - 1] + ")");
            old.execSQL(version == 1 ? "INSERT INTO main (str) VALUES ('get al')" : "INSERT INTO main (str, hex) VALUES ('0102', 'hex')");
            old.setVersion(version);
            old.close();

            call("openHistoryDatabase");
            // After opening, the file must be at the current version.
            assertEquals(Constants.iVersionHistoryDB, main.sqlHelperHistory.getVersion());
            call("putStringToHistoryDB", "ver", false);
            call("putStringToHistoryDB", "0102", true);
            // A version-1 row had no hex or comment columns, so both read null after the upgrade.
            // The version-2 row with text 0102 and hex 'hex' is replaced by the new entry, so it
            // appears only once.
            assertEquals(version == 1 ? List.of("0102|hex|0102", "ver||ver", "get al|null|null")
                    : List.of("0102|hex|0102", "ver||ver"), history());
        }
    }
}
