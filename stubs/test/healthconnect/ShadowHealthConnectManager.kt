// Stand-in for the device's Health Connect service, under Robolectric: publish() puts the service on
// the device, the shadow keeps the records that connect-client writes, and grant() grants a permission.
package healthconnect

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.InsertRecordsResponse
import android.health.connect.RecordIdFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.Record
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager

@Implements(HealthConnectManager::class)
class ShadowHealthConnectManager {
  /** Only a higher version replaces a stored record. */
  @Implementation
  protected fun insertRecords(records: List<Record>, executor: Executor, callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>) {
    for (record in records) {
      val id = record.metadata.clientRecordId ?: continue
      if ((Companion.records[id]?.metadata?.clientRecordVersion ?: -1) < record.metadata.clientRecordVersion) Companion.records[id] = record
    }
    executor.execute { callback.onResult(InsertRecordsResponse(records)) }
  }

  @Implementation
  protected fun deleteRecords(ids: List<RecordIdFilter>, executor: Executor, callback: OutcomeReceiver<Void?, HealthConnectException>) {
    ids.forEach { records.remove(it.clientRecordId) }
    executor.execute { callback.onResult(null) }
  }

  companion object {
    /** By client record id. */
    val records = mutableMapOf<String, Record>()

    fun publish() {
      records.clear()
      ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService::class.java, IHealthConnectService.Default())
    }

    /** Grants to checkSelfPermission and in the PackageInfo flags that connect-client reads. */
    fun grant(context: Context, permission: String) {
      shadowOf(context.applicationContext as Application).grantPermissions(permission)
      val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
      val flags = info.requestedPermissionsFlags!!
      val i = info.requestedPermissions!!.indexOf(permission)
      flags[i] = flags[i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
    }
  }
}
