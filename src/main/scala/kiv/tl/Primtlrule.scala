/*
 * Pairs a named test function, which derives an auxiliary value from a state, with an apply
 * function that takes both to build the resulting state.
 */
package kiv.tl

import kiv.util.{Hashval, KivType}

case class Primtlrule[A, B, AUX](primr_name: String,
                                 primr_testfunc: Tlstate[A] => AUX,
                                 primr_appfunc: (Tlstate[A], AUX) => Tlstate[B],
                                 primr_hash: Hashval) extends KivType
