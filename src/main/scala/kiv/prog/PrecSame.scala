/*
 * Singleton IntParPrecedence case object, which IntPar tests with reference equality.
 */
package kiv.prog

case object PrecSame extends IntParPrecedence {
  def PrecSame : IntParPrecedence = this
}
