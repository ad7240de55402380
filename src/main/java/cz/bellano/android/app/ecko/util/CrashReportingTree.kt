/*
 * Timber tree that sends each log line to Crashlytics unless Firebase is deactivated, to a
 * database helper, and to Logcat. A missing tag is replaced by the caller's simple class name,
 * taken from a synthetic stack trace. Tags that mention LogControllerDbHelper skip the database
 * but still reach Logcat. Exceptions thrown while logging are caught and written straight to
 * Logcat, so they do not reach the caller.
 */
package cz.bellano.android.app.ecko.util

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.regex.Pattern
import timber.log.Timber

class CrashReportingTree(context: Context, isDebug: Boolean, private val firebaseDeactivated: Boolean) : Timber.Tree() {

    val TAG = "SportTrackerCommon"

    // Always enabled, regardless of the isDebug constructor argument
    private var isDebug = true
    /**
     * Stays null if building the helper fails, and the database step is then skipped.
     */
    private var mLogController: LogControllerDbHelper? = null

    init {
        if (null == mLogController) {
            try {
                mLogController = LogControllerDbHelper(context)
            } catch (e: Exception) {
                Log.e("CrashReportingTree", "Failed to init the DB", e)
            }

        }
    }

    internal fun getStackTag(): String {
        // The new Throwable's stack starts inside this method. The frame at CALL_STACK_INDEX
        // becomes the tag. A shorter trace throws, and log catches that and keeps the original
        // tag.
        val stackTrace = Throwable().stackTrace
        if (stackTrace.size <= CALL_STACK_INDEX) {
            throw IllegalStateException(
                    "Synthetic stacktrace didn't have enough elements: are you using proguard?")
        }
        return createStackElementTag(stackTrace[CALL_STACK_INDEX])
    }

    override fun log(priority: Int, tagCore: String?, message: String, t: Throwable?) {
        val threadId = Thread.currentThread().id
        try {

            var tag = tagCore
            var isThisLogControllerDbHelper: Boolean

            // Only null or empty tags are looked up. If the lookup fails, the tag stays null or
            // empty.
            if (tag == null || tag.isEmpty()) {
                try {
                    tag = getStackTag()
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to get the stackTag", e)
                }
            }

            // Case-insensitive substring test, so both "logcontrollerdbhelper" and
            // "MyLogControllerDbHelperX" count.
            isThisLogControllerDbHelper = tag != null && tag.toLowerCase()
                    .contains("LogControllerDbHelper".toLowerCase())

            if (!firebaseDeactivated) {
                // VERBOSE lines never reach Crashlytics. WARN and above are also recorded as
                // exceptions, with one built from the message when t is null.
                if (priority > Log.VERBOSE) {
                    try {
                        FirebaseCrashlytics.getInstance()
                                ?.log(LogEntryModel.getLevelName(priority) + "\t | " + threadId + "\t | " + tag + "\t | " + message)
                        if (priority >= Log.WARN) {
                            if (null != t) {
                                FirebaseCrashlytics.getInstance()?.recordException(t)
                            } else {
                                FirebaseCrashlytics.getInstance()?.recordException(NonFatalException(message))
                            }
                        }
                    } catch (e: Exception) {
                        // The failure report goes back through Timber and into this method. The
                        // prefix check sends a repeated failure straight to Logcat instead of
                        // looping. The quoted message is cut to 500 characters.
                        if (message.startsWith("Failed to log msg (tag:")) {
                            Log.e("WARNING", "CYCLE", e)
                        } else {
                            Timber.e(e, "Failed to log msg (tag: '%s'): '%s", tag, message.subSequence(0,
                                    Math.min(500, message.length)))
                        }
                    }

                }
            }

            // Log to DB
            if (isDebug && !isThisLogControllerDbHelper && priority > Log.VERBOSE && null != mLogController) {
                // Lines tagged with the helper's own name are kept out of the database it writes
                // to.
                mLogController!!.saveLogEvent(LogEntryModel(priority, tag, message, t))
            }

            // Log to Logcat
            if (isDebug || isThisLogControllerDbHelper) {
                // Any other priority, such as Log.ASSERT, falls to verbose.
                when (priority) {
                    Log.VERBOSE -> {
                        Log.v(tag, message, t)
                    }
                    Log.DEBUG -> {
                        Log.d(tag, message, t)
                    }
                    Log.INFO -> {
                        Log.i(tag, message, t)
                    }
                    Log.WARN -> {
                        Log.w(tag, message, t)
                    }
                    Log.ERROR -> {
                        Log.e(tag, message, t)
                    }
                    else -> {
                        Log.v(tag, message, t)
                    }
                }
            }

        } catch (e: Exception) {
            Log.e("CrashReportingTree", "Unexpected", e)
        }
    }

    /**
     * Strips trailing anonymous-class suffixes and the package. For example,
     * "a.b.MainActivity$1$2" becomes "MainActivity". Below API 24 the result is cut to 23
     * characters.
     */
    protected fun createStackElementTag(element: StackTraceElement): String {

        var tag = element.className
        val m = ANONYMOUS_CLASS.matcher(tag)
        if (m.find()) {
            tag = m.replaceAll("")
        }
        tag = tag.substring(tag.lastIndexOf('.') + 1)
        // Tag length limit was removed in API 24.
        if (tag.length > MAX_TAG_LENGTH && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return tag.substring(0, MAX_TAG_LENGTH)
        }
        return tag
    }

    /**
     * Gives Crashlytics a throwable to record for warnings and errors logged without one.
     */
    private class NonFatalException(message: String) : Exception(message)


    companion object {
        private val CALL_STACK_INDEX = 6
        /**
         * Matches one or more trailing "$<digits>" groups at the end of a class name.
         */
        private val ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$")
        private val MAX_LOG_LENGTH = 4000
        private val MAX_TAG_LENGTH = 23
    }
}
