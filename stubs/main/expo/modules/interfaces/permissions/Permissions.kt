// Stand-in for the Expo permissions interface, which no host runs here, with one implementation
// that asks the current activity; the host forwards the answer.
package expo.modules.interfaces.permissions

import android.content.pm.PackageManager
import expo.modules.kotlin.AppContext

enum class PermissionsStatus { GRANTED, DENIED }

class PermissionsResponse(val status: PermissionsStatus)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

interface Permissions {
  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}

class ActivityPermissions(private val appContext: AppContext) : Permissions {
  private val listeners = mutableMapOf<Int, PermissionsResponseListener>()
  private var nextRequestCode = 1

  override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    val activity = appContext.currentActivity ?: throw IllegalStateException("No current activity")
    listeners[nextRequestCode] = responseListener
    activity.requestPermissions(arrayOf(*permissions), nextRequestCode++)
  }

  /** What the host forwards from the activity's onRequestPermissionsResult. */
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    val listener = listeners.remove(requestCode) ?: return
    listener.onResult(
      permissions.indices.associate {
        permissions[it] to PermissionsResponse(if (grantResults[it] == PackageManager.PERMISSION_GRANTED) PermissionsStatus.GRANTED else PermissionsStatus.DENIED)
      },
    )
  }
}
