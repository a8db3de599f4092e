// Stand-in for Google Pay's client (play-services-pay), which no registry here serves.
package com.google.android.gms.pay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Pay {
  const val PLAY_SERVICES_PACKAGE = "com.google.android.gms"
  const val WALLET_PACKAGE = "com.google.android.apps.walletnfcrel"
  const val EXTRA_JWT = "jwt"

  fun getClient(context: Context) = PayClient(context)
}

class PayClient(private val context: Context) {
  /** Fails without Google Play services; 0 when Google Wallet is installed, 1 (not available) otherwise. */
  fun getPayApiAvailabilityStatus(@Suppress("UNUSED_PARAMETER") requestType: Int): Task<Int> =
    if (!installed(Pay.PLAY_SERVICES_PACKAGE)) {
      Tasks.forException(PackageManager.NameNotFoundException(Pay.PLAY_SERVICES_PACKAGE))
    } else {
      Tasks.forResult(if (installed(Pay.WALLET_PACKAGE)) 0 else 1)
    }

  fun savePassesJwt(jwt: String, activity: Activity, requestCode: Int) {
    activity.startActivityForResult(Intent().setPackage(Pay.WALLET_PACKAGE).putExtra(Pay.EXTRA_JWT, jwt), requestCode)
  }

  private fun installed(packageName: String) = context.packageManager.getInstalledPackages(0).any { it.packageName == packageName }
}
