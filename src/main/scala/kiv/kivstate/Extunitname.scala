/*
 * Holds the record of an external unit: its name, type, status, library flag, project and path,
 * sortable by name.
 */
package kiv.kivstate

import kiv.util._
import kiv.project._

case class Extunitname(extunitname: String,
                       extunittype: String,
                       extunitstatus: UnitStatus,
                       extunitlibp: Boolean,
                       extunitproject: String,
                       extunitpath: String)
  extends KivType
  with Ordered[Extunitname] {
  /**
   * Sorting looks only at extunitname, so units with equal names compare as 0 even across
   * different projects.
   */
  override def compare(that: Extunitname) = extunitname compare that.extunitname
}
