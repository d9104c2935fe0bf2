/*
 * Stand-in for the framework's utilities, which no registry serves.
 */
package matrix.mobile.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object CommonUtils {
    /** Set by the framework when it attaches a plug-in. */
    @SuppressLint("StaticFieldLeak")
    lateinit var applicationContext: Context

    /** Whether the host app is debuggable. */
    fun isDebugMode(): Boolean =
        applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    val deviceType: String
        get() = if (applicationContext.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
}

/** Appends postfix unless the text already ends with it. */
fun String.addPostfix(postfix: String): String = if (endsWith(postfix)) this else this + postfix

/** Launches block in context; a throw in block goes to onError instead of out of the scope. */
fun CoroutineScope.launchSafety(
    context: CoroutineContext = EmptyCoroutineContext,
    block: suspend CoroutineScope.() -> Unit,
    onError: (Throwable) -> Unit
): Job = launch(context) {
    try {
        block()
    } catch (e: Throwable) {
        onError(e)
    }
}
