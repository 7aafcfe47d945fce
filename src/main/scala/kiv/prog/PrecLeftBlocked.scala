/*
 * Singleton IntParPrecedence value, which IntPar compares by reference identity.
 */
package kiv.prog

case object PrecLeftBlocked extends IntParPrecedence {
  def PrecLeftBlocked : IntParPrecedence = this
}
