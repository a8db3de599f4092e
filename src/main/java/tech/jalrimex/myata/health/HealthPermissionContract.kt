package tech.jalrimex.myata.health

import android.content.Context
import android.content.Intent
import androidx.health.connect.client.PermissionController
import expo.modules.kotlin.activityresult.AppContextActivityContract
import java.io.Serializable

class HealthPermissionRequest(val permissions: ArrayList<String>) : Serializable

/** Health Connect's own permission request, as an activity-result contract that answers the granted permissions. */
class HealthPermissionContract : AppContextActivityContract<HealthPermissionRequest, List<String>> {
  private val contract = PermissionController.createRequestPermissionResultContract()

  override fun createIntent(context: Context, input: HealthPermissionRequest): Intent =
    contract.createIntent(context, input.permissions.toSet())

  override fun parseResult(input: HealthPermissionRequest, resultCode: Int, intent: Intent?): List<String> =
    contract.parseResult(resultCode, intent).toList()
}
