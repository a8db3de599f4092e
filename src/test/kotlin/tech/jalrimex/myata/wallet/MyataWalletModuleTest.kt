package tech.jalrimex.myata.wallet

import android.app.Activity
import android.content.pm.PackageInfo
import com.google.android.gms.pay.Pay
import expo.modules.kotlin.AppContext
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tech.jalrimex.myata.call
import tech.jalrimex.myata.idle
import tech.jalrimex.myata.start

@RunWith(RobolectricTestRunner::class)
class MyataWalletModuleTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val module = MyataWalletModule()
  private val app = AppContext(activity.applicationContext, activity).apply { register(module) }
  private val jwt = "eyJhbGciOiJSUzI1NiJ9.eyJwYXNzIjoiMSJ9.c2lnbmF0dXJl"

  private fun install(vararg packages: String) =
    packages.forEach { shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = it }) }

  private fun canAdd() = app.call("MyataWallet", "canAddGooglePassesAsync").toString()

  private fun save(token: String = jwt) = app.start("MyataWallet", "saveGooglePassesJwtAsync", token)

  private fun code(token: String = jwt) = save(token).toString().substringBefore(":")

  /** Plays Google Wallet's save screen, whose result the host forwards. */
  private fun answer(resultCode: Int, requestCode: Int = shadowOf(activity).nextStartedActivityForResult.requestCode) {
    app.onActivityResult(activity, requestCode, resultCode, null)
    idle()
  }

  @Test
  fun canAddGooglePassesFollowsTheDevice() {
    assertEquals("resolved false", canAdd())
    install(Pay.PLAY_SERVICES_PACKAGE)
    assertEquals("resolved false", canAdd())
    install(Pay.WALLET_PACKAGE)
    assertEquals("resolved true", canAdd())
    app.reactContext = null
    assertEquals("resolved false", canAdd())
  }

  @Test
  fun saveOpensGoogleWalletAndTakesItsAnswer() {
    install(Pay.PLAY_SERVICES_PACKAGE, Pay.WALLET_PACKAGE)
    val added = save()
    val screen = shadowOf(activity).nextStartedActivityForResult
    assertEquals("46100 $jwt", "${screen.requestCode} ${screen.intent.getStringExtra(Pay.EXTRA_JWT)}")
    answer(Activity.RESULT_OK, requestCode = 46101)
    assertEquals("pending", added.toString())
    answer(Activity.RESULT_OK, requestCode = 46100)
    assertEquals("resolved true", added.toString())
    assertEquals("resolved false", save().also { answer(Activity.RESULT_CANCELED) }.toString())
    // Request codes cycle from 64999 back to 46100.
    MyataWalletModule::class.java.getDeclaredField("nextRequestCode").apply { isAccessible = true }.setInt(module, 64999)
    save().also { answer(Activity.RESULT_OK) }
    save()
    assertEquals(46100, shadowOf(activity).nextStartedActivityForResult.requestCode)
  }

  @Test
  fun saveRejectsBeforeTheScreenOpens() {
    assertEquals("rejected ERR_WALLET_JWT", code("header.payload."))
    assertEquals("rejected ERR_WALLET_UNAVAILABLE: Google Кошелёк недоступен. Проверьте сервисы Google Play.", save().toString())
    install(Pay.PLAY_SERVICES_PACKAGE)
    assertEquals("rejected ERR_WALLET_UNAVAILABLE: Google Кошелёк недоступен на этом устройстве.", save().toString())
    install(Pay.WALLET_PACKAGE)
    save()
    assertEquals("rejected ERR_WALLET_BUSY", code())
    answer(Activity.RESULT_OK)
    app.currentActivity = null
    assertEquals("rejected ERR_WALLET_ACTIVITY", code())
    app.currentActivity = activity.apply { finish() }
    assertEquals("rejected ERR_WALLET_ACTIVITY", code())
    assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
  }

  @Test
  fun saveFailsOnErrorResultsTimeOutAndDestroy() {
    install(Pay.PLAY_SERVICES_PACKAGE, Pay.WALLET_PACKAGE)
    assertEquals("rejected ERR_WALLET_SAVE: Google Кошелёк не смог добавить карту. Повторите попытку.", save().also { answer(2) }.toString())
    assertEquals("rejected ERR_WALLET_SAVE: Не удалось добавить карту в Google Кошелёк.", save().also { answer(7) }.toString())
    val unanswered = save()
    idle(Duration.ofSeconds(299))
    assertEquals("pending", unanswered.toString())
    idle(Duration.ofSeconds(1))
    assertEquals("rejected ERR_WALLET_TIMEOUT", unanswered.toString().substringBefore(":"))
    val interrupted = save()
    app.onDestroy()
    idle()
    assertEquals("rejected ERR_WALLET_INTERRUPTED", interrupted.toString().substringBefore(":"))
  }
}
