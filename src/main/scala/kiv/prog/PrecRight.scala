/*
 * Singleton IntParPrecedence case object, which IntPar matches by reference.
 */
package kiv.prog

case object PrecRight extends IntParPrecedence {
  def PrecRight : IntParPrecedence = this
}
