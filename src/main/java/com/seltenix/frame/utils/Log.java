/*
 * Wraps one shared log4j logger behind static methods named after Android log levels, and some of
 * them also write to logcat. Call init first: it turns a level name into a log4j level and
 * attaches a rolling file appender and a console appender. The file goes under external storage
 * when it is mounted, otherwise under the app's files directory. The static fields are mutable
 * settings that init reads, so change them before calling it. Verbose output is gated by
 * IS_VERBOSE, debug and info check the logger level first, and warn, error and fatal go straight
 * to log4j, which filters them by level.
 */
package com.seltenix.frame.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * 日志管理器
 */
@SuppressLint("SimpleDateFormat")
public final class Log {
    private Log() {
    }

    /**
     * Counts init attempts, including recursive retries; with failure every time, the attempts
     * count 1, 2, 3 and 4, and the fourth resets it to 0 and gives up.
     */
    public static int FILE_FAIL_COUNT = 0;
    /**
     * Gates every v method on its own; the output is then written at DEBUG, so the logger level
     * must also allow DEBUG.
     */
    public static boolean IS_VERBOSE = false;
    //是否显示Activity Fragment 生命周期
    public static boolean SHOW_ACTIVITY_STATE = true;
    /**
     * Level name later handed to Level.toLevel; init overwrites it unless given an empty string.
     */
    public static String logLevel = "DEBUG";
    //日志文件默认大小
    public static long MAX_SIZE = 1024 * 100;
    /**
     * Backups kept on rollover, so up to 11 files of about 100 KB exist at once.
     */
    public static int MAX_SAVE_FILE_COUNT = 10;
    public static int BUFFER_SIZE = 1024 * 16;

    public static String MYLOGFILEName = "AndroidLog.log";

    /**
     * Shared by every method here; nothing reaches a file or the console until init adds
     * appenders.
     */
    public static Logger log = Logger.getLogger(Log.class.getSimpleName());

    /**
     * Returns the caller's class only while it is called directly from a public method of this
     * class; adding another wrapper layer shifts the frame.
     */
    private static String getTag() {
        // class name of the caller, taken from a fixed stack depth
        StackTraceElement element = Thread.currentThread().getStackTrace()[4];
        return element.getClassName();
    }


    /**
     * 生命周期函数
     */
    public static final void state(Context activity, String state) {
        // Logged at error, so when init mapped ASSERT to FATAL, log4j drops these lines while
        // logcat still shows them.
        if (SHOW_ACTIVITY_STATE) {
            android.util.Log.e("[STATE] - " + activity.getClass().getSimpleName(), state);
            log.error("[STATE] - " + activity.getClass().getSimpleName() + "   " + state);
        }
    }

    /**
     * 详细输出
     */
    public static void v(String msg) {
        if (IS_VERBOSE)
            log.debug(msg);
    }

    public static void v(String msg, Throwable tr) {
        if (IS_VERBOSE)
            log.debug(msg, tr);
    }

    public static void v(String title, String msg) {
        if (IS_VERBOSE) {
            msg = title + " " + msg;
            log.debug(msg);
        }
    }

    public static void v(String title, String msg, Throwable tr) {
        if (IS_VERBOSE) {
            msg = title + "   " + msg;
            log.debug(msg, tr);
        }
    }

    /**
     * 调试
     */
    public static void d(String msg) {
        // The level check skips the string concatenation when DEBUG is disabled.
        if (log.isDebugEnabled()) {
            log.debug(msg);
        }
    }

    public static void d(String msg, Throwable tr) {
        if (log.isDebugEnabled()) {
            log.debug(msg, tr);
        }
    }

    public static void d(String title, String msg) {
        if (log.isDebugEnabled()) {
            msg = title + "  " + msg;
            log.debug(msg);
        }
    }

    public static void d(String title, String msg, Throwable tr) {
        if (log.isDebugEnabled()) {
            msg = title + "   " + msg;
            log.debug(msg, tr);
        }
    }

    /**
     * INFO
     */
    public static void i(String msg) {
        if (log.isInfoEnabled()) {
            log.info(msg);
        }
    }

    public static void i(String title, String msg) {
        if (log.isInfoEnabled()) {
            msg = title + "  " + msg;
            log.info(msg);
        }
    }

    public static void i(String msg, Throwable tr) {
        if (log.isInfoEnabled()) {
            log.info(msg, tr);
        }
    }

    public static void i(String title, String msg, Throwable tr) {
        if (log.isInfoEnabled()) {
            msg = title + "  " + msg;
            log.info(msg, tr);
        }
    }

    /**
     * WARN
     */
    public static void w(Throwable msg) {
        // log4j gets the throwable as a plain message object, so it writes its toString rather
        // than a stack trace.
        android.util.Log.w(getTag(), msg);
        log.warn(msg);
    }

    /**
     * Unlike w(Throwable), this goes only to log4j and not to logcat.
     */
    public static void w(String msg) {
        log.warn(msg);
    }

    public static void w(String title, String msg) {
        msg = title + "  " + msg;
        log.warn(msg);
    }

    public static void w(String msg, Throwable tr) {
        log.warn(msg, tr);
    }

    public static void w(String title, String msg, Throwable tr) {
        msg = title + "  " + msg;
        log.warn(msg, tr);
    }

    /**
     * ERROR
     */
    public static void e(String msg) {
        log.error(msg);
    }

    public static void e(String title, String msg) {
        msg = title + "  " + msg;
        log.error(msg);
    }

    public static void e(String msg, Throwable tr) {
        log.error(msg, tr);
    }

    public static void e(String title, String msg, Throwable tr) {
        msg = title + "  " + msg;
        log.error(msg, tr);
    }

    /**
     * ASSERT
     */
    public static void wtf(String msg) {
        android.util.Log.wtf(getTag(), msg);
        log.fatal(msg);
    }

    public static void wtf(String title, String msg) {
        msg = title + "  " + msg;
        android.util.Log.wtf(getTag(), msg);
        log.fatal(msg);
    }

    public static void wtf(String msg, Throwable tr) {
        android.util.Log.wtf(getTag(), msg, tr);
        log.fatal(msg, tr);
    }

    public static void wtf(String title, String msg, Throwable tr) {
        msg = title + "  " + msg;
        android.util.Log.wtf(getTag(), msg, tr);
        log.fatal(msg, tr);
    }

    public static void wtf(Throwable tr) {
        android.util.Log.wtf(getTag(), tr);
        // The log4j message is the caller's class name, and the throwable follows it.
        log.fatal(getTag(), tr);
    }

    /**
     * LL must not be null, because isEmpty is called on it.
     */
    public static void init(Context context, String LL) {

        FILE_FAIL_COUNT++;

        // An empty LL keeps the previous logLevel; for example "verbose" becomes "VERBOSE" and
        // then "ALL".
        if (!LL.isEmpty()) {
            LL = LL.toUpperCase();
            logLevel = LL;
        }
        if (LL.equals("VERBOSE")) {
            logLevel = "ALL";
        }
        if (LL.equals("ASSERT")) {
            logLevel = "FATAL";
        }


        try {
            PatternLayout layout = new PatternLayout();
            // Prints the level, date, elapsed milliseconds left-justified in 4 columns, thread,
            // nested diagnostic context and message.
            String conversionPattern = "[%p] %d  -%-4r [%t]   %x - %m%n";
            layout.setConversionPattern(conversionPattern);
            // 创建一个将内容输出到文件的对象
            String filePath = getOutputPath(context);
            // The mkdirs result is not checked; a directory that cannot be created shows up as an
            // IOException from the appender constructor.
            File f = new File(filePath);
            if (!f.exists()) {
                f.mkdirs();
            }
            // Append mode true keeps earlier content across restarts.
            RollingFileAppender rfa = new RollingFileAppender(layout, filePath + "/" + MYLOGFILEName, true);
            // 设置文件的最大尺寸
            ConsoleAppender CONSOLE = new ConsoleAppender(layout);
            rfa.setMaximumFileSize(MAX_SIZE);
            rfa.setMaxBackupIndex(MAX_SAVE_FILE_COUNT);
            // With follow on, the console appender keeps writing to System.out even after
            // System.out is reassigned.
            CONSOLE.setFollow(true);
            log.addAppender(rfa);
            log.addAppender(CONSOLE);
            /**
             static public final Level DEBUG ->调试用
             static public final Level ERROR  错误
             static public final Level FATAL 错误
             static public final Level INFO 感兴趣信息
             static public final Level WARN 警告
             * */
            log.setLevel(Level.toLevel(logLevel));

            // 对LL进行判断

            if (!LL.isEmpty() && !LL.equals("VERBOSE")
                    && !LL.equals("DEBUG") && !LL.equals("INFO")
                    && !LL.equals("WARN") && !LL.equals("ERROR")
                    && !LL.equals("ASSERT")) {
                // VERBOSE and ASSERT count as valid here because LL still holds the name the
                // caller gave, not the mapped one.
                android.util.Log.w("log等级初始化错误！！ 使用默认等级！", " ");
                log.warn("LogInitConfigErreo !! defualt logLevel DEBUG");
            }

        } catch (IOException e) {
            // The constructor that throws runs before addAppender, so a give-up leaves no
            // appenders from this call.
            if (FILE_FAIL_COUNT > 3) {
                FILE_FAIL_COUNT = 0;
                return;
            }
            e.printStackTrace();
            android.util.Log.e("IOException error", " Try to fix count" + " " + FILE_FAIL_COUNT);
            // The retry receives the already uppercased LL.
            init(context, LL);// 出错 则再来一次吧
        }


    }

    //获取路径
    private static String getOutputPath(Context activity) {
        // 获取sdcard的路径：外存目录
        String sdcardPath = getSdcardPath(activity);
        // 文件路径
        String path = sdcardPath + "/";
        return path;
    }

    //获取SD卡地址
    private static String getSdcardPath(Context context) {
        // When storage is mounted the path is external storage plus the package name, otherwise
        // the internal files directory.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName();
        }
        return context.getFilesDir().getPath();
    }


}
