package kiv.mvmatch

import kiv.expr.Type
import kiv.instantiation.Substlist
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.Proc
import kiv.signature.GlobalSig

/**
 * Pattern for a labelled program (mirrors Labeled3): label, procedure and substitution are fixed,
 * the action and the program are patterns.
 */
case class PatLabprog(override val patlabel: String, override val proc: Proc, patoptaction: Option[PatExpr],
                      substlist: Substlist, patoptprog: Option[PatPExpr]) extends PatProg {
  override def typ: Type = patoptprog.map(_.typ).getOrElse(GlobalSig.unit_type)
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patlabprog(container, pos, this)
}
