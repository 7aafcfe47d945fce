/*
 * Singleton unit status whose unitinstalledp test answers true; Unitinstalled returns this same
 * object.
 */
package kiv.project

case object Unitinstalled extends UnitStatus {override def unitinstalledp = true
  def Unitinstalled: UnitStatus = this }
