/*
 * Pairs each server error code with the string resources of its alert. A refused signup or my-info
 * call is shown by passing its code, for example the one ErrorMapper reads, through fromCode.
 */
package it.dorrozo.dating.view

import androidx.annotation.StringRes
import com.selneria.app.R

/**
 * The errors the server (or a local check) gives on the fields of signup and of my info: [code] is
 * the server's code for it, with the title and the message shown to the user.
 */
enum class AuthError(val code: Int, @StringRes val titleRes: Int, @StringRes val messageRes: Int) {
    /**
     * Code 0 is the fallback that fromCode returns for a null or unlisted code. For example,
     * fromCode(9) gives UNKNOWN with the generic message.
     */
    UNKNOWN(0, R.string.alert_error_title, R.string.error_generic_text),
    EXISTING_USERNAME(1, R.string.auth_error_username_title, R.string.auth_error_existing_username),
    INVALID_USERNAME(2, R.string.auth_error_username_title, R.string.auth_error_invalid_username),
    FORBIDDEN_USERNAME(3, R.string.auth_error_username_title, R.string.auth_error_forbidden_username),
    INVALID_BIRTHDAY(4, R.string.auth_error_birthday_title, R.string.signup_validation_invalid_birthday),
    INVALID_EMAIL(5, R.string.auth_error_email_title, R.string.signup_validation_email_error),
    INVALID_PASSWORD(6, R.string.auth_error_password_title, R.string.auth_error_invalid_password),
    /**
     * Codes are matched by value, so each must stay unique. With a duplicate code, fromCode
     * returns the first entry that has it.
     */
    EXISTING_EMAIL(7, R.string.auth_error_email_title, R.string.auth_error_existing_email);

    companion object {
        /** A code the app does not know (or none) is UNKNOWN. */
        fun fromCode(code: Int?): AuthError = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
