/*
 * Singleton unit status whose unitprovedp test answers true; Unitproved returns this same object.
 */
package kiv.project

case object Unitproved extends UnitStatus {override def unitprovedp = true
  def Unitproved: UnitStatus = this }
