/*
 * Singleton Inductiontype that reports true for nonstandardinductiontypep; its same-named method
 * returns the object.
 */
package kiv.rule

case object Nonstandardinductiontype extends Inductiontype {
  def Nonstandardinductiontype = this
  override def nonstandardinductiontypep = true
}
