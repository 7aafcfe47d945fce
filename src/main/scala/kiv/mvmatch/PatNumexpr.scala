/*
 * Case class wrapping one expression pattern. Its type is read from the wrapped pattern, and
 * printing goes to the Prepenv.
 */
package kiv.mvmatch

import kiv.expr._
import kiv.printer.{Prepenv, Prepobj}
import kiv.signature.GlobalSig

/**
 * Pattern for a number expression.
 */
case class PatNumexpr(override val patnumexpr: PatExpr) extends PatExpr {
  override def typ: Type = patnumexpr.typ
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_patnumexpr(container, pos, this)
}
