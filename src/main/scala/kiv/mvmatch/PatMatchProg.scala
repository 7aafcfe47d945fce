/*
 * Match-program pattern with a pattern for the matched expression plus one PatMatchCase per case,
 * whose count must equal the object's; it is typed unit.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for a match program.
 */
case class PatMatchProg(override val patMatchVar: PatExpr, override val patMatchCases: List[PatMatchCase]) extends PatProg {
  override def typ: Type = GlobalSig.unit_type
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patmatchprog(container, pos, this)
}
