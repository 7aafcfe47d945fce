/*
 * Singleton Inductiontype that reports true for standardinductiontypep; its same-named method
 * returns the object.
 */
package kiv.rule

case object Standardinductiontype extends Inductiontype {
  def Standardinductiontype = this
  override def standardinductiontypep = true
}
