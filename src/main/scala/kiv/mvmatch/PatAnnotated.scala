package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.Assertion
import kiv.signature.GlobalSig

/**
 * Pattern for an annotated program: optional label, optional action, the assertions and the
 * optional program; only the action and the program are patterns.
 */
case class PatAnnotated(optlabel: Option[String], patoptaction: Option[PatExpr], assertionlist: List[Assertion],
                        patoptprog: Option[PatPExpr]) extends PatProg {
  override def typ: Type = patoptprog.map(_.typ).getOrElse(GlobalSig.unit_type)
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patannotated(container, pos, this)
}
