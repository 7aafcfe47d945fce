package kiv.rule

import kiv.expr.{Boxe, Diae, Ex, Expr, PExpr, Sdiae}
import kiv.prog.{Loop, Prog, ProgFctExpr}

trait LoopRulesExpr { this: Expr => 
/* 
A loop formula whose counter variable is not assigned by the loop body.
*/
def loop_l_test_phi: Boolean = 
{ 
    // The casts throw if this is not a PExpr; && evaluates prog only after
    // WPFmap holds.
    this.WPFmap && 
    (this.asInstanceOf[PExpr]).prog.loopp && 
    (!(this.asInstanceOf[PExpr]).prog.asgv.contains((this.asInstanceOf[PExpr]).prog.cxp.free)) 
}

/*
Applicability test: a diamond, strong diamond or box over a loop,
possibly under an existential quantifier over the loop's counter variable
that the loop body does not use. Strong diamonds and boxes additionally
need a body that is deterministic on regular termination.
*/
def loop_r_test_phi: Boolean = {
  // With exp set, the formula is rebuilt as Ex over vl and fma, so the quantified cases below can
  // match.
  val phi = if ((this.asInstanceOf[PExpr]).exp) Ex((this.asInstanceOf[PExpr]).vl, (this.asInstanceOf[PExpr]).fma) else this
  phi match {
      case Diae(Loop(_, _), _, _) => true
      case Sdiae(Loop(alpha, _), _, _) if alpha.asInstanceOf[Prog].is_deterministic_on_regular_termination => true
      case Boxe(Loop(alpha, _), _, _) if alpha.asInstanceOf[Prog].is_deterministic_on_regular_termination => true
      // Matches only a single bound variable that equals the loop's counter and does not occur in
      // the body.
      case Ex(List(cvar), Diae(Loop(alpha, cxp), _, _))
      if (cvar == cxp &&
          !alpha.vars.contains(cvar)) => true
      case Ex(List(cvar), Sdiae(Loop(alpha, cxp), _, _))
      if (cvar == cxp &&
          !alpha.vars.contains(cvar) &&
          alpha.asInstanceOf[Prog].is_deterministic_on_regular_termination) => true
      case Ex(List(cvar), Boxe(Loop(alpha, cxp), _, _))
      if (cvar == cxp &&
          !alpha.vars.contains(cvar) &&
          alpha.asInstanceOf[Prog].is_deterministic_on_regular_termination) => true
      // Everything else fails, including quantifiers over several variables.
      case _ => false
  }
}

}
