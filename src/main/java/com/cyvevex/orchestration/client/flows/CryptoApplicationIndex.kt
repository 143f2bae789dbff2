/*
 * Selects one of eight applications; conversions from the older selector match on the index field.
 */
package com.cyvevex.orchestration.client.flows

/**
 * Crypto application of the Digipass instance that a flow uses, by its index (1 to 8).
 */
enum class CryptoApplicationIndex(val index: Int) {
  APPLICATION_1(1),
  APPLICATION_2(2),
  APPLICATION_3(3),
  APPLICATION_4(4),
  APPLICATION_5(5),
  APPLICATION_6(6),
  APPLICATION_7(7),
  APPLICATION_8(8)
}
