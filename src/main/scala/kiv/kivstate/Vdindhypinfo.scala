/*
 * Singleton Indhypinfo case; its method returns the object itself, typed Indhypinfo.
 */
package kiv.kivstate

case object Vdindhypinfo extends Indhypinfo {
  def Vdindhypinfo: Indhypinfo = this
}
