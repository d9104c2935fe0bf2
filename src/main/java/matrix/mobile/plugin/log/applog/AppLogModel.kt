package matrix.mobile.plugin.log.applog

/** getLog's arguments. */
class AppLogModel(val type: Int? = null)
