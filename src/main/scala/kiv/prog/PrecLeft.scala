/*
 * Singleton IntParPrecedence, which IntPar.intparp compares by reference.
 */
package kiv.prog

case object PrecLeft extends IntParPrecedence {
  def PrecLeft : IntParPrecedence = this
}
