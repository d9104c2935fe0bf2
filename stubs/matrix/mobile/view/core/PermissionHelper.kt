/*
 * Stand-in for the framework's runtime permission helper, which no registry serves. The host's
 * activity hands the result of a request to the plug-in's onRequestPermissionResult.
 */
package matrix.mobile.view.core

import android.content.pm.PackageManager
import matrix.mobile.base.plugin.MatrixMobilePlugin

object PermissionHelper {
    fun hasPermission(delegate: MatrixMobilePlugin, permission: String): Boolean =
        delegate.pluginActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    fun requestPermissions(delegate: MatrixMobilePlugin, requestCode: Int, permissions: Array<String>) {
        delegate.pluginActivity.requestPermissions(permissions, requestCode)
    }
}
