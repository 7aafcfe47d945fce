/*
 * Singleton Indhypinfo case whose method simply returns this same object.
 */
package kiv.kivstate

case object Dummyindhypinfo extends Indhypinfo {
  def Dummyindhypinfo: Indhypinfo = this
}
