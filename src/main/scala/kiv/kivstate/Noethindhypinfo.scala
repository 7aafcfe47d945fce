/*
 * Singleton Indhypinfo case; its same-named method returns the object itself.
 */
package kiv.kivstate

case object Noethindhypinfo extends Indhypinfo {
  def Noethindhypinfo: Indhypinfo = this
}
