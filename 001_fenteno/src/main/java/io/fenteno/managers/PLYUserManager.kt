/*
 * Handles logging a customer user id in and out. loginUser validates the id, stores it, emits a
 * login event and launches a background migration. logoutUser clears the stored id and launches a
 * logout task. When a user with no stored id logs in and has purchased, startUserTransfer asks the
 * server to transfer purchases and polls until success or retries run out, then reports on the
 * main thread. The polling job is kept in jobMigration so close can cancel it.
 */
package io.fenteno.managers

import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object PLYUserManager {

    /**
     * Set by startUserTransfer, cleared when polling ends with a result, and cancelled by close.
     */
    private var jobMigration: Job? = null

    fun loginUser(newCustomerUserId: String?, callback: ((restored: Boolean) -> Unit)?) {
        val newProperCustomerUserId: String? = properUserIdValue(newCustomerUserId)

        // An uninitialized manager, a rejected id or the already stored id returns false at once,
        // without changing storage or emitting an event.
        if (!PLYManager.isInitialized ||
            newProperCustomerUserId == null ||
            newProperCustomerUserId == PLYManager.storage.vendorUserId
        ) {
            callback?.invoke(false)
            return
        }

        val oldCustomerUserId = PLYManager.storage.vendorUserId

        PLYManager.storage.vendorUserId = newProperCustomerUserId
        PLYEventManager.newEvent(PLYEvent.UserLoggedIn(newProperCustomerUserId))

        // True only when moving from no stored id to a non-empty one, as when an anonymous user
        // registers.
        val aliasChanged: Boolean = oldCustomerUserId == null && !newCustomerUserId.isNullOrEmpty()

        when {
            // hasPurchased is read here before it is reset below, so the decision sees the
            // purchase flag from before login.
            aliasChanged && PLYManager.storage.hasPurchased -> {
                startUserTransfer(callback)
            }
            else -> {
                callback?.invoke(false)
            }
        }

        PLYManager.storage.hasPurchased = false

        // The migration runs off the caller's thread and receives both the old id, possibly null,
        // and the new one.
        fentenoScope.launch(Dispatchers.Default) {
            PLYManager.migrateUser(oldCustomerUserId, newProperCustomerUserId)
        }
    }

    fun logoutUser(clearUserAttributes: Boolean = false) {
        // Logout does nothing for anonymous users, since they have no vendor id to remove.
        if (!PLYManager.isInitialized || Fenteno.isAnonymous()) return

        PLYManager.storage.removeVendorUserId()
        PLYEventManager.newEvent(PLYEvent.UserLoggedOut(null))

        fentenoScope.launch(Dispatchers.Default) {
            PLYManager.logoutUserTask(clearUserAttributes)
        }
    }

    internal fun properUserIdValue(customerUserId: String?): String? {
        val values = listOf("null", "none", "(null)", "\\x00",
                "", "undefined", "nil", "(nil)", "0", "-1", "dummy",
                "dummyUserID", "unknown", "Unknown")

        // For example "0" or "   " gives null, while "user42" is returned unchanged.
        return if (customerUserId in values || customerUserId.isNullOrBlank()) null else customerUserId
    }

    internal fun startUserTransfer(callback: ((Boolean) -> Unit)?) {
        PLYLogger.i("User changed from from anonymous to registered (id: ${PLYManager.storage.vendorUserId}). Transferring its transactions.")

        val pollingFrequency = PLYManager.storage.configuration.receiptStatusPollingFrequency
        // Counted down once per unconfirmed poll; a frequency of 5 and a timeout of 3 allow at
        // most three checks about 5 seconds apart.
        var maxRetry = PLYManager.storage.configuration.receiptValidationTimeout

        jobMigration = fentenoScope.launch {
            val transfer = PLYManager.network { PLYManager.apiService.transfers() }

            if (transfer.isSuccessful) {
                while (isActive && maxRetry > 0) {
                    delay(TimeUnit.SECONDS.toMillis(pollingFrequency.toLong()))
                    PLYLogger.i("Transfer status refreshed.")

                    val response = PLYManager.network { PLYManager.apiService.isUserTransferred() }

                    if (response.isSuccessful && response.body()?.transferred == true) {
                        PLYLogger.i("Transfer successful.")

                        //SUCCEEDED
                        withContext(Dispatchers.Main) {
                            callback?.invoke(true)
                        }
                        // Cancelling its own job together with return@launch ends the coroutine
                        // right after the success callback.
                        cancel()
                        jobMigration = null
                        return@launch
                    }

                    val error = response.errorBody()?.string()
                    PLYLogger.e("Couldn't find the transfer status in server response $error")

                    maxRetry -= 1
                }

                // If the job was cancelled from outside, isActive is false and no callback is
                // invoked.
                if (isActive && maxRetry == 0L) {
                    PLYLogger.e("Transfer validation timed out. If this occurs too frequently, contact Fenteno (help@vendor.example).")
                    //FAILED
                    withContext(Dispatchers.Main) {
                        callback?.invoke(false)
                    }
                    cancel()
                    jobMigration = null
                    return@launch
                }
            } else {
                val errorMessage = transfer.errorBody()?.string() ?: ""
                PLYLogger.e("Couldn't start user purchases transfer ${errorMessage}")

                //FAILED
                withContext(Dispatchers.Main) {
                    callback?.invoke(false)
                }
            }
        }
    }

    fun close() {
        jobMigration?.cancel()
    }
}
