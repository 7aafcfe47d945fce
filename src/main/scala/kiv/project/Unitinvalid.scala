/*
 * Singleton unit status whose unitinvalidp test answers true; Unitinvalid returns this same
 * object.
 */
package kiv.project

case object Unitinvalid extends UnitStatus {override def unitinvalidp = true
  def Unitinvalid: UnitStatus = this }
