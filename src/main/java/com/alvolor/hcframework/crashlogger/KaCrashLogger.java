/*
 * Turns uncaught exceptions into text crash reports, keeps them in a queue that the serializer
 * saves to a file, and hands them to Unity one at a time for sending. init builds the single
 * shared instance. The constructor installs the crash handler, setContext reads app details and
 * deletes the saved queue when the version code changed, and loadLogs then restores whatever queue
 * is left. A crash goes through handleUncaughtException, becomes a KaCrashLog string and is saved
 * at once. sendQueuedLogs sends the head of the queue, and each onSendCrashLogFinished call drops
 * that head and sends the next.
 */
package com.alvolor.hcframework.crashlogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.utils.DebugLog;
import com.alvolor.hcframework.utils.KaObjectSerializer;
import com.alvolor.hcframework.utils.ObjectSerializer;
import com.alvolor.hcframework.utils.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class KaCrashLogger {
    private static final String TAG = "HCFramework";
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";
    private static final String UNITY_ON_SEND_LOG_FUNCTION = "OnSendCrashLog";

    private static final String CRASH_LOGGER_QUEUED_LOGS_FILENAME = "kaCrashLogQueued.sav";

    private static final String PREFERENCE_FILE_NAME = "com.alvolor.hcframework.crashlogger.KaCrashLogger.pref";
    private static final String PREFERENCE_NEXT_LOG_ID_KEY = "NEXT_LOG_ID";

    private static final String SYSTEM_NAME = "Android";
    /**
     * Only this many crashes per process are turned into logs by handleUncaughtException.
     */
    private static final int MAX_LOGGED_CRASH_COUNT = 1;

    private static KaCrashLogger sharedInstance;

    private Context context = null;
    private String appPackageName = null;
    private String appVersionName = null;
    /**
     * Negative until setContext loads the stored counter, and generateLogId returns 0 while it
     * stays negative.
     */
    private int nextLogId = -10;
    private ObjectSerializer serializer = null;
    /**
     * Kept so the crash can still be passed on to the handler that was installed before this one.
     */
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = null;
    private String deviceModel = null;
    private SharedPreferences preferences = null;
    /**
     * Element 0 is the log currently being sent; it stays in the list until onSendCrashLogFinished
     * removes it.
     */
    private ArrayList<String> queuedLogs = new ArrayList<>();
    private long sessionStartTime = 0;
    private String systemVersion = null;
    /**
     * Counts crashes logged in this process; compared against MAX_LOGGED_CRASH_COUNT.
     */
    private int loggedCrashCount = 0;

    // constructor
    public KaCrashLogger() {
        // Taken at construction, which is the reference point for the timeSpent field of each
        // report.
        this.sessionStartTime = System.currentTimeMillis();

        // the API level number (e.g. 16) is used as the system version
        this.systemVersion = Integer.toString(Build.VERSION.SDK_INT, 10);

        // prefix the manufacturer unless the model name already starts with it
        String model = Build.MODEL;
        // For example, manufacturer "Acme" with model "X1" gives "Acme X1", while model "Acme X1"
        // stays as it is.
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }

        this.deviceModel = model;
        this.defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the process-wide handler, so every thread's uncaught exception now reaches
        // handleUncaughtException.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handleUncaughtException(t, e));

    }

    /**
     * Runs only once; later calls keep the existing instance. The context must be set before the
     * serializer and before loadLogs, because setContext may delete the queue file that loadLogs
     * would otherwise read.
     */
    public static void init() {
        if (sharedInstance == null) {
            sharedInstance = new KaCrashLogger();
            Context unityActivity = Utilities.getInstance().getUnityActivity();
            sharedInstance.setContext(unityActivity);
            sharedInstance.serializer = KaObjectSerializer.getSharedInstance();
            sharedInstance.loadLogs();
        }
    }

    /**
     * Queues the given text as a log without building a KaCrashLog, and requires init to have run
     * first.
     */
    public static void addTestCrashLog(String data) {
        Log.d(TAG, "addTestCrashLog: deviceId=" + Utilities.getInstance().getAndroidId() + ",description=" + data);
        sharedInstance.logCrash(data);
    }

    /**
     * Prints the full trace, including causes, into a string and then drops repeated frame lines.
     */
    private static String generateExceptionStackTraceString(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        return removeDuplicateStackTraceEntries(sw.toString());
    }

    private static String removeDuplicateStackTraceEntries(String stackTrace) {
        // The trace is split on newline-tab, which starts each frame line, and a LinkedHashSet
        // keeps only the first copy of each piece in its original order. For example, "E\n\tat
        // a\n\tat b\n\tat a" comes out as "E\n\tat a\n\tat b".
        Set<String> lines = new LinkedHashSet<>(Arrays.asList(stackTrace.split("\n\t")));
        StringBuilder resultBuilder = new StringBuilder();
        boolean first = true;

        for (String line : lines) {
            if (first) {
                first = false;
            } else {
                resultBuilder.append("\n\t");
            }
            resultBuilder.append(line);
        }

        return resultBuilder.toString();
    }

    private void setContext(Context context) {
        this.context = context;

        this.preferences = this.context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        // The counter survives restarts; it starts from 0 when nothing has been stored yet.
        this.nextLogId = this.preferences.getInt(PREFERENCE_NEXT_LOG_ID_KEY, 0);

        if (this.appPackageName == null || this.appVersionName == null) {
            PackageInfo pi = null;
            try {
                pi = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "KaCrashLogger: Name not found exception on context package", e);
            }

            // package name
            if (this.appPackageName == null) {
                // An empty string stands in when the package lookup failed.
                this.appPackageName = pi != null ? pi.packageName : "";
            }

            // version name
            if (this.appVersionName == null) {
                this.appVersionName = pi != null ? pi.versionName : "";
                // Debug builds get a "d" suffix, so "1.4" is reported as "1.4d".
                if (Utilities.getInstance().isDebug()) {
                    this.appVersionName += "d";
                }
            }

        }

        deletePreviousLogs();
    }

    private void deletePreviousLogs() {
        if (analyzeVersionCode()) {
            // The file may not exist, in which case deleteFile just returns false.
            boolean deleted = this.context.deleteFile(CRASH_LOGGER_QUEUED_LOGS_FILENAME);
            DebugLog.d(TAG, "KaCrashLogger: Old logs deleted : " + deleted);
        }
    }

    /**
     * Returns true when the stored version code is missing or differs from the installed one, and
     * stores the new code. UserDefaults.init must have been called, and putInt only stages the
     * value on UserDefaults' shared editor until something applies it.
     */
    private boolean analyzeVersionCode() {
        boolean versionCodeChanged = false;
        final String KEY = "com.kooapp.app.versionkey";
        final int DEFAULT_VAL = -1;

        if (this.context != null) {
            // A missing key reads as 0, so on a first run the saved 0 differs from any real
            // version code and counts as a change.
            int savedVersionCode = UserDefaults.getInt(KEY);
            int newVersionCode = 0;
            try {
                // If the lookup fails, the code compared against is 0.
                newVersionCode = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (savedVersionCode == DEFAULT_VAL || savedVersionCode != newVersionCode) {
                UserDefaults.putInt(KEY, newVersionCode);
                versionCodeChanged = true;
            }
        }
        return versionCodeChanged;
    }

    // generate a new log ID
    private int generateLogId() {
        if (this.preferences != null && this.nextLogId >= 0) {
            // Pre-increments and persists right away. For example, a stored 4 produces log ID 5
            // and stores 5, so the first ID ever issued is 1.
            this.nextLogId++;
            this.preferences.edit().putInt(PREFERENCE_NEXT_LOG_ID_KEY, this.nextLogId).apply();

            return this.nextLogId;
        }

        return 0;
    }

    // append a crash string to the queued logs and save the logs.
    private void logCrash(String crashLogString) {
        this.queuedLogs.add(crashLogString);
        // The whole queue is written straight away so the report is on disk before the process
        // dies from the crash.
        saveLogs();
    }

    // appends a crash log to the queued logs
    private void logCrash(KaCrashLog kaCrashLog) {
        this.logCrash(kaCrashLog.toString());
    }

    // creates and logs a serialized crash log.
    private void logCrash(Throwable ex) {
        KaCrashLog kaCrashLog = new KaCrashLog();
        kaCrashLog.appVersionName = this.appVersionName;
        kaCrashLog.date = generateFormattedDate();
        kaCrashLog.deviceId = Utilities.getInstance().getAndroidId();
        kaCrashLog.deviceModel = this.deviceModel;
        kaCrashLog.errorDescription = ex.toString();
        kaCrashLog.logId = generateLogId();
        kaCrashLog.stackTrace = generateExceptionStackTraceString(ex);
        kaCrashLog.systemName = KaCrashLogger.SYSTEM_NAME;
        kaCrashLog.systemVersion = this.systemVersion;
        // This is whole seconds only; integer division turns 90,500 ms into 90.
        kaCrashLog.timeSinceSessionStart = calculateSecondsSinceSessionStart();

        logCrash(kaCrashLog);
    }

    // send the first queued log to Unity; the rest follow one by one.
    public static void sendQueuedLogs() {
        // The head is not removed here; calling this again before the finish callback sends the
        // same log again.
        if (sharedInstance.queuedLogs.size() > 0) {
            DebugLog.i(TAG, String.format("Sending %d crash logs to the server...", sharedInstance.queuedLogs.size()));
            String crashLog = sharedInstance.queuedLogs.get(0);
            Utilities.getInstance().UnitySendMessage(KaCrashLogger.UNITY_RECEIVER_OBJECT_NAME,
                    KaCrashLogger.UNITY_ON_SEND_LOG_FUNCTION, crashLog);
        } else {
            DebugLog.i(TAG, "No crash logs to send.");
        }
    }

    // called once a crash log has been sent; removes it and sends the next queued one.
    public static void onSendCrashLogFinished() {
        // Must only follow a send with a non-empty queue; on an empty list, remove(0) throws
        // IndexOutOfBoundsException.
        sharedInstance.queuedLogs.remove(0);
        // Saving after the removal keeps an already-sent log from being loaded again after a
        // restart.
        sharedInstance.saveLogs();

        if (sharedInstance.queuedLogs.size() > 0) {
            DebugLog.i(TAG, "Sending the next " + sharedInstance.queuedLogs.size() + " crash log");
            String crashLog = sharedInstance.queuedLogs.get(0);
            Utilities.getInstance().UnitySendMessage(KaCrashLogger.UNITY_RECEIVER_OBJECT_NAME,
                    KaCrashLogger.UNITY_ON_SEND_LOG_FUNCTION, crashLog);
        } else {
            DebugLog.i(TAG, "No crash logs to send.");
        }
    }

    private long calculateSecondsSinceSessionStart() {
        return (System.currentTimeMillis() - this.sessionStartTime) / 1000L;
    }

    private String generateFormattedDate() {
        // A new formatter is made for each call; Locale.US keeps the digits and field layout the
        // same whatever the device language is.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        return dateFormat.format(new Date());
    }

    private void handleUncaughtException(Thread t, Throwable e) {
        if (this.loggedCrashCount < KaCrashLogger.MAX_LOGGED_CRASH_COUNT) {
            this.loggedCrashCount++;
            logCrash(e);
            // Logging happens before delegating, so the queue file is written before the previous
            // handler runs.
            this.defaultUncaughtExceptionHandler.uncaughtException(t, e);
        }
    }

    private void loadLogs() {
        if (this.context == null) {
            Log.e(TAG, "Unable to setContext crash log data. context not set.");
            return;
        }

        if (this.serializer == null) {
            Log.e(TAG, "Unable to setContext crash log data. serializer not set.");
            return;
        }

        Object data = this.serializer.deserialize(this.context, CRASH_LOGGER_QUEUED_LOGS_FILENAME);

        // Anything other than a non-empty list whose first element is a String is ignored, and the
        // empty queue is kept.
        if (data != null && data instanceof ArrayList && ((ArrayList) data).size() > 0 && ((ArrayList) data).get(0) instanceof String) {
            this.queuedLogs = (ArrayList<String>) data;
        }
    }

    private void saveLogs() {
        if (this.context == null) {
            Log.e(TAG, "Unable to save crash log data. context not set.");
            return;
        }

        if (this.serializer == null) {
            Log.e(TAG, "Unable to save crash log data. serializer not set.");
            return;
        }

        // Rewrites the entire list each time rather than appending the newest entry.
        this.serializer.serialize(this.context, CRASH_LOGGER_QUEUED_LOGS_FILENAME, this.queuedLogs);
    }

    /**
     * Plain holder for one report; the empty-string defaults show up in the text for any field
     * that was never set.
     */
    private static class KaCrashLog {
        int logId = 0;
        String date = "";
        String appVersionName = "";
        String deviceModel = "";
        String systemName = "";
        String systemVersion = "";
        long timeSinceSessionStart = 0;
        String deviceId = "";
        String errorDescription = "";
        String stackTrace = "";

        @Override
        public String toString() {
            String result = "";
            // Produces one "name = value;" line per field, starting "logId = 5;\ndate = ...". The
            // stack trace starts on its own line, and timeSpent is in seconds.
            result += String.format("logId = %d;", logId);
            result += String.format("\ndate = %s;", date);
            result += String.format("\nbuildVersion = %s;", appVersionName);
            result += String.format("\nmodel = %s;", deviceModel);
            result += String.format("\nsystemName = %s;", systemName);
            result += String.format("\nsystemVersion = %s;", systemVersion);
            result += String.format("\ntimeSpent = %s;", Long.toString(timeSinceSessionStart, 10));
            result += String.format("\nuid = %s;", deviceId);
            result += String.format("\nreason = %s;", errorDescription);
            result += String.format("\nstackTrace = \n%s;", stackTrace);

            return result;
        }
    }
}
