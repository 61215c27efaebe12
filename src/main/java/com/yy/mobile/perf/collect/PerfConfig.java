package com.yy.mobile.perf.collect;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.yy.mobile.perf.PerfSdk;
import com.yy.mobile.perf.log.PerfLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Settings and small helpers shared by the collectors and the task executor.
 */
public final class PerfConfig {

    /**
     * @return the number in value, or 0 when it is missing or not a number
     */
    public static int getInt(String value) {
        // Integer.parseInt throws NumberFormatException on null too. So a missing key, "12a" and a
        // value beyond the int range all give 0.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return whether PerfLog writes debug lines
     */
    public static boolean isDebug() {
        // False without a LogConfig, since the threshold is then Log.INFO.
        return PerfLog.isLoggable(Log.DEBUG);
    }

    /**
     * @return the text of a small file, each line ended by "\r\n", or null when it can't be read
     */
    public static String readFile(File file) {
        StringBuilder content = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops the line ends, so "a\nb" comes back as "a\r\nb\r\n". The whole
                // file is held in memory.
                content.append(line).append("\r\n");
            }
        } catch (IOException e) {
            // A missing file throws FileNotFoundException, an IOException, so it also gives null.
            return null;
        }
        return content.toString();
    }

    /**
     * @return whether the app given to PerfSdk.init is debuggable; false before init
     */
    public static boolean isDebuggable() {
        Application application = PerfSdk.getInstance().getApplication();
        return application != null
                && (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
