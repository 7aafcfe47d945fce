/*
 * Pairs an integer value with a source location.
 */
package kiv.parser

case class IntAndLocation(int: BigInt, override val loc: Location) extends AnySymAndLocation {
  /**
   * Narrows with BigInt.toInt, which keeps only the low 32 bits when the value falls outside the
   * Int range.
   */
  def smallint: Int = int.toInt
}
