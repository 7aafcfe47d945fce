/*
 * Singleton unit status whose unitcreatedp test answers true; Unitcreated returns this same
 * object.
 */
package kiv.project


case object Unitcreated extends UnitStatus {override def unitcreatedp = true
  def Unitcreated: UnitStatus = this }
