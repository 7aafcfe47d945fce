package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.Prog

/**
 * A concrete program wrapped as program pattern; it matches only an equal program.
 */
case class PatCP(prog: Prog) extends PatProg {
  override def typ: Type = prog.typ
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = prog.prep(container, pos, pe)
}
