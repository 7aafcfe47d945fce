package kiv.rewrite

import kiv.util.KivType

/**
 * Continuation in an Mterm discrimination net: what follows after a matched term. A Simplcont
 * holds the simplifier rules found at the end of a pattern, an Mtermcont the net for the next
 * term, a Bothcont both, and an Mtypecont continues with the type instances of an operation.
 */
abstract class Cont extends KivType with MtermFctCont {
  def bothcontp: Boolean = false
  def simplcontp: Boolean = false
  def mtermcontp: Boolean = false
  def mtypecontp: Boolean = false
  /** True if the continuation holds no rule at all. */
  def emptycontp: Boolean
}
