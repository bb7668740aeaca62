package com.pelsavio.autofeedback;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Timber tree that appends every log line to the app's log file, the file AutoFeedbackModule
 * uploads. When the file passes MAX_SIZE it becomes the ".1" file and a new one is started, so at
 * most two files are kept.
 */
public class FileLoggingTree extends Timber.Tree {
    private static final String LOG_DIR = "log";
    private static final String LOG_FILE = "app.log";
    private static final long MAX_SIZE = 2 * 1024 * 1024;

    private final File mFile;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private Writer mWriter;

    public FileLoggingTree(Context context) {
        mFile = getLogFile(context);
    }

    /**
     * The current log file, under the app's private files directory.
     */
    public static File getLogFile(Context context) {
        return new File(new File(context.getFilesDir(), LOG_DIR), LOG_FILE);
    }

    /**
     * The previous log file, kept after the current one was rotated.
     */
    public static File getOldLogFile(Context context) {
        File file = getLogFile(context);
        return new File(file.getParentFile(), LOG_FILE + ".1");
    }

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        // Log calls carry the throwable's stack trace in message already.
        String line = mDateFormat.format(new Date()) + " " + (tag == null ? "" : tag) + ": " + message + "\n";
        try {
            if (mWriter == null || mFile.length() > MAX_SIZE) {
                open();
            }
            mWriter.write(line);
            mWriter.flush();
        } catch (IOException e) {
            Log.e("FileLoggingTree", "write log file failed: " + e.getMessage());
            closeWriter();
        }
    }

    private void open() throws IOException {
        closeWriter();
        File dir = mFile.getParentFile();
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        if (mFile.length() > MAX_SIZE) {
            File old = new File(dir, LOG_FILE + ".1");
            old.delete();
            mFile.renameTo(old);
        }
        mWriter = new FileWriter(mFile, true);
    }

    private void closeWriter() {
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (IOException e) {
                // nothing left to do with a broken writer
            }
            mWriter = null;
        }
    }
}
