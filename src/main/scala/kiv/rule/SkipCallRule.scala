package kiv.rule

import kiv.signature.GlobalSig
import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.proof._

object SkipCallRule extends SimpleRule(Rightloc, false, "skip call", Set(Maingoaltype)) {
  def check(e: Expr, d: Devinfo) = e.WPFmap && e.leading_seq_stm_phi.anycallp &&
                                   e.boxp && e.exceptions == ExceptionSpecification.default_box &&
                                   e.fma != GlobalSig.true_op

  def modify(phi: Expr, seq: Seq, devinfo: Devinfo) = modify_skipcall(phi, devinfo)

  def modify_skipcall(e0: Expr, d: Devinfo) = {
    // The cast relies on check having accepted only WPFma formulas.
    val e = e0.asInstanceOf[WPFma]
    val vars = e.leading_seq_stm_phi.asgv
    // The goal universally quantifies over the variables the leading call assigns.
    val goal = All(vars, e.repl_leading_stm_wpfma(None))
    val delta_of_all_arguments = FormulaFct.mk_t_f_conjunction(e.leading_seq_stm_phi.apl.allparamsAsExprs.map(_.deltaEpsilon._1))

    /* Additional exceptionsprems */
    val exceptionsprems: List[Expr] = e match {
      case Boxe(call,phi,excspec) =>
        // A box with the default exception specification adds no premise.
        if (excspec != ExceptionSpecification.default_box)
          List(Boxe(call,GlobalSig.true_op,excspec))
        else List()
      case Diae(call,phi,excspec) => 
        List(Diae(call,GlobalSig.true_op,excspec))
      case Sdiae(call,phi,excspec) => 
        List(Sdiae(call,GlobalSig.true_op,excspec))
    }

    // The premise order is the argument delta condition, then any exception premise, then the
    // goal.
    delta_of_all_arguments :: exceptionsprems ++ List(goal)
  }

  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg) = RuleGenerator.generic_update_fun(tree,goalinfo,restargs)
}
