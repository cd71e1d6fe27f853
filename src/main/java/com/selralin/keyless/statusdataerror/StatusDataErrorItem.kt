package com.selralin.keyless.statusdataerror

import com.selralin.keyless.Error

/**
 * One status the device can report, with a readable message. It is the Error a refused command
 * reports.
 */
class StatusDataErrorItem(val type: OperationErrorType, val id: Int, val value: Int, message: String): Error(message)
