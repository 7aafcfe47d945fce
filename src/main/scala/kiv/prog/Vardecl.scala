/*
 * Variable declaration with a right-hand-side term; termAsExpr returns that term as an Expr and
 * throws Typeerror when it is not an expression.
 */
package kiv.prog

import kiv.expr.{Expr, PExpr, Xov}
import kiv.util.Typeerror
import kiv.printer.Prepenv
import kiv.printer.Prepobj

case class Vardecl(vari : Xov, override val term : PExpr) extends  Vdecl {
  override def termAsExpr : Expr =
    if (!term.exprp) throw Typeerror("right hand side of assignment which is not an expression not supported")
    else term.asInstanceOf[Expr]

  override def vardeclp: Boolean = true
  override def prep(container : Any, pos: Int, pe : Prepenv) : Prepobj =
    pe.prep_vardecl(container, pos, this)
}
