/*
 * Stand-in for the framework's configuration, which no registry serves.
 */
package matrix.mobile.config

object MatrixMobileConfig {
    /** In seconds. */
    var defaultNetworkTimeout: Long = 30
}
