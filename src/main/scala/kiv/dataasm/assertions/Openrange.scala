package kiv.dataasm.assertions

import kiv.prog.{Apl, Proc}

/**
 * A lock call whose matching unlock has not been seen yet: the lock procedure, its arguments and
 * the label of the lock call ("" while the label is not known, e.g. in the auxiliary analysis).
 * The label is updated in place when another lock of the same structure is released while this
 * one stays held.
 * Equality is by value, so equal lock calls are closed together.
 */
case class Openrange(proc: Proc, var apl: Apl, var label: String)
