/*
 * Singleton IntParPrecedence object, compared by eq in IntPar.intparp.
 */
package kiv.prog

case object PrecRightBlocked extends IntParPrecedence {
  def PrecRightblocked : IntParPrecedence = this
}
