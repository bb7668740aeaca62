/*
 * Static logging facade that, while enabled, writes each message twice: to the platform log under
 * one tag and through Timber under a richer tag. getTag builds the platform tag from the app name
 * and, depending on mode, the caller's class or class and method, found by walking the current
 * thread's stack past the Log frames. addExtraInfo4Tag builds the Timber tag, adding the caller's
 * simple class name and line number, and the level letter is prefixed. All settings are static and
 * shared by every caller.
 */
package com.pelsavio.vpn.utils;

import okhttp3.logging.HttpLoggingInterceptor;

import timber.log.Timber;

public class Log {
    public static void setEnable(boolean value){
        sEnabled = value;
    }

    public static void setMode(Mode mode) {
        sMode = mode;
    }

    public static void setAppName(String appName) {
        sAppName = appName;
    }

    public static void i(String msg) {
        if (sEnabled) {
            android.util.Log.i(getTag(), msg);
            Timber.tag("I/" + addExtraInfo4Tag(getTag())).i(msg);
        }
    }

    public static void i(String tag, String msg) {
        if (sEnabled) {
            android.util.Log.i(tag, msg);
            Timber.tag("I/" + addExtraInfo4Tag(tag)).i(msg);
        }
    }

    public static void e(String msg) {
        if (sEnabled) {
            android.util.Log.e(getTag(), msg);
            Timber.tag("E/" + addExtraInfo4Tag(getTag())).e(msg);
        }
    }

    public static void e(String tag, String msg) {
        if (sEnabled) {
            android.util.Log.e(tag, msg);
            Timber.tag("E/" + addExtraInfo4Tag(tag)).e(msg);
        }
    }

    public static void e(String tag, String msg, Throwable e) {
        if (sEnabled) {
            android.util.Log.e(tag, msg, e);
            Timber.tag("E/" + addExtraInfo4Tag(tag)).e(msg, e);
        }
    }

    public static void e(String msg, Throwable e) {
        if (sEnabled) {
            android.util.Log.e(getTag(), msg, e);
            Timber.tag("E/" + addExtraInfo4Tag(getTag())).e(msg, e);
        }
    }

    public static void d(String msg) {
        if (sEnabled) {
            android.util.Log.d(getTag(), msg);
            Timber.tag("D/" + addExtraInfo4Tag(getTag())).d(msg);
        }
    }

    public static void d(String tag, String msg) {
        if (sEnabled) {
            android.util.Log.d(tag, msg);
            Timber.tag("D/" + addExtraInfo4Tag(tag)).d(msg);
        }
    }

    public static void v(String msg) {
        if (sEnabled) {
            android.util.Log.v(getTag(), msg);
            Timber.tag("V/" + addExtraInfo4Tag(getTag())).v(msg);
        }
    }

    public static void v(String tag, String msg) {
        if (sEnabled) {
            android.util.Log.v(tag, msg);
            Timber.tag("V/" + addExtraInfo4Tag(tag)).v(msg);
        }
    }

    public static void w(String msg) {
        if (sEnabled) {
            android.util.Log.w(getTag(), msg);
            Timber.tag("W/" + addExtraInfo4Tag(getTag())).w(msg);
        }
    }

    public static void w(String tag, String msg) {
        if (sEnabled) {
            android.util.Log.w(tag, msg);
            Timber.tag("W/" + addExtraInfo4Tag(tag)).w(msg);
        }
    }

    private static String getTag() {
        // Only the two caller modes inspect the stack; AppName, and any case that breaks out,
        // falls through to the bare app name.
        switch (sMode) {
            case AppNameWithClass: {
                StackTraceElement[] elements = Thread.currentThread().getStackTrace();
                // A stack this short cannot hold getTag, a Log method and a caller, so the default
                // tag is used instead.
                if (elements == null || elements.length < 4) {
                    // exception, return default tag
                    break;
                }

                String[] info = getCallerInfo(elements);
                return sAppName + "-" + info[0];
            }

            case AppNameWithMethod: {
                StackTraceElement[] elements = Thread.currentThread().getStackTrace();
                if (elements == null || elements.length < 4) {
                    // exception, return default tag
                    break;
                }

                String[] info = getCallerInfo(elements);
                // For example, a call from Foo.bar with app name TMPWP gives "TMPWP-Foo:bar".
                return sAppName + "-" + info[0] + ":" + info[1];
            }

            default:
                break;
        }

        return sAppName;
    }

    private static String[] getCallerInfo(StackTraceElement[] elements) {
        boolean flag = false;
        String[] rv = {"Unknown", "Unknown"};

        // Frames before the first Log frame belong to the stack-trace machinery and are skipped;
        // after it, the first frame from another class is the caller, so nested Log calls are
        // passed over.
        for (StackTraceElement s : elements) {
            String clz_name = s.getClassName();

            if (!flag) {
                if (clz_name.equals(Log.class.getName())) {
                    flag = true;
                }
            } else {
                if (!clz_name.equals(Log.class.getName())) {
                    // Only the text after the last dot is kept, so com.x.Foo$Bar becomes Foo$Bar;
                    // if no caller frame is found both parts stay "Unknown".
                    String[] clz = clz_name.split("\\.");

                    // get class name
                    rv[0] = clz[clz.length - 1];

                    // get method name
                    rv[1] = s.getMethodName();

                    break;
                }
            }
        }

        return rv;
    }

    private static String addExtraInfo4Tag(String tag) {
        // Get the simple name of the calling class.
        String callingClass = "";
        // Get the current line number
        int lineNumber = 0;
        // In a fresh Throwable's stack index 0 is this method and 1 the Log method that called it,
        // so index 2 is the code that called Log.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        if (stackTrace.length > 2) {
            StackTraceElement callerElement = stackTrace[2];
            String className = callerElement.getClassName();
            int lastPeriod = className.lastIndexOf('.');
            if (lastPeriod >= 0) {
                callingClass = className.substring(lastPeriod + 1);
            } else {
                callingClass = className;
            }
            lineNumber = callerElement.getLineNumber();
        } else {
            // With three or fewer frames no caller can be named; the method throws instead of
            // returning a tag, so the Log call itself fails.
            String msg = "Synthetic stacktrace didn't have enough elements: are you using proguard?";
            Timber.tag("E/Log").e(msg);
            throw new IllegalStateException(msg);
        }
        final String format = "%s:%s[%s]";
        return String.format(format, callingClass, lineNumber, tag);
    }

    public static class HttpLogger implements HttpLoggingInterceptor.Logger {
        @Override
        public void log(String message) {
            // Output from OkHttp's logging interceptor goes through Log.d under this class's
            // simple name, so the enable switch also governs it.
            Log.d(HttpLogger.class.getSimpleName(), message);
        }
    }

    public enum Mode {
        /**
         * app-name only
         */
        AppName,

        /**
         * app-name + class name
         */
        AppNameWithClass,

        /**
         * app-name + [class name:method name]
         */
        AppNameWithMethod
    }

    /**
     * Written by the setters and read on every log call, so a change applies to all callers from
     * their next call on.
     */
    private static boolean sEnabled = true;
    private static Mode sMode = Mode.AppNameWithClass;
    private static String sAppName = "TMPWP";
}
