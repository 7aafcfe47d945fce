/*
 * Parse node for an operator metavariable with one source position and an optional written type.
 * Its name comes from the metavariable's symbol, paired with that position.
 */
package kiv.parser

import kiv.mvmatch.Opmv
import kiv.util.KivType

case class PreOpmv(opmv: Opmv, location: Location, val optpretype: Option[PreType] = None) extends KivType with PreOpOrOpmv with PreMetaVariable {
  def locations = List(location)
  def nameloc = StringAndLocation(opmv.opmvsym.name, location)
}
