/*
 * Singleton Redtype answering true to adjustredtypep; its same-named method returns itself.
 */
package kiv.rule

case object Adjustredtype extends Redtype {
  def Adjustredtype = this
  override def adjustredtypep = true
}
