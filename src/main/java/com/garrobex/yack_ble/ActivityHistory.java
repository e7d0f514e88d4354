/*
 * Shows the stored command history from the SQLite table "main" in a list and hands a chosen
 * command back to the caller. onCreate loads the saved display mode, opens or creates the database
 * and wires the tap, long-press and swipe listeners. PaintListCmd then queries every row into one
 * cursor, which feeds both HistoryCursorAdapter and the ListHistory array that the handlers index
 * by list position. A tap returns the row's text and hex flag with RESULT_OK and finishes, a
 * horizontal swipe toggles between command text and comments, a long-press deletes a row, the edit
 * icon in comment mode rewrites a comment, and the Clear button backs up the database file before
 * emptying the table. The adapter, the dialogs and the preferences all share the mode flag
 * bShowComment.
 */
package com.garrobex.yack_ble;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garrobex.yack_ble.utils.FileManager;
import com.garrobex.yack_ble.utils.SQLiteHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ActivityHistory extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {
    ListView lvData;
    TextView tv_empty;
    SimpleCursorAdapter scAdapter;
    /**
     * Set as the list's touch listener; the item click handler asks it whether the gesture was a
     * swipe before treating the click as a tap.
     */
    SwipeDetector swipeDetector;
    Cursor cursor;
    String[] from;
    int[] to;
    Button buttonClear;
    /**
     * True when rows show comments instead of command text; read from preferences in onCreate and
     * written back in onDestroy.
     */
    boolean bShowComment;
    SQLiteHelper sqlHelperHistory = null;
    AlertDialog.Builder alertDlg = null;
    /**
     * Built from the same cursor as the adapter and in the same order, so an adapter position is
     * also an index into this list.
     */
    ArrayList <history_item> ListHistory;
    /**
     * Hex flag of the row under the last long-press, kept as a field so the delete dialog's OK
     * handler can read it later.
     */
    boolean ishex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        // Runs before the first PaintListCmd so that paint already uses the saved display mode.
        loadPreferences();

        // The database has to be open before PaintListCmd calls getAllData below.
        openDevicesDatabase();
        to = new int[] {R.id.text_data, R.id.hex_image1};
        buttonClear = (Button) findViewById(R.id.buttonClear);
        buttonClear.setOnClickListener(this);

        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        swipeDetector = new SwipeDetector();
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                TextView mClickedTextView;

                if(swipeDetector.swipeDetected()){
                    // Both horizontal directions flip the mode, so a swipe either way toggles
                    // between text and comments.
                    if(swipeDetector.getAction() == SwipeDetector.Action.LR) {
                        bShowComment = !bShowComment;
                        MainActivity_BLE.gLogger.putt("ActivityHistory.swipeDetector. Action.LR [bShowComment=%B]\n", bShowComment);
                        setTitle("History(text of commands)");
                        PaintListCmd(bShowComment);
                        UpdateTitle(bShowComment);
                    }else if(swipeDetector.getAction() == SwipeDetector.Action.RL){
                        bShowComment = !bShowComment;
                        MainActivity_BLE.gLogger.putt("ActivityHistory.swipeDetector. Action.RL [bShowComment=%B]\n", bShowComment);
                        setTitle("History(comment of commands)");
                        PaintListCmd(bShowComment);
                        UpdateTitle(bShowComment);
                    }else if(swipeDetector.getAction() == SwipeDetector.Action.BT){
                        MainActivity_BLE.gLogger.putt("ActivityHistory.swipeDetector. Action.BT\n");
                    }else if(swipeDetector.getAction() == SwipeDetector.Action.TB){
                        MainActivity_BLE.gLogger.putt("ActivityHistory.swipeDetector. Action.TB\n");
                    }else if(swipeDetector.getAction() == SwipeDetector.Action.None){
                        MainActivity_BLE.gLogger.putt("ActivityHistory.swipeDetector. Action.None\n");
                    }
                }else {
                    MainActivity_BLE.gLogger.putt("ActivityHistory.swipeDetector.NotDetected [bShowComment=%B]\n", bShowComment);
                    mClickedTextView = (TextView) v.findViewById(R.id.text_data);
                    mClickedTextView.getText().toString();
                    ImageView hexImage = ((ImageView)v.findViewById(R.id.hex_image));
                    if(hexImage.getVisibility() == View.VISIBLE) {
                    }
                    // A tap returns the tapped row. The hex column counts as hex when it holds at
                    // least three characters, so a row stored with "hex" gives is_hex true and a
                    // null or empty value gives false.
                    history_item hi = ListHistory.get(position);
                    String strHex = hi.hex;
                    boolean ishex = false;
                    if (strHex != null && strHex.length() >= 3)
                        ishex = true;
                    // The caller reads the command under "string" and the flag under "is_hex".
                    Intent intentDevList = new Intent();
                    intentDevList.putExtra("string", hi.str);
                    intentDevList.putExtra("is_hex", ishex);
                    setResult(RESULT_OK, intentDevList);
                    finish();
                }
            }
        };

        lvData = (ListView) findViewById(android.R.id.list);
        lvData.setOnItemLongClickListener(this);
        lvData.setOnTouchListener(swipeDetector);
        lvData.setOnItemClickListener(listener);
        tv_empty = (TextView) findViewById(android.R.id.empty);

        PaintListCmd(bShowComment);
        UpdateTitle(bShowComment);
    }

    /**
     * Copies each cursor row into a history_item in cursor order. A null cursor gives an empty
     * list, and an exception while reading is printed and keeps the rows read so far.
     */
    private ArrayList<history_item> FillListHistoryItems(Cursor c) {
        ArrayList<history_item> ListH = new ArrayList<history_item>();
        int i = 0;
        if (c != null) {
            try { // Extract data.
                // moveToFirst is false on an empty cursor, so the loop is skipped and the list
                // stays empty.
                if (c.moveToFirst()) {
                    do {
                        history_item hi = new history_item(i + 1 /*id*/,
                                c.getString(cursor.getColumnIndex("str")), // str
                                c.getString(cursor.getColumnIndex("hex")), // hex
                                c.getString(cursor.getColumnIndex("comment"))); // comment
                        ListH.add(hi);
                    } while (c.moveToNext());
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        return ListH;
    }

    /**
     * Requeries the whole table and rebuilds both the adapter and ListHistory while keeping the
     * scroll position; bComments picks the column names passed as from. It runs on every mode
     * switch and after every change to the table.
     */
    void PaintListCmd(boolean bComments){
        int index = -1;
        int top = 0;
        // The scroll position is saved only on repaints, because ListHistory is still null on the
        // first call. Example: if row 12 is the first visible row and starts 30 pixels above the
        // list's top padding, index is 12 and top is -30, and setSelectionFromTop puts it back in
        // that spot.
        if (ListHistory != null) {
            index = lvData.getFirstVisiblePosition(); // Save scroll position
            View v = lvData.getChildAt(0);
            top = (v == null) ? 0 : (v.getTop() - lvData.getPaddingTop());
        }
        Cursor oldCursor = cursor;
        cursor = getAllData();
        ListHistory = FillListHistoryItems(cursor);

        if(bComments) from = new String[] {"comment", "str"};
        else from = new String[] {"str", "hex"};
        scAdapter = new HistoryCursorAdapter(this, R.layout.listitem_history, cursor, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        lvData.setAdapter(scAdapter);
        // The old cursor is closed only after the new adapter is set, so the list never binds rows
        // from a closed cursor.
        if (oldCursor != null) oldCursor.close();
        if (index >= 0) lvData.setSelectionFromTop(index, top); // Restore scroll position

        // tv_empty is shown when the query gave no cursor or no rows.
        if (cursor == null || cursor.getCount() == 0) {
            tv_empty.setVisibility(View.VISIBLE);
        } else {
            tv_empty.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        history_item hi = ListHistory.get(position);
        String strHex = hi.hex;
        ishex = false;
        if (strHex != null && strHex.length() >= 3)
            ishex = true;
        String tmptext = hi.str;
        if (bShowComment)
            tmptext = hi.comment;
        final String text = hi.str;
        AlertDialog.Builder clearDialog = new AlertDialog.Builder(this);
        clearDialog.setTitle("yACK FAST");
        // strHex is reused as the message prefix, so a hex row reads as HEX: "..." in the
        // question.
        strHex = "";
        if (ishex)
            strHex = "HEX: ";
        clearDialog.setMessage(String.format("Do you want to remove\n%s\"%s\"?" ,strHex, tmptext));
        clearDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DeleteRowFromHistoryDB(text, ishex);
                // Repaints right after the delete so the list and ListHistory match the table
                // again.
                PaintListCmd(bShowComment);
            }
        });
        clearDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        clearDialog.show();
        return true;
    }

    /**
     * The Up arrow closes the activity. The method returns true for every item, so every menu
     * selection counts as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                MainActivity_BLE.gLogger.putt("FirmwareUpgradeActivity. Selected home\n");
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        MainActivity_BLE.gLogger.putt("ActivityHistory: onResume\n");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        MainActivity_BLE.gLogger.putt("ActivityHistory: onDestroy\n");
        super.onDestroy();

        if (cursor != null) cursor.close();
        if (sqlHelperHistory != null) {
            if (sqlHelperHistory.isOpened())
                sqlHelperHistory.closeDB();
        }
        savePreferences();
    }
    @Override
    protected void onPause() {
        MainActivity_BLE.gLogger.putt("ActivityHistory: onPause\n");
        super.onPause();
    }

    /**
     * Opens the history database. When it is not open yet, this creates it and the "main" table
     * with an autoincrement _id, which cursor adapters need as the row id, plus str, hex and
     * comment columns. The version is set on every call.
     */
    private void openDevicesDatabase() {
        sqlHelperHistory = new SQLiteHelper(Constants.HISTORY_DB, false, true);
        if (!sqlHelperHistory.isOpened()) {
            sqlHelperHistory.createDB(Constants.HISTORY_DB);
            // instantiate the table
            ArrayList<String> alFields = new ArrayList<String>();
            ArrayList<String> alTypes = new ArrayList<String>();
            alFields.add("_id");
            alFields.add("str");
            alFields.add("hex");
            alFields.add("comment");
            alTypes.add("integer primary key autoincrement");
            alTypes.add("CHAR[200]");
            alTypes.add("TEXT");
            alTypes.add("TEXT");
            sqlHelperHistory.createTable("main", alFields, alTypes);
        }
        sqlHelperHistory.setVersion(Constants.iVersionHistoryDB);
    }

    private void putStringToHistoryDB(String str){
        ContentValues values = new ContentValues();
        values.put("str", str);
        sqlHelperHistory.insertData("main", values);
    }

    /**
     * Empties the given table; does nothing while the helper is null.
     */
    private void clearHistoryDB(String strTable){
        if(sqlHelperHistory != null)
            sqlHelperHistory.emptyTable(strTable);
    }

    // Doubles single quotes so the value is safe inside an SQL string literal
    private static String escapeSql(String value){
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds a condition that matches rows whose str equals strName and whose hex marker agrees
     * with isHex: hex rows hold exactly 'hex', and other rows hold any other value or NULL.
     * Example: strName "it's" with isHex false gives str = 'it''s' AND (hex != 'hex' OR hex IS
     * NULL), so duplicate entries of the same command all match.
     */
    private void DeleteRowFromHistoryDB(String strName, boolean isHex){
        if(sqlHelperHistory != null) {
            String strWhereHex;
            if (!isHex)
                strWhereHex = " AND (hex != 'hex' OR hex IS NULL)";
            else strWhereHex = " AND hex = 'hex'";
            sqlHelperHistory.deleteRow("main", "str = '" + escapeSql(strName) + "'" + strWhereHex);
        }
    }

    /**
     * Feeds PaintListCmd; the activity keeps the returned cursor and closes it on the next repaint
     * or in onDestroy.
     */
    public Cursor getAllData(){
        return sqlHelperHistory.query("main", null, null, null, null);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.buttonClear) { // Clear
            // With an empty list there is nothing to clear, so no dialog opens.
            if(scAdapter.getCount() < 1) return;
            AlertDialog.Builder clearDialog = new AlertDialog.Builder(this);
            clearDialog.setTitle("yACK FAST");
            clearDialog.setMessage(
                    "Are you sure you want to clear history?\n" +
                            "Type YES to delete.");

            final EditText view_edit = new EditText(this);
            view_edit.setHint("yes");
            clearDialog.setView(view_edit);
            clearDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MainActivity_BLE.gLogger.putt("ActivityHistory.clearHistoryDB. PositiveButton\n");
                    // The input is upper-cased before the comparison, so "yes" or "Yes" also
                    // confirms, and anything else only shows a toast. The backup copy is made
                    // before the table is emptied.
                    if(view_edit.getText().toString().toUpperCase().equals("YES")) {
                        madeHistoryBackup();
                        clearHistoryDB("main");
                        PaintListCmd(bShowComment);
                    }else{
                        Toast.makeText(ActivityHistory.this
                                , "History did not deleted. Type YES to delete.", Toast.LENGTH_LONG).show();
                    }
                }
            });
            clearDialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MainActivity_BLE.gLogger.putt("ActivityHistory.clearHistoryDB. NegativeButton\n");
                }
            });
            clearDialog.show();
        }
    }

    /**
     * Copies the database file to Constants.HISTORY_BACKUP only when the file exists. On an
     * IOException the trace is printed, no toast appears, and the caller still goes on to clear
     * the table.
     */
    void madeHistoryBackup(){
        if(FileManager.isFilePresent(Constants.HISTORY_DB)) {
            try {
                FileManager.copyFile(new File(Constants.HISTORY_DB), new File(Constants.HISTORY_BACKUP));
                Toast.makeText(this, "Created backup history file"
                        , Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds each row directly from its str, hex and comment columns and reads the activity's
     * bShowComment, so a mode switch needs a repaint to show. The layout id is kept for newView.
     */
    public class HistoryCursorAdapter extends SimpleCursorAdapter {
        private int layout;

        public HistoryCursorAdapter(Context context, int _layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, _layout, c, from, to, flags );
            this.layout=_layout;
        }

        @Override
        public void bindView(View view, Context _context, Cursor _cursor) {
            final String str = _cursor.getString(_cursor.getColumnIndex("str"));
            final String hex = _cursor.getString(_cursor.getColumnIndex("hex"));
            final String comment = _cursor.getString(_cursor.getColumnIndex("comment"));
            TextView view1 = (TextView) view.findViewById(R.id.tvN);
            TextView strTV = (TextView) view.findViewById(R.id.text_data);
            ImageView hexImage = (ImageView) view.findViewById(R.id.hex_image);
            // In comment mode the row shows a non-empty comment, or else the command text. The
            // icon becomes an edit button that opens showAlertEgit with this row's values, which
            // are captured as final locals.
            if (bShowComment == true)
            {
                if(comment != null && comment.length() > 0)
                    strTV.setText(comment);
                else strTV.setText(str);
                hexImage.setVisibility(View.VISIBLE);
                hexImage.setBackgroundResource(R.drawable.ic_edit);
                hexImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAlertEgit(str, hex, comment);
                    }
                });
            }
            else
            {
                strTV.setText(str);
                // In text mode only a hex value of "hex", in any letter case, shows the hex icon.
                // Otherwise the icon is INVISIBLE and still keeps its space in the row.
                if(hex != null && hex.equalsIgnoreCase("hex")) {
                    hexImage.setBackgroundResource(R.drawable.ic_hex_28);
                    hexImage.setVisibility(View.VISIBLE);
                }
                else hexImage.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public View newView(Context _context, Cursor _cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching because the ListView adds the row itself.
            View view = inflater.inflate(layout, parent, false);
            return view;
        }
    }

    /**
     * Edits the comment of one row in a dialog that back or an outside touch cannot dismiss. The
     * field starts with the current comment, or with the command text when there is none, and the
     * same three-character hex test used by a tap picks the label. OK stores the text through
     * UpdateRowInHistoryDB and repaints.
     */
    protected void showAlertEgit(final String str, final String hex, final String comment) {
        MainActivity_BLE.gLogger.putt("ActivityHistory.showAlertEgit. %s, %s, %s\n", str, hex, comment);
        AlertDialog.Builder EditDialog = new AlertDialog.Builder(ActivityHistory.this);
        EditDialog.setCancelable(false);
        LinearLayout view_edit = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_edit_comment, null);

        EditDialog.setView(view_edit);

        TextView tv_comment = (TextView) view_edit.findViewById(R.id.tv_edit_comment);
        if (hex != null && hex.length() >= 3)
            tv_comment.setText("Comment(HEX):");
        else tv_comment.setText("Comment:");
        final EditText et_comment = (EditText) view_edit.findViewById(R.id.et_edit_comment);
        String CurrentComment = str;
        if(comment != null && comment.length() > 0)
            CurrentComment = comment;
        et_comment.setText(CurrentComment);

        EditDialog.setPositiveButton(android.R.string.ok, null);
        EditDialog.setNegativeButton(android.R.string.cancel, null);
        EditDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String sNewComment = et_comment.getText().toString();
                Toast.makeText(ActivityHistory.this, sNewComment, Toast.LENGTH_SHORT).show();
                UpdateRowInHistoryDB(str, hex, sNewComment);
                PaintListCmd(bShowComment);
                MainActivity_BLE.gLogger.putt("ActivityHistory.EditDialog. PositiveButton. sNewComment:%s\n", sNewComment);
            }
        });
        EditDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        EditDialog.show();
    }

    /**
     * Sets the comment on each row whose str equals strText and whose hex marker matches. A null
     * strHex becomes "" first so the length test cannot throw; a hex of "hex" (3 characters)
     * selects hex = 'hex' rows, and anything shorter selects all the others.
     */
    private void UpdateRowInHistoryDB(String strText, String strHex, String Comment){
        if(sqlHelperHistory != null) {
            if(strHex == null) strHex = "";
            String strWhereHex;
            if (strHex.length() < 3)
                strWhereHex = " AND (hex != 'hex' OR hex IS NULL)";
            else strWhereHex = " AND hex = 'hex'";
            sqlHelperHistory.updateData("main", "comment", Comment, "str = '" + escapeSql(strText) + "'" + strWhereHex);
        }
    }

    public void       savePreferences()
    {
        MainActivity_BLE.gLogger.putt("ActivityHistory.savePreferences [bShowComment=%B]\n", bShowComment);
        // Save user preferences. We need an Editor object to make changes.
        SharedPreferences mySharedPrefs =  PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mySharedPrefs.edit();
        // commit writes synchronously, so the mode is stored before onDestroy returns.
        editor.putBoolean("isShowComment", bShowComment);
        editor.commit(); // Apply changes edits
    }

    public void loadPreferences() {
        MainActivity_BLE.gLogger.putt("ActivityHistory.loadPreferences [bShowComment=%B]\n", bShowComment);
        SharedPreferences mySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Get value						Default value
        bShowComment = mySharedPrefs.getBoolean("isShowComment", false);
    }

    /**
     * Sets the action bar title to match the current display mode.
     */
    void UpdateTitle(boolean bComment){
        if(bComment == false) getSupportActionBar().setTitle("History(text of commands)");
        else getSupportActionBar().setTitle("History(comments to commands)");
    }
}
