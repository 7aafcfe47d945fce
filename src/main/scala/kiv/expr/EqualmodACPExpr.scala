/*
 * AC-equality for program expressions, dispatching PAp, Expr and Prog nodes, plus helpers that
 * flatten binary program operators into operand lists. A PAp whose parts are all expressions is
 * rebuilt as an Ap, so it gets the argument reordering of eqlmod_ac_ap.
 */
package kiv.expr

import kiv.prog._
import kiv.util._

trait EqualmodACPExpr {
  this: PExpr =>
  def eqlmod_ac(cobj: PExpr): Boolean = {
    this match {
      case PAp(fct, termlist) =>
        if (cobj.anyapp && termlist.length == cobj.ptermlist.length) {
          if (fct.exprp && termlist.forall(_.exprp)) {
            // Rebuilding as an Ap enables AC reordering; the other side must then be an Ap or a
            // PAp made only of expressions.
            val ap = Ap(fct.asInstanceOf[Expr], termlist.map(_.toExpr))
            cobj match {
              case capp: Ap => ap eqlmod_ac capp
              case cpap: PAp =>
                cpap.pfct match {
                  case cfct: Expr if cpap.ptermlist.forall(_.exprp) => ap eqlmod_ac Ap(cfct, cpap.ptermlist.map(_.toExpr))
                  case any => false
                }
              case _ => false
            }
          } else {
            // Mixed applications compare their function and arguments pairwise in order.
            Primitive.Forall2((x: PExpr, y: PExpr) => x eqlmod_ac y, this.pfct :: (this.ptermlist), cobj.pfct :: (cobj.ptermlist))
          }
        } else false
      case e: Expr => cobj.exprp && e.eqlmod_ac(cobj.asInstanceOf[Expr])
      case p: Prog => cobj.progp && p.eqlmod_ac(cobj.asInstanceOf[Prog])
    }
  }

  def eql_mod_ac(cobj: PExpr): Boolean = {
    (this eq cobj) || eqlmod_ac(cobj)
  }

  def split_to_list(pred: PExpr => Boolean): List[PExpr] = {
    // Nodes satisfying pred are split into prog1 and prog2, and all other nodes become leaves,
    // left to right: comp(comp(a, b), c) gives [a, b, c].
    def spl(p: PExpr, acc: List[PExpr]): List[PExpr] = p match {
      case p if pred(p) => spl(p.prog1, spl(p.prog2, acc))
      case s => s :: acc
    }
    spl(this, Nil)
  }

  def comp_to_list: List[PExpr] = split_to_list(_.compp)
  def spar_to_list: List[PExpr] = split_to_list(_.sparp)
  def apar_to_list: List[PExpr] = split_to_list(_.aparp)
  def por_to_list: List[PExpr] = split_to_list(_.porp)
  def itlpor_to_list: List[PExpr] = split_to_list(_.itlporp)
}
