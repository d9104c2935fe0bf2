/*
 * Marks an existing file for deletion when the JVM exits.
 */
package matrix.mobile.plugin.log.applog

import java.io.File

internal fun deleteCacheFileOnExit(file: File) {
    if (file.exists()) file.deleteOnExit()
}
