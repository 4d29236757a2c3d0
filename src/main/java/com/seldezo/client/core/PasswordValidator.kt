package com.seldezo.client.core

import com.seldezo.platform.Environment
import com.seldezo.platform.StringHelper
import java.util.regex.Pattern

object PasswordValidator {
    @JvmStatic
    fun checkPassword(password: String, checkRules: Boolean): Int {
        if (StringHelper.isEmpty(password)) {
            return 1
        }
        var code = 0
        val config = Environment.config

        if (password.length < 4) {
            code = 1
        }
        if (checkRules && config.getForceComplexPasswords().value) {
            if (password.length < config.getPasswordsMinLength().value) {
                code = code or 1
            }
            if (config.getPasswordsNonAlphaNumeric().value && !Pattern.compile("[^a-zA-Z0-9]").matcher(password).find()) {
                code = code or 4
            }
            if (config.getPasswordsNumber().value && !Pattern.compile(".*\\d+.*").matcher(password).find()) {
                code = code or 8
            }
            if (config.getPasswordsUpperAndLowerCaseLetters().value && !Pattern.compile("(?=.*[a-z])(?=.*[A-Z])").matcher(password).find()) {
                code = code or 16
            }
        }

        // More than 255 characters replaces every other bit with 2.
        if (password.length > 255) {
            code = 2
        }
        return code
    }
}
