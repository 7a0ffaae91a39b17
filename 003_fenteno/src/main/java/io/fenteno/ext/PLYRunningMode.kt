/*
 * Describes what each mode may do with purchases: Observer watches transactions without validating
 * them, and Full both observes and validates. Callers ask through the two check methods, which
 * return the mode's flag and can log an explanation that names the compatible modes.
 */
package io.fenteno.ext

sealed class PLYRunningMode {

    abstract val name: String
    protected abstract val displaysPaywall: Boolean
    protected abstract val observesTransactions: Boolean
    protected abstract val validatesTransactions: Boolean

    /**
     * Logs by default through PLYLogger.log, so a refusal also reaches the diagnostic manager; the
     * returned flag does not depend on displayLog.
     */
    fun checkCanValidateTransaction(intendedAction: String = "make purchases", displayLog: Boolean = true, logLevel: LogLevel = LogLevel.ERROR) : Boolean {
        if (!validatesTransactions && displayLog) {
            val compatibleModes = "full"
            PLYLogger.log("You are currently in $name mode, you cannot $intendedAction in this mode.\nIf you want to $intendedAction using Fenteno, consider using $compatibleModes mode.", logLevel = logLevel)
        }
        return validatesTransactions
    }

    /**
     * Stays silent unless displayLog is true; in Observer and Full it returns true and never logs.
     */
    fun checkCanObserveTransaction(intendedAction: String = "observe transactions", displayLog: Boolean = false, logLevel: LogLevel = LogLevel.ERROR) : Boolean {
        if (!observesTransactions && displayLog) {
            val compatibleModes = "observer or full"
            PLYLogger.log("You are currently in $name mode, you cannot $intendedAction in this mode.\nIf you want to $intendedAction using Fenteno, consider using $compatibleModes modes.", logLevel = logLevel)
        }
        return observesTransactions
    }

    object Observer : PLYRunningMode() {
        override val name: String = "observer"
        override val displaysPaywall: Boolean = true
        override val observesTransactions: Boolean = true
        override val validatesTransactions: Boolean = false
    }

    object Full : PLYRunningMode() {
        override val name: String = "full"
        override val displaysPaywall: Boolean = true
        override val observesTransactions: Boolean = true
        override val validatesTransactions: Boolean = true
    }

}
