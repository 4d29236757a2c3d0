/*
 * Three-way integer comparison returning -1, 0 or 1 by sign.
 */
package app.device

object IntCompare {
    @JvmStatic fun compareInts(first: Int, second: Int): Int {
        if (first < second) {
            return -1
        }
        return if (first > second) 1 else 0
    }
}
