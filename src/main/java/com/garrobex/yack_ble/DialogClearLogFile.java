/*
 * A title-less activity with two buttons asks whether to clear the logs. Confirming deletes the
 * current log file named by the shared logger and the chat file. Each outcome is written through
 * that same logger, and then the activity closes. Declining just closes it.
 */
package com.garrobex.yack_ble;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class DialogClearLogFile extends AppCompatActivity implements View.OnClickListener {
    Button btn_clear_log_ok;
    Button btn_clear_log_no;
    String logFileName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_clear_log_file);
        btn_clear_log_ok = findViewById(R.id.btn_clear_log_ok);
        btn_clear_log_no = findViewById(R.id.btn_clear_log_no);

        btn_clear_log_ok.setOnClickListener(this);
        btn_clear_log_no.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        long file_size;
        int id = v.getId();
        if (id == R.id.btn_clear_log_ok) {
            // The file name is read from the shared logger at click time, so it follows whichever
            // file the logger is using at that moment.
            logFileName = MainActivity_BLE.gLogger.getFilename();
            File file_log = new File(logFileName);
            // If the file does not exist, nothing is deleted or logged for it.
            if (file_log.exists()) {
                // The size uses integer division by 1024, so for example a 5000-byte file gives 4.
                file_size = Long.parseLong(String.valueOf(file_log.length() / 1024));
                if (file_log.delete()) {
                    // The logger is closed only after a successful delete, and only if it is open;
                    // it is then opened again on a new file, so logging goes on.
                    if (MainActivity_BLE.gLogger.isOpened()) {
                        MainActivity_BLE.gLogger.close();
                        MainActivity_BLE.gLogger.open(logFileName, true);
                    }
                    // This message is written after any reopen of the logger.
                    MainActivity_BLE.gLogger.putt("************ delete log file(size = %d byte): %s\n",file_size, logFileName);
                } else {
                    MainActivity_BLE.gLogger.putt("************ Not delete log file(size = %d byte): %s\n",file_size, logFileName);
                }
            }
            // The chat file is handled on its own, whether or not the log file was deleted.
            File file_chat = new File(Constants.CHAT_TXT);
            if (file_chat.exists()) {
                file_size = Long.parseLong(String.valueOf(file_chat.length() / 1024));
                if (file_chat.delete()) {
                    MainActivity_BLE.gLogger.putt("************ delete chat file(size = %d byte): %s\n", file_size,Constants.CHAT_TXT);
                } else {
                    MainActivity_BLE.gLogger.putt("************ Not delete chat file(size = %d byte): %s\n", file_size,Constants.CHAT_TXT);
                }
            }
            // Both buttons end with finish, so the activity never stays open after a choice.
            finish();
        } else if (id == R.id.btn_clear_log_no) {
            finish();
        }
    }
}
