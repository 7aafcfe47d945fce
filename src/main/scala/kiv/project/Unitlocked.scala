/*
 * Singleton unit status whose unitlockedp test answers true; Unitlocked returns this same object.
 */
package kiv.project

case object Unitlocked extends UnitStatus {override def unitlockedp = true
  def Unitlocked: UnitStatus = this }
