package matrix.mobile.plugin.log.applog

/**
 * The JSON "type" of each action is compared with these ordinals.
 */
enum class AppLogType {
    TYPE_ALL,
    TYPE_WEB_CONSOLE,
    TYPE_WEB_SQUARE
}
