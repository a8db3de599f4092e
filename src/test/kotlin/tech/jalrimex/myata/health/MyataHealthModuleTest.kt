package tech.jalrimex.myata.health

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.health.connect.datatypes.ExerciseSessionRecord as StoredSession
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import expo.modules.interfaces.permissions.ActivityPermissions
import expo.modules.kotlin.AppContext
import healthconnect.ShadowHealthConnectManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import tech.jalrimex.myata.call
import tech.jalrimex.myata.idle
import tech.jalrimex.myata.start

@RunWith(RobolectricTestRunner::class)
class MyataHealthModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val app = AppContext(activity.applicationContext, activity)
  private val permissions = ActivityPermissions(app).also { app.permissions = it }
  private val permission = HealthPermission.getWritePermission(ExerciseSessionRecord::class)
  private val stored = ShadowHealthConnectManager.records

  init {
    app.register(MyataHealthModule())
    ShadowHealthConnectManager.publish()
  }

  private fun call(function: String, vararg args: Any?) = app.call("MyataHealth", function, *args).toString()

  private fun upsert(id: String = "w-1", version: Int = 1, end: String = "09:15") =
    call("upsertWorkoutAsync", mapOf("externalId" to id, "stateVersion" to version, "title" to "Йога", "startAt" to "2026-12-01T08:00+03:00", "endAt" to "2026-12-01T$end+03:00"))

  private fun grant() = ShadowHealthConnectManager.grant(activity, permission)

  @Test
  fun everyJobAnswersUnavailableWithoutHealthConnect() {
    ShadowServiceManager.setServiceAvailability("healthconnect", false)
    assertEquals("resolved {available=false, reason=unavailable}", call("isAvailableAsync"))
    assertEquals("resolved unavailable", call("authorizationStatusAsync"))
    assertEquals("resolved unavailable", call("requestAuthorizationAsync"))
    assertEquals("rejected ERR_FUNCTION_CALL: Health Connect is unavailable", upsert())
  }

  @Test
  fun authorizationFollowsTheDeviceAndTheUsersAnswer() {
    // Plays the user, who answers the dialog or never does, and the host, who forwards the answer.
    fun request(answer: Int?) = app.start("MyataHealth", "requestAuthorizationAsync").also {
      val asked = shadowOf(activity).lastRequestedPermission
      assertEquals("$permission pending", "${asked.requestedPermissions.single()} $it")
      if (answer == PERMISSION_GRANTED) grant()
      if (answer != null) permissions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(answer))
      idle()
    }
    assertEquals("resolved {available=true, reason=available}", call("isAvailableAsync"))
    assertEquals("resolved denied", call("authorizationStatusAsync"))
    assertEquals("resolved denied", request(PERMISSION_DENIED).toString())
    val unanswered = request(null)
    idle(Duration.ofSeconds(119))
    assertEquals("pending", unanswered.toString())
    idle(Duration.ofSeconds(1))
    assertEquals("rejected ERR_FUNCTION_CALL: Health Connect не ответил. Вернитесь в приложение и повторите подключение.", unanswered.toString())
    assertEquals("resolved authorized", request(PERMISSION_GRANTED).toString())
    assertEquals("resolved authorized", call("authorizationStatusAsync"))
    assertEquals("resolved authorized", call("requestAuthorizationAsync"))
  }

  @Test
  fun upsertStoresTheWorkoutAndOnlyAHigherVersionReplacesIt() {
    grant()
    fun session() = (stored.getValue("w-1") as StoredSession).run { "$title $startTime$startZoneOffset $endTime$endZoneOffset v${metadata.clientRecordVersion}" }
    upsert()
    assertEquals("Йога 2026-12-01T05:00:00Z+03:00 2026-12-01T06:15:00Z+03:00 v1", session())
    upsert(version = 2, end = "09:30")
    upsert(version = 2, end = "09:45")
    assertEquals("Йога 2026-12-01T05:00:00Z+03:00 2026-12-01T06:30:00Z+03:00 v2", session())
  }

  @Test
  fun upsertRejectsWithoutPermissionAndForBadTimes() {
    assertEquals("rejected ERR_FUNCTION_CALL: Health Connect permission is not granted", upsert())
    grant()
    assertEquals("rejected ERR_FUNCTION_CALL: Workout end must be after start", upsert(end = "08:00"))
    assertEquals("rejected ERR_FUNCTION_CALL", upsert(end = "9:15").substringBefore(":"))
    assertEquals(emptyMap<String, Any>(), stored)
  }

  @Test
  fun deleteRemovesOnlyThatWorkout() {
    grant()
    upsert("w-1")
    upsert("w-2")
    assertEquals("resolved null", call("deleteWorkoutAsync", "w-1"))
    assertEquals(setOf("w-2"), stored.keys)
  }

  @Test
  fun permissionContractAnswersOnlyTheGrantedPermissions() {
    val read = HealthPermission.getReadPermission(ExerciseSessionRecord::class)
    val request = HealthPermissionRequest(arrayListOf(permission, read))
    val contract = HealthPermissionContract()
    val asked = contract.createIntent(activity, request).getStringArrayExtra(EXTRA_PERMISSIONS)
    val result = Intent().putExtra(EXTRA_PERMISSIONS, asked).putExtra(EXTRA_PERMISSION_GRANT_RESULTS, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
    assertEquals(listOf(permission), contract.parseResult(request, Activity.RESULT_OK, result))
    assertEquals(emptyList<String>(), contract.parseResult(request, Activity.RESULT_CANCELED, null))
  }
}
