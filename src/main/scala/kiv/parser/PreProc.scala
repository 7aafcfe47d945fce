package kiv.parser

import kiv.prog.Proc
import kiv.util.KivType

/**
 * A procedure as it occurs in a program (call) or declaration, with the location of its name.
 */
case class PreProc(proc: Proc, _loc: Location) extends KivType with SourceLocation {
  override def locations: List[Location] = List(_loc)
}
