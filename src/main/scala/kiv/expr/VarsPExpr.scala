/*
 * Extends Xov collection to PExpr; progvrs dispatches by kind, recursing into applications,
 * falling back to vrs for expressions and to progvrs_nprog for programs. vars and progvars start
 * from Nil and return through nreverse.
 */
package kiv.expr

import kiv.prog.Prog
import kiv.util.Destrfuns
import kiv.util.Primitive

trait VarsPExpr { this : PExpr =>

  def vrs(vl: List[Xov]) : List[Xov]

  def progvrs(vl: List[Xov]) : List[Xov] = this match {
    case pap : PAp => Primitive.adjoinmap((x: PExpr, v: List[Xov]) => x.progvrs(v), pap.ptermlist, pap.pfct.progvrs(vl))
    case e : Expr => e.vrs(vl)
    case prog : Prog => prog.progvrs_nprog(vl)
  }

  def vars: List[Xov] = Destrfuns.nreverse(vrs(Nil))

  def progvars: List[Xov] = Destrfuns.nreverse(progvrs(Nil))
}
