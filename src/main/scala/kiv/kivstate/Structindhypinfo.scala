/*
 * Singleton Indhypinfo case; the method gives back this object as Indhypinfo.
 */
package kiv.kivstate

case object Structindhypinfo extends Indhypinfo {
  def Structindhypinfo: Indhypinfo = this
}
