/*
 * Turns a variable declaration into a formula: the variable, its negation, or an equation.
 */
package kiv.tl

import kiv.expr.Expr
import kiv.expr.Exprfuns.{mkeq, mkneg}
import kiv.prog.Vdecl

trait TLFctVdecl {
	this: Vdecl =>

	def tl_vardecl2eq : Expr = if (term.truep) vari
	else if (term.falsep) mkneg(vari)
		else mkeq(vari, termAsExpr)

}
