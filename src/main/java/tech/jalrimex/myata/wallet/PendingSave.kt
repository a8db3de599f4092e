package tech.jalrimex.myata.wallet

import expo.modules.kotlin.Promise

/** A signed JWT: header, payload and signature, each non-empty base64url, joined by dots. */
val signedJwtPattern = Regex("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")

/** The one open save: its request code, its promise and the time-out armed for it. */
class PendingSave(val requestCode: Int, val promise: Promise) {
  var timeout: Runnable? = null
}
