/*
 * Instantiates single assignments of a program under a variable substitution and a type
 * substitution. tlinst_assignterm touches only the right-hand side. tlinst also substitutes the
 * assigned variable, which may turn into an access form; such an assignment is then rewritten into
 * an assignment to a flexible base variable. tlinst returns any fresh variables it introduced, and
 * Inst.tlinst_assignlist adds them to parasgvs before handling the next assignment.
 */
package kiv.expr

import kiv.signature.DefNewSig
import kiv.util._
import kiv.prog._
import kiv.printer.Prettyprint._

trait InstAssign {
  self: Assign =>
  /**
   * The left-hand variable is kept. An Asg term goes through PExpr.tlinst, a Casg term through
   * inst_expr with trp = true and substeqp = false, and a random assignment (Rasg) has no term.
   */
  def tlinst_assignterm(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): Assign = self match {
    case Asg(vari, term) => {
      val strm = term.tlinst(vs, subst, tysubst, selp)
      if (term eq strm) self
      else Asg(vari: Xov, strm.asInstanceOf[PExpr])
    }
    case r@ Rasg(vari) => r
    case c@ Casg(vari, term) => {
      val strm = term.toExpr.inst_expr(subst, tysubst, true, false)
      if (term eq strm) c
      else Casg(vari: Xov, strm.asInstanceOf[Expr])
    }
  }

  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], parasgvs: List[Xov], selp: Boolean): (Assign, List[Xov]) = {

    val lhs = self.vari
    val rhs = if (self.rasgp()) None else Some(self.term)
    val slhs = lhs.inst_xov(subst, tysubst)
    val srhs = (if (self.rasgp()) None else Some(self.term.tlinst(vs, subst, tysubst, selp)))
    // With selp false, the substituted left-hand side must still be a variable, otherwise an error
    // is raised.
    if (!selp && !slhs.xovp)
      throw Typeerror(List(lformat("tlinst-assign (sel?=F) substitutes left hand side of assignment to non-var ~A", slhs)))
    if ((lhs eq slhs) && (rhs == srhs))
      return ((self, List()))
    if (slhs.xovp) {
      val a = if (srhs == None)
        Rasg(slhs.asInstanceOf[Xov])
      else
        Asg(slhs.asInstanceOf[Xov], srhs.get)

      (a, List())
    }
    else {
      // The lhs became an access form. A random assignment has no right-hand side, so a fresh
      // variable based on lhs is created, avoiding lhs and parasgvs, and used as the value. It is
      // returned so the caller can avoid it as well.
      val newrhs = if (!srhs.isEmpty) srhs.get
      else
        DefNewSig.new_xov_list(List(lhs), lhs :: parasgvs, lhs :: parasgvs, true).head
      // shift_var_term_pexpr turns "access form := value" into a base variable and a term. The
      // Typeerror reports a substituted lhs that is not an access form.
      val (varx1, termx1) = Basicfuns.orl(slhs.shift_var_term_pexpr(newrhs),
        throw Typeerror(List(lformat("substituted left hand side ~A for variable ~A is not an access form in tlinst-parasg1", slhs, lhs))))
      // The rewritten assignment must target a flexible variable.
      if (!varx1.flexiblep)
        throw Typeerror(List(lformat("access form ~A assigns to static variable in tlinst-parasg1", slhs)))
      (Asg(varx1, termx1), if (srhs == None)
        List(newrhs.asInstanceOf[Xov])
      else
        List())
    }
  }
}
