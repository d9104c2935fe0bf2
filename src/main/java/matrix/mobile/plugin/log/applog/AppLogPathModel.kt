package matrix.mobile.plugin.log.applog

/** logPath's arguments. */
class AppLogPathModel(val type: Int? = null, val fileName: String? = null)
