/*
 * Exposes Health Connect to JavaScript as the Expo module MyataHealth, so the app can check
 * availability, request the one exercise-session write permission, and write or delete a yoga
 * session for each workout. Status queries return plain strings, while write and delete reject
 * through exceptions when Health Connect is missing or permission is absent. The activity-result
 * launcher is bound when activity contracts are registered and is used only below Android 14.
 * Workouts are keyed by their external id, stored as the record's client id, so deletion needs no
 * Health Connect record id.
 */
package tech.jalrimex.myata.health

import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.metadata.Metadata
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.time.OffsetDateTime
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class MyataHealthModule : Module() {
  /**
   * Every status check requires all of this set, so adding a permission here makes current users
   * read as "denied" until they grant it too.
   */
  private val permissions = setOf(HealthPermission.getWritePermission(ExerciseSessionRecord::class))
  /**
   * Assigned inside RegisterActivityContracts; launching before that registration would throw an
   * uninitialized-property error.
   */
  private lateinit var permissionLauncher: AppContextActivityResultLauncher<HealthPermissionRequest, List<String>>

  override fun definition() = ModuleDefinition {
    Name("MyataHealth")

    RegisterActivityContracts {
      permissionLauncher = registerForActivityResult(HealthPermissionContract())
    }

    AsyncFunction("isAvailableAsync") { ->
      val status = HealthConnectClient.getSdkStatus(context)
      // For example, a provider needing an update yields available=false with reason
      // "update_required"; any other non-available status becomes "unavailable".
      mapOf(
        "available" to (status == HealthConnectClient.SDK_AVAILABLE),
        "reason" to when (status) {
          HealthConnectClient.SDK_AVAILABLE -> "available"
          HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "update_required"
          else -> "unavailable"
        },
      )
    }

    AsyncFunction("authorizationStatusAsync") Coroutine { ->
      if (!isAvailable()) return@Coroutine "unavailable"
      val granted = client().permissionController.getGrantedPermissions()
      if (granted.containsAll(permissions)) "authorized" else "denied"
    }

    AsyncFunction("requestAuthorizationAsync") Coroutine { ->
      if (!isAvailable()) return@Coroutine "unavailable"
      val client = client()
      val granted = client.permissionController.getGrantedPermissions()
      // Returns early so no permission UI is shown when access is already held.
      if (granted.containsAll(permissions)) return@Coroutine "authorized"

      try {
        // A two-minute cap; on expiry the timeout is rethrown as IllegalStateException, so
        // JavaScript sees a rejected promise with a user-facing message rather than a
        // cancellation.
        withTimeout(120_000) {
          // Permission UI must be launched on the main thread; immediate skips a redispatch when
          // already on it.
          withContext(Dispatchers.Main.immediate) {
            // From API 34, Health Connect permissions are ordinary runtime permissions, so they go
            // through Expo's permissions module instead of the contract.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
              requestRuntimePermissions()
            } else {
              val result = permissionLauncher.launch(HealthPermissionRequest(ArrayList(permissions)))
              // A partial grant leaves some permission missing from the result and counts as
              // "denied".
              if (result.toSet().containsAll(permissions)) "authorized" else "denied"
            }
          }
        }
      } catch (e: TimeoutCancellationException) {
        throw IllegalStateException("Health Connect не ответил. Вернитесь в приложение и повторите подключение.")
      }
    }

    AsyncFunction("upsertWorkoutAsync") Coroutine { workout: HealthWorkout ->
      ensureAuthorized()
      // Both strings must carry an offset; a value without one fails parsing and rejects the call.
      val start = OffsetDateTime.parse(workout.startAt)
      val end = OffsetDateTime.parse(workout.endAt)
      // Equal start and end times also fail here.
      require(end.isAfter(start)) { "Workout end must be after start" }

      val record = ExerciseSessionRecord(
        startTime = start.toInstant(),
        startZoneOffset = start.offset,
        endTime = end.toInstant(),
        endZoneOffset = end.offset,
        metadata = Metadata.manualEntry(workout.externalId, workout.stateVersion),
        exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_YOGA,
        title = workout.title,
        exerciseRoute = null,
      )

      client().insertRecords(listOf(record))
    }

    AsyncFunction("deleteWorkoutAsync") Coroutine { externalId: String ->
      ensureAuthorized()
      // Matches only by client record id, so only records written by upsertWorkoutAsync with that
      // external id are removed.
      client().deleteRecords(
        ExerciseSessionRecord::class,
        recordIdsList = emptyList(),
        clientRecordIdsList = listOf(externalId),
      )
    }
  }

  /**
   * Fails the same way for every helper when no React context exists.
   */
  private val context get() = appContext.reactContext ?: throw IllegalArgumentException("React context is unavailable")
  private fun isAvailable() = HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
  private fun client() = HealthConnectClient.getOrCreate(context)

  /**
   * Suspends until the permissions module answers; the isActive check avoids resuming after the
   * timeout has cancelled the coroutine.
   */
  private suspend fun requestRuntimePermissions(): String = suspendCancellableCoroutine { continuation ->
    val permissionsModule = appContext.permissions ?: throw IllegalArgumentException("Permissions module is unavailable")
    permissionsModule.askForPermissions(
      PermissionsResponseListener { result ->
        // Every requested permission must be present in the response and granted
        val status = permissions.all { result[it]?.status == PermissionsStatus.GRANTED }
        if (continuation.isActive) {
          continuation.resume(if (status) "authorized" else "denied")
        }
      },
      *permissions.toTypedArray(),
    )
  }

  /**
   * Throws instead of returning a status, so write and delete reject their promises when access is
   * missing.
   */
  private suspend fun ensureAuthorized() {
    if (!isAvailable()) throw IllegalStateException("Health Connect is unavailable")
    val granted = client().permissionController.getGrantedPermissions()
    if (!granted.containsAll(permissions)) throw IllegalStateException("Health Connect permission is not granted")
  }
}
