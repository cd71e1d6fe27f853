/*
 * The operation a StatusDataErrorItem's status is about, held in its type field.
 */
package com.selralin.keyless.statusdataerror

enum class OperationErrorType {
    CHECK_IN,
    CHECK_OUT,
    LOCK,
    UNLOCK_DRIVER,
    UNLOCK_ALL,
    LOCATE,
    IGNITION_INHIBIT,
    IGNITION_ENABLE,
    END_BOOK_CONDITION,
    UNRECOGNIZED
}
