/*
 * Orders strings and ContactAddress objects by their address text, so a plain string can be
 * compared directly against a contact.
 */
package com.seldezo.platform

import app.device.ObjectComparator

class AddressComparator internal constructor() : ObjectComparator() {
  override fun compare(object1: Any, object2: Any): Int {
    var a: String
    // Any other type counts as the empty string, so it sorts before every non-empty address.
    a = if (object1 is String) {
      object1
    } else if (object1 is ContactAddress) {
      object1.address
    } else {
      ""
    }

    var b: String
    b = if (object2 is String) {
      object2
    } else if (object2 is ContactAddress) {
      object2.address
    } else {
      ""
    }

    return a.compareTo(b)
  }
}
