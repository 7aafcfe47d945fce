/*
 * Program pattern that wraps one expression pattern; it takes that expression's type and hands
 * printing to prep_patexprprog.
 */
package kiv.mvmatch

import kiv.expr.Type
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog._
import kiv.signature.GlobalSig

/**
 * Pattern for an expression used as program.
 */
case class PatExprprog(override val patfma: PatExpr) extends PatProg {
  override def typ: Type = patfma.typ
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patexprprog(container, pos, this)
}
