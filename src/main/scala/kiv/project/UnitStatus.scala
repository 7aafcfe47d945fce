package kiv.project

import kiv.util.KivType

/**
 * The status of a unit in the development graph: created, invalid, installed, proved or
 * locked. Each case object overrides its own predicate.
 */
abstract class UnitStatus extends KivType {
  def unitcreatedp: Boolean = false
  def unitinvalidp: Boolean = false
  def unitinstalledp: Boolean = false
  def unitprovedp: Boolean = false
  def unitlockedp: Boolean = false
}
