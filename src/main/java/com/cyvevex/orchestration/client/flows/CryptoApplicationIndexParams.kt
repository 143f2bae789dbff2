/*
 * Holds an optional crypto application selection, set directly or through a deprecated setter that
 * converts the older index type.
 */
package com.cyvevex.orchestration.client.flows

abstract class CryptoApplicationIndexParams {

  /**
   * Crypto application selection to use.
   */
  var cryptoApplicationIndex: CryptoApplicationIndex? = null

  @Deprecated(
    message = "This setter is deprecated and will be removed in the future",
    replaceWith = ReplaceWith("cryptoApplicationIndex = cryptoAppIndex"),
    level = DeprecationLevel.WARNING
  )
  fun setCryptoAppIndex(cryptoAppIndex: CryptoAppIndex?) {
    // The older value is converted, not kept, so only cryptoApplicationIndex holds state.
    cryptoApplicationIndex = cryptoAppIndex.toCryptoApplicationIndex()
  }
}
