/*
 * Pairs a name with a file string and requires its own toString.
 */
package app.text2

interface FileEntry {
    val name: String
    val file: String
    override fun toString() : String
}
