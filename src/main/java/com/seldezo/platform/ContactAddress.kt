/*
 * Holds a contact address with an optional note, flags and a numeric state.
 */
package com.seldezo.platform

class ContactAddress(val address: String, secondary: String?) {
   var note: String? = null
   var enabled = false
   var stopped = false
   var state = 0
   
   /**
    * Example: address "a" with note "x" gives "a x"; when isEmpty reports the note empty, the
    * result is just "a".
    */
   override fun toString(): String {
      val sb = StringBuilder()
      sb.append(this.address)
      sb.append(if (StringUtils.isEmpty(this.note)) "" else " " + this.note)
      return sb.toString()
   }
   
   fun matchesAddress(s: String?): Boolean {
      // A null argument is compared as the empty string.
      return this.address == (s ?: "")
   }
   
}
