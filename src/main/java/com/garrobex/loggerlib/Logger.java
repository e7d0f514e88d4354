package com.garrobex.loggerlib;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.IllegalFormatException;

/**
 * Класс формирует текстовый лог (файл), в который можно писать строки, в том числе и с форматированием.
 * Может переоткрываться с последующей проверкой и перезаписью, если размер файла превышен.
 * Строка с текущими датой и временем добавляется автоматически
 */
public class Logger
{
    public static final long FILE_NO_LIMIT = 0;     /// Размер файла не ограничивается
    public static final long DEFAULT_LIMIT = 4096L; /// По умолчанию предельный размер файла 4 MB (в KB)
    public static final boolean DEFAULT_LOGGING	= true;	/// По умолчанию логирование включено

    private FileOutputStream file;
    private OutputStreamWriter fileStream;

    /**
     * Limit in bytes: 4096 KB * 1024 = 4194304.
     */
    private long m_lFileLength = DEFAULT_LIMIT * 1024;
    private String m_sFileName = "";

    /**
     * Интерфейс для передачи логов за пределы класса
     */
    iLogger pLogger = null;

    /**
     * Установка интерфейса для перенаправления логов
     */
    public void setiLogger(iLogger pI)
    {
        pLogger = pI;
    }

    /**
     * Функция создает файл лога, открывает поток и разрешает запись
     *
     * @param sFileName - имя файла лога
     * @param bAppend   - если true, то файл не затирается, дозаписываем в существующий
     */
    public synchronized boolean open( String sFileName, boolean bAppend )
    {
        boolean bResult = false;

        // With an iLogger set, no file is opened and the result is false.
        if(pLogger == null)
        {
            // The name is kept before opening so that clear() can delete and recreate the same
            // file.
            m_sFileName = sFileName;

            try {
                file = new FileOutputStream(sFileName, bAppend);
                fileStream = new OutputStreamWriter(file);

                putt( false, "Log opened. Max size: %d bytes\n", m_lFileLength);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (fileStream != null) bResult = true;
        }
        return bResult;
    }

    private class WriteStringAsyncTask extends AsyncTask<String,Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            if(result == true)
            {
            }
        }
        @Override
        protected Boolean doInBackground(String... params)
        {
            Boolean b = false;
            String s = params[0];

            // Under the logger's lock, so close() or a rotation cannot swap the streams mid-write.
            synchronized (Logger.this) {
                if (fileStream != null) {
                    try {
                        fileStream.write(s, 0, s.length());
                        // The writer is flushed and then the stream, so the bytes reach the file and
                        // the next getFileSize() sees the current size.
                        fileStream.flush();
                        file.flush();
                    } catch (IOException e) {
                        return b;
                    } catch (NullPointerException e) {
                        return b;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Получить имя файла лога
     *
     * @return имя файла лога
     */
    public String getFilename()
    {
        return m_sFileName;
    }

    /**
     * Получить размер файла лога
     *
     * @return размер файла лога в байтах
     */
    protected synchronized long getFileSize()
    {
        // Stays 0 when there is no file or the size can't be read, so no rotation is triggered
        // then.
        long iFileSize = 0;

        if( file != null)
        {
            try {
                FileChannel fCh = file.getChannel();
                if (fCh != null)
                    iFileSize = fCh.size();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return iFileSize;
    }

    /**
     * Закрыть файл лога
     */
    public synchronized void close()
    {
        if(pLogger == null &&  fileStream != null)
        {
            try {
                fileStream.flush();
                fileStream.close();
                file.flush();
                file.close();

                fileStream = null;
                file = null;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Закрыть файл лога, удалить и создать заново. Используется для ротации файла
     *
     * @param  bAppend  - не используется
     * @return результат создания лога
     * @see    Logger.clear()
     */
    protected synchronized boolean reopen(boolean bAppend) {
        return clear();
    }

    /**
     * Закрыть файл лога, удалить и создать заново
     *
     * @return результат создания лога
     * @see Logger.reopen()
     */
    public synchronized boolean clear()
    {
        if (isOpened())
        {
            close();
            File file = new File(m_sFileName);
            boolean bRes = file.delete();

            String strRes;
            if (bRes) {
                // Append mode is harmless here because the file was just deleted, so it starts
                // empty.
                bRes = open(m_sFileName, true);
                strRes = "Log removed successfully.";
            }
            else
            {
                strRes = "Couldn't remove log.";
            }

            // Both header lines skip the size check so that writing them cannot trigger another
            // rotation from inside clear().
            putt(false, "%s\n", strRes);
            putt(false, "=== Start new log ===\n");

            return bRes;
        }
        else
        {
            return false;
        }
    }

    /**
     * Проверка открыт ли файл лога
     * @return true если лог открыт
     */
    public synchronized boolean isOpened()
    {
        if (file == null) return false;
        return file.getChannel().isOpen();
    }

    /**
     * Установка предельно допустимого размера для файла лога
     *
     * @param lFileLength - предельный размер файла для записи в KB. 0 означает FILE_NO_LIMIT
     */
    public synchronized void setFileLengthLimit(long lFileLength)
    {
        // KB to bytes, e.g. 100 becomes 102400. 0 stays 0, which equals FILE_NO_LIMIT and turns
        // rotation off.
        m_lFileLength = lFileLength*1024;
        putt( false, "Log.setFileLengthLimit: %d KB\n", lFileLength);
    }

    public synchronized void put(char cByte)
    {
        if(pLogger == null &&  fileStream == null) return;

        String s = String.valueOf(cByte);
        write(s);
    }

    public synchronized void put(char[] szBuf)
    {
        if (pLogger == null && fileStream == null) return;
        if (szBuf == null) return;

        String s = String.valueOf(szBuf);
        write(s);
    }

    public synchronized void put(String strBuf)
    {
        if (pLogger == null && fileStream == null) return;

        if(strBuf == null) strBuf = "--null--";

        write(strBuf);
    }

    public synchronized void put(byte[] szBuf) {
        if (pLogger == null && fileStream == null) return;
        if (szBuf == null) return;

        int iCnt = szBuf.length;
        String strBuf = "";
        for( int i=0; i < iCnt; i++ )
        {
            // Bytes 0x80-0xFF are negative and count as undefined, so they come out as hex, e.g.
            // 0xC3 gives "[C3]".
            if (Character.isDefined(szBuf[i]))
                strBuf += (char) szBuf[i];
            else
                strBuf += String.format("[%02X]", szBuf[i]);
        }

        String s = String.format("%s\n", strBuf);
        write(s);
    }
    public synchronized void putHex(byte[] szBuf) {
        if (pLogger == null && fileStream == null) return;
        if (szBuf == null) return;

        String strBuf = "";
        for( int i=0; i < szBuf.length; i++ )
        {
            strBuf += String.format("[%02X]", szBuf[i]);
        }
        String s = String.format("%s\n", strBuf);
        write(s);
    }

    public synchronized void putHex(byte[] szBuf, int iLength) {
        if (pLogger == null && fileStream == null) return;
        if (szBuf == null) return;

        // -1 means the whole buffer, and longer lengths are cut to the buffer size.
        if( iLength == -1 ) iLength = szBuf.length;
        if( iLength > szBuf.length ) iLength = szBuf.length;

        String strBuf = "";
        for( int i=0; i < iLength; i++ )
        {
            try
            {
                if (Character.isLetterOrDigit(szBuf[i]) || !Character.isISOControl(szBuf[i]))
                    strBuf += String.format("%c", szBuf[i]);
                else
                    strBuf += String.format("[%02X]", szBuf[i]);
            }
            catch (IllegalFormatException e)
            {
                // A negative byte is not a valid code point for %c, so the format call throws and
                // the byte is shown as hex instead.
                strBuf += String.format("[%02X]", szBuf[i]);
            }
        }
        String s = String.format("%s\n", strBuf);
        write(s);
    }

    public synchronized void putHex2D(byte[] szBuf, int iSquareWidth) {
        if (pLogger == null && fileStream == null) return;

        String strBuf = "";

        for( int i=0; i < szBuf.length; i++ )
        {
            try
            {
                strBuf += String.format("%02X ", szBuf[i]);
            }
            catch (IllegalFormatException e)
            {
                strBuf += String.format("%02X ", szBuf[i]);
            }
            // A row break comes after every iSquareWidth bytes, e.g. width 16 gives 16 bytes per
            // row.
            if( ((i+1) % iSquareWidth) == 0 ) strBuf += "\n";
        }
        String s = String.format("%s\n", strBuf);
        write(s);
    }

    public synchronized void putHex(char[] szBuf) {
        if (pLogger == null && fileStream == null) return;

        String strBuf = "";
        for( int i=0; i < szBuf.length; i++ )
        {
            // Any other char is shown by its code, so a space gives "[20]" and the euro sign gives
            // "[20AC]".
            if (Character.isLetterOrDigit(szBuf[i]))
                strBuf += String.format("%c", szBuf[i]);
            else
                strBuf += String.format("[%02X]", (int) szBuf[i]);
        }
        String s = String.format("%s\n", strBuf);
        write(s);
    }

    public synchronized void putt(char[] szBuf) {
        if (pLogger == null && fileStream == null) return;

        Calendar Cal = Calendar.getInstance();
        // The prefix holds the date, the time with milliseconds and the calling thread id. No
        // newline is added, so the caller must end the text with one.
        String strTimestamp= String.format( "%tF %tT.%tL [%d]: ", Cal, Cal, Cal, Thread.currentThread().getId() );
        String s = strTimestamp +  String.valueOf(szBuf);
        write(s);
    }

    public synchronized void putt(boolean bCheckSixe, String strBuf)
    {
        if (pLogger == null && fileStream == null) return;

        if(strBuf == null) strBuf = "--null--";

        Calendar Cal = Calendar.getInstance();
        String strTimestamp= String.format( "%tF %tT.%tL [%d]: ", Cal, Cal, Cal, Thread.currentThread().getId() );
        String s = strTimestamp +  strBuf;
        write(s, bCheckSixe);
    }

    public synchronized void putt(String strBuf)
    {
        // Lines written this way are size-checked and can trigger a rotation.
        putt( true, strBuf );
    }

    public synchronized void putt( boolean bCheckSize, String strBuf, Object ... arguments ){

        if (pLogger == null && fileStream == null) return;

        Calendar Cal = Calendar.getInstance();
        if(strBuf == null) strBuf = "--null--";

        String strTimestamp= String.format( "%tF %tT.%tL [%d]: ", Cal, Cal, Cal, Thread.currentThread().getId() );
        // strBuf is used as a format string, so a literal % in it must be written as %%.
        String s = strTimestamp+ String.format(strBuf, arguments );

        write(s, bCheckSize);
    }

    public synchronized void putt( String strBuf, Object... arguments){
        putt( true, strBuf, arguments );
    }

    void write(String s) {
        write( s, true );
    }

    void write(String s, boolean bCheckSize)
    {
        // With an iLogger set, every line goes to it as raw bytes and the file is neither
        // size-checked nor written.
        if( pLogger != null || fileStream == null ) {
            pLogger.write_log(s.getBytes()); return;
        }

        if(bCheckSize) {
            //если режим самоочистки контроллирует текущий размер файла лога
            if (getFileSize() > m_lFileLength && m_lFileLength != FILE_NO_LIMIT) {
                reopen(true);
            }
        }
        // The actual write runs later on an AsyncTask thread, under this object's lock, so it
        // can land after this method has returned.
        WriteStringAsyncTask wt = new WriteStringAsyncTask();
        wt.execute(s);
    }


}
