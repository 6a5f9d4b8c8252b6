/*
 * Process-wide queue of analytics records kept in one text file: save appends a record as a line,
 * getPendingData reads all lines back once enough have built up, and clearData deletes the file.
 * All three synchronize on the single instance, so a read here never sees a line this class is
 * still writing.
 */
package com.velvalix.frame.collect.report;

import android.content.Context;

import com.velvalix.frame.analytics.ReportData;
import com.velvalix.frame.analytics.SettingsStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Queue of analytics records waiting for upload, one line each in analytics_reports.txt in the
 * app's files folder.
 */
public class ReportSender {

    private static ReportSender instance;

    private final Context context;
    private final File file;

    private ReportSender(Context context) {
        // The application context outlives any activity passed in, so the singleton does not keep
        // an activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        file = new File(this.context.getFilesDir(), "analytics_reports.txt");
    }

    public static synchronized ReportSender getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is used; later arguments are ignored.
            instance = new ReportSender(context);
        }
        return instance;
    }

    public synchronized void save(ReportData data) {
        try (FileWriter writer = new FileWriter(file, true)) {
            // Newlines inside a record become spaces, so each record stays on one line and the
            // line count equals the record count.
            writer.write(data.toString().replace('\n', ' ') + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The queued records joined by newlines; "" while fewer than the batch count are queued,
     * unless force is set, and when none are.
     */
    public synchronized String getPendingData(boolean force) {
        StringBuilder data = new StringBuilder();
        int count = 0;
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                for (String line; (line = reader.readLine()) != null; count++) {
                    if (count > 0) data.append('\n');
                    data.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // With a batch count of 10 and 7 queued lines, an unforced call returns ""; a forced call
        // returns all 7.
        if (count == 0 || (!force && count < SettingsStore.getInstance(context).getBatchCount())) {
            return "";
        }
        return data.toString();
    }

    public synchronized void clearData() {
        // Deleting the file empties the queue; the next save creates it again, since FileWriter
        // creates a missing file.
        file.delete();
    }
}
