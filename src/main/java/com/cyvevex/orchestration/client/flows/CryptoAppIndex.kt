/*
 * Keeps the older selector for indexes 1 to 8 and converts it to the newer enum by matching the
 * index field rather than the name or ordinal.
 */
package com.cyvevex.orchestration.client.flows

/**
 * The older crypto application selector, replaced by [CryptoApplicationIndex].
 */
enum class CryptoAppIndex(val index: Int) {
  APP_1(1),
  APP_2(2),
  APP_3(3),
  APP_4(4),
  APP_5(5),
  APP_6(6),
  APP_7(7),
  APP_8(8)
}

/**
 * The [CryptoApplicationIndex] with the same index; null stays null.
 */
fun CryptoAppIndex?.toCryptoApplicationIndex(): CryptoApplicationIndex? =
  this?.let { old -> CryptoApplicationIndex.entries.first { it.index == old.index } }
