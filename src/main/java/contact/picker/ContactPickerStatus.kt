/*
 * Holds a success flag and status text with value equality over both fields; hashCode starts from
 * 1 or 0 for success and mixes in the status hash with the multiplier 31.
 */
package contact.picker

class ContactPickerStatus(val success: Boolean, val status: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ContactPickerStatus) {
            return false
        }
        if (success !=other.success) {
            return false
        }
        if (status != other.status) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = if (success) 1 else 0
        result = 31 * result + status.hashCode()
        return result
    }

    override fun toString(): String =
        "ContactPickerStatus(success=$success, status=$status)"
}
