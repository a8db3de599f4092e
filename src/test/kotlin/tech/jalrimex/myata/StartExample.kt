package tech.jalrimex.myata

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.google.android.gms.pay.Pay
import expo.modules.interfaces.permissions.ActivityPermissions
import expo.modules.kotlin.AppContext
import healthconnect.ShadowHealthConnectManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalrimex.myata.health.MyataHealthModule
import tech.jalrimex.myata.wallet.MyataWalletModule

/** The start: does the Expo host's part and prints every call. Run: mvn -q test -Dtest=StartExample */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val app = AppContext(activity.applicationContext, activity)
    val permissions = ActivityPermissions(app).also { app.permissions = it }
    ShadowHealthConnectManager.publish()
    listOf(Pay.PLAY_SERVICES_PACKAGE, Pay.WALLET_PACKAGE).forEach {
      shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = it })
    }
    app.register(MyataHealthModule())
    app.register(MyataWalletModule())
    fun call(module: String, function: String, vararg args: Any?, user: () -> Unit = {}) =
      println("$module.$function${args.toList()} -> ${app.call(module, function, *args, user = user)}")

    call("MyataHealth", "isAvailableAsync")
    call("MyataHealth", "authorizationStatusAsync")
    call("MyataHealth", "requestAuthorizationAsync") {
      // The user grants what the dialog asks, and the host forwards the answer.
      val asked = shadowOf(activity).lastRequestedPermission
      asked.requestedPermissions.forEach { ShadowHealthConnectManager.grant(activity, it) }
      permissions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
    }
    call("MyataHealth", "upsertWorkoutAsync", mapOf("externalId" to "w42", "stateVersion" to 3, "title" to "Yoga", "startAt" to "2026-12-16T07:30+03:00", "endAt" to "2026-12-16T08:15+03:00"))
    println("  Health Connect holds ${ShadowHealthConnectManager.records.keys}")
    call("MyataHealth", "deleteWorkoutAsync", "w42")
    call("MyataWallet", "canAddGooglePassesAsync")
    call("MyataWallet", "saveGooglePassesJwtAsync", "eyJhbGciOiJSUzI1NiJ9.eyJvcmlnaW5zIjpbXX0.c2lnbmVk") {
      // Google Wallet's save screen: the user adds the pass, and the host forwards the result.
      val screen = shadowOf(activity).nextStartedActivityForResult
      app.onActivityResult(activity, screen.requestCode, Activity.RESULT_OK, null)
    }
  }
}
