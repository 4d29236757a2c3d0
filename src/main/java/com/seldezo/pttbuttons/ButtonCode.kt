/*
 * Declares a button that is identified only by an integer code, the type that KeyIdentifier's
 * button checks take.
 */
package com.seldezo.pttbuttons

interface ButtonCode {
    val code: Int
}
