/*
 * Reporter for the diagnostics Logger that appends one timestamped line per record to a private
 * file.
 */
package com.velvalix.frame.diagnostics.collector;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends diagnostics records, with their time, to diagnostics.log in the app's files folder.
 */
public class ContextReporter implements Logger.Reporter {

    private final File file;

    public ContextReporter(Context context) {
        file = new File(context.getFilesDir(), "diagnostics.log");
    }

    @Override
    public synchronized void report(String tag, String message) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits ASCII whatever the device locale.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            // IO errors are swallowed, so a failed write never reaches the caller.
            writer.write(time + " " + tag + ": " + message + "\n");
        } catch (IOException ignored) {
        }
    }
}
