/*
 * Joins a path and a name with one slash: ("a","b") and ("a/","b") both give "a/b", ("","b") gives
 * "b", and a null path gives "".
 */
package app.device

object PathUtils {
    @JvmStatic fun joinPath(path: String?, name: String): String {
        var result = ""
        if (path != null) {
            if (path.length > 0 && !path.endsWith('/')) {
                result = "/"
            }
            result = path + result + name
        }
        return result
    }
}
