package kiv.dataasm.assertions

import kiv.prog.{Apl, Proc}

/**
 * A lock call whose matching unlock has not been seen yet: the lock procedure, its arguments and
 * the label of the lock call ("" while the label is not known, e.g. in the auxiliary analysis).
 * The argument list and label are updated in place when an auxiliary call is applied.
 * Equality is by value, so equal lock calls are closed together.
 */
case class Openrange(proc: Proc, var apl: Apl, var label: String)
