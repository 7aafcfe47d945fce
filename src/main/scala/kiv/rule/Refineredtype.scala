/*
 * Singleton Redtype answering true to refineredtypep; its same-named method returns itself.
 */
package kiv.rule

case object Refineredtype extends Redtype {
  def Refineredtype = this
  override def refineredtypep = true
}
