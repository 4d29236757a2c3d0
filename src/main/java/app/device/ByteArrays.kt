/*
 * Concatenates byte arrays in order into one new array sized by a first pass over the inputs; a
 * null outer array gives null and an empty one gives a zero-length result.
 */
package app.device

object ByteArrays {
    @JvmStatic fun concatByteArrays(arrays: Array<ByteArray>?): ByteArray? {
        if (arrays == null) {
            return null
        }
        var total = 0
        for (array in arrays) {
            total += array.size
        }
        val result = ByteArray(total)
        var offset = 0
        for (array in arrays) {
            System.arraycopy(array, 0, result, offset, array.size)
            offset += array.size
        }
        return result
    }
}
