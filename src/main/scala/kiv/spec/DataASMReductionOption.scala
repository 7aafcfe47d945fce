package kiv.spec

import kiv.util.KivType

/**
 * An option of a reduced data ASM: relabel the reduced declarations, keep labels of some
 * annotation types, use the sophisticated reductions.
 */
abstract class DataASMReductionOption extends KivType {
  val relabelp: Boolean = false
  val keeplabelp: Boolean = false
  val sophisticatedreductionsp: Boolean = false
}
