/*
 * Maps numeric status codes and their sub-values to fixed StatusDataErrorItem entries, each with
 * an operation type and a readable failure message. The companion object fills a private HashMap
 * once, in its init block, keyed by parseKey. Both getStatusDataItem overloads read from that map
 * through the same key function. A pair with no entry yields a fresh UNRECOGNIZED item instead of
 * null, so callers always get a usable result. Codes group by operation: 3346 check-in, 3347
 * check-out, 3348 lock, 3349 and 3350 unlock, 3351 locate, 3352 and 3353 ignition, 3355 end-book
 * conditions.
 */
package com.selralin.keyless.statusdataerror

import com.selralin.keyless.CarshareMessaging

class StatusDataProvider {

    companion object {

        /**
         * Builds the key by joining the decimal text of id and value and parsing it back, so
         * (3346, 1) becomes "33461" and then 33461. A negative value puts a minus sign mid-string,
         * and a result above Int.MAX_VALUE cannot be parsed; both throw NumberFormatException.
         * Stores and lookups must use this same function or the keys will not match.
         */
        fun parseKey(id: Int, value: Int): Int {
            return Integer.parseInt("$id$value")
        }

        /**
         * Declared above the init block so it already holds an empty map when init runs, since
         * Kotlin runs property initializers and init blocks in text order. It is written only
         * during init and only read afterwards.
         */
        private val statusDataMap: MutableMap<Int, StatusDataErrorItem> = HashMap()

        init {
            // Check-in failures use code 3346 with sub-values 1 to 7; insertion order does not
            // matter because entries are found by key.
            statusDataMap[parseKey(3346, 1)] =
                    StatusDataErrorItem(OperationErrorType.CHECK_IN, 3346, 1, "Check-In failed - could not authenticate")
            statusDataMap[parseKey(3346, 3)] =
                    StatusDataErrorItem(OperationErrorType.CHECK_IN,3346, 3, "Check-In failed due to invalid start or end time")
            statusDataMap[parseKey(3346, 2)] =
                    StatusDataErrorItem(OperationErrorType.CHECK_IN,3346, 2, "Check-In failed due to no device time")
            statusDataMap[parseKey(3346, 4)] =
                    StatusDataErrorItem(OperationErrorType.CHECK_IN,3346, 4, "Check-In failed due to invalid Device ID")
            statusDataMap[parseKey(3346, 5)] =
                    StatusDataErrorItem(OperationErrorType.CHECK_IN,3346, 5, "Check-In failed due to invalid device serial number")
            statusDataMap[parseKey(3346, 6)] =
                    StatusDataErrorItem(OperationErrorType.CHECK_IN,3346, 6, "Check-In failed due to no public keys on device")
            statusDataMap[parseKey(3346, 7)] =
                    StatusDataErrorItem(OperationErrorType.CHECK_IN,3346, 7, "Check-In failed due to reservation already in progress")

            // Generic check-out failures; the specific end-book reasons are stored under 3355
            // further down.
            statusDataMap[parseKey(3347, 1)] = StatusDataErrorItem(OperationErrorType.CHECK_OUT, 3347, 1,"Check-Out failed due to End Book Conditions")
            statusDataMap[parseKey(3347, 2)] = StatusDataErrorItem(OperationErrorType.CHECK_OUT, 3347, 2,"Check-Out failed")

            statusDataMap[parseKey(3348, 1)] = StatusDataErrorItem(OperationErrorType.LOCK, 3348,1, "Lock failed due to: Operation Already In Progress")
            statusDataMap[parseKey(3348, 2)] = StatusDataErrorItem(OperationErrorType.LOCK, 3348,2, "Lock failed due to: Vehicle Error")
            statusDataMap[parseKey(3348, 3)] = StatusDataErrorItem(OperationErrorType.LOCK, 3348,3, "Lock failed due to: Feedback Timeout")
            statusDataMap[parseKey(3348, 4)] = StatusDataErrorItem(OperationErrorType.LOCK, 3348,4, "Lock failed due to: Keyfob Errors")

            statusDataMap[parseKey(3349, 1)] = StatusDataErrorItem(OperationErrorType.UNLOCK_DRIVER, 3349,1, "Unlock-Driver failed due to: Operation Already In Progress")
            statusDataMap[parseKey(3349, 2)] = StatusDataErrorItem(OperationErrorType.UNLOCK_DRIVER, 3349,2, "Unlock-Driver failed due to: Vehicle Error")
            statusDataMap[parseKey(3349, 3)] = StatusDataErrorItem(OperationErrorType.UNLOCK_DRIVER, 3349,3, "Unlock-Driver failed due to: Feedback Timeout")
            statusDataMap[parseKey(3349, 4)] = StatusDataErrorItem(OperationErrorType.UNLOCK_DRIVER, 3349,4, "Unlock-Driver failed due to: Keyfob Errors")

            statusDataMap[parseKey(3350, 1)] = StatusDataErrorItem(OperationErrorType.UNLOCK_ALL, 3350,1, "Unlock-All failed due to: Operation Already In Progress")
            statusDataMap[parseKey(3350, 2)] = StatusDataErrorItem(OperationErrorType.UNLOCK_ALL, 3350,2, "Unlock-All failed due to: Vehicle Error")
            statusDataMap[parseKey(3350, 3)] = StatusDataErrorItem(OperationErrorType.UNLOCK_ALL, 3350,3, "Unlock-All failed due to: Feedback Timeout")
            statusDataMap[parseKey(3350, 4)] = StatusDataErrorItem(OperationErrorType.UNLOCK_ALL, 3350,4, "Unlock-All failed due to: Keyfob Errors")

            statusDataMap[parseKey(3351, 1)] = StatusDataErrorItem(OperationErrorType.LOCATE, 3351,1, "Locate failed due to: Command In Progress")
            statusDataMap[parseKey(3351, 2)] = StatusDataErrorItem(OperationErrorType.LOCATE, 3351,2, "Locate failed due to: Vehicle Error")
            statusDataMap[parseKey(3351, 3)] = StatusDataErrorItem(OperationErrorType.LOCATE, 3351,3, "Locate failed due to: Keyfob Error")

            statusDataMap[parseKey(3352, 1)] = StatusDataErrorItem(OperationErrorType.IGNITION_INHIBIT, 3352,1, "Ignition Inhibit failed due to: Error")
            statusDataMap[parseKey(3352, 2)] = StatusDataErrorItem(OperationErrorType.IGNITION_INHIBIT, 3352,2, "Ignition Inhibit failed due to: Ignition On")

            statusDataMap[parseKey(3353, 1)] = StatusDataErrorItem(OperationErrorType.IGNITION_ENABLE, 3353,1, "Ignition Enable failed due to: Error")

            // End-book conditions that block check-out use code 3355; there is no 3354 entry, so
            // such a pair falls through to the UNRECOGNIZED default.
            statusDataMap[parseKey(3355, 1)] = StatusDataErrorItem(OperationErrorType.END_BOOK_CONDITION, 3355,1, "Check-Out failed due to Endbook Condition: Warning - No GPS")
            statusDataMap[parseKey(3355, 2)] = StatusDataErrorItem(OperationErrorType.END_BOOK_CONDITION, 3355,2, "Check-Out failed due to Endbook Condition: Incorrect Location")
            statusDataMap[parseKey(3355, 3)] = StatusDataErrorItem(OperationErrorType.END_BOOK_CONDITION, 3355,3, "Check-Out failed due to Endbook Condition: No Fuel Found")
            statusDataMap[parseKey(3355, 4)] = StatusDataErrorItem(OperationErrorType.END_BOOK_CONDITION, 3355,4, "Check-Out failed due to Endbook Condition: Low Fuel")
            statusDataMap[parseKey(3355, 5)] = StatusDataErrorItem(OperationErrorType.END_BOOK_CONDITION, 3355,5, "Check-Out failed due to Endbook Condition: Ignition On")
        }

        /**
         * Looks up parseKey(code, value). On a miss it builds a new UNRECOGNIZED item that echoes
         * the given code and value, and does not add it to the map. Example: (3348, 9) has no
         * entry, so the result is UNRECOGNIZED, 3348, 9, "Unrecognized Error".
         */
        fun getStatusDataItem(code: Int, value: Int): StatusDataErrorItem {
            return statusDataMap[parseKey(code, value)]
                ?: StatusDataErrorItem(OperationErrorType.UNRECOGNIZED, code, value, "Unrecognized Error")
        }

        /**
         * Reads id and value from the message and delegates, so both overloads share the same key
         * and fallback logic.
         */
        fun getStatusDataItem(statusData: CarshareMessaging.StatusData): StatusDataErrorItem {
            return getStatusDataItem(statusData.id, statusData.value)
        }
    }
}
