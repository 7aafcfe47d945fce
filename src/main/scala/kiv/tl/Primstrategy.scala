package kiv.tl

import kiv.mvmatch.Mv.MVMatch
import kiv.util.{Hashval, KivType}

/**
 * A strategy as a pair of functions: prims_downfun takes the state of a formula to the state of
 * the part a rule should transform (with the match that remembers the rest of the formula), and
 * prims_upfun puts the transformed part back, given the original state, that match and the state
 * the rule produced for the part.
 */
case class Primstrategy[A, B](prims_hash: Hashval,
                              prims_downfun: Tlstate[A] => (Tlstate[B], MVMatch),
                              prims_upfun: (Tlstate[A], MVMatch, Tlstate[B]) => Tlstate[A]) extends KivType
