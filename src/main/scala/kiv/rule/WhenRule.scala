/*
 * Defines the four proof rules that rewrite a box, diamond or strong-diamond formula whose leading
 * statement passes whenp; all_when_rules lists them. Each rule's chk picks the formula kinds it
 * accepts, and mod returns what makeCases builds. makeCases takes the leading program, splits it
 * into guarded cases through splitCases and splitCase, and wraps each case body back around the
 * rest of the formula. The split rules return one formula per case, and the others join the cases
 * into one formula.
 */
package kiv.rule

import kiv.expr._
import kiv.expr.FormulaPattern.{Imp, Con}
import kiv.prog._
import kiv.proof._
import kiv.util._
import kiv.printer.Prettyprint._
import kiv.kivstate.Devinfo
import kiv.expr.FormulaFct._
import RuleGenerator._
import kiv.signature.GlobalSig

object WhenRule {
  val all_when_rules : List[WhenRule] = List(WhenLeftRule, WhenRightRule, WhenSplitLeftRule, WhenSplitRightRule)
}

//The When Rules

abstract class WhenRule(location : Fmaloc, name : String) extends SimpleRule(location, true, name, Set(Maingoaltype)) {
  def chk(e : Expr) : Boolean
  def check(e : Expr, d : Devinfo) = chk(e)
  def mod(e : Expr) : List[Expr]
  def modify(phi : Expr, restseq : Seq, devinfo : Devinfo) = mod(phi)

  // an if without else or a choose with abort as alternative is a guarded case;
  // anything else is a case guarded by true
  def splitCase(prog : PExpr) : (List[Xov], Expr, PExpr) = prog match {
    case If0(cond, iftrue, None) =>
      // The condition must be an expression to serve as a guard formula, so any other condition
      // raises a Typeerror.
      if (cond.exprp) (Nil, cond.toExpr, iftrue)
      else throw Typeerror(xformat("Error in WhenRule: If-bxp should be an Expr but is ~A.", cond))
    case Choose(choosevl, cond, body, Abort) => (choosevl, cond, body)
    // Any other program, such as an if with an else branch, is one case with guard true and no
    // bound variables.
    case _ => (Nil, GlobalSig.true_op, prog)
  }

  def splitCases(prog : PExpr) : List[(List[Xov], Expr, PExpr)] = {
    // An or-program yields one case per alternative, and any other program is a single case.
    val ors = if(prog.porp) prog.por_to_list else List(prog)
    ors map splitCase
  }

  def update(tree : Tree, goalinfo : Goalinfo, restargs : Rulerestarg) = generic_update_fun(tree, goalinfo, restargs)

  def makeCases(e : Expr) = {
    val prog = e.leading_seq_stm_phi.prog
    val phi = e.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)
    e match {
      case Boxe(_, _, exceptions) =>
        // Each box case becomes the vars-quantified implication from the guard to the box over the
        // case body.
        splitCases(prog) map { case (vars, cond, body) => mk_t_f_all(vars, Imp(cond, Boxe(body, phi, exceptions)))}
      case Diae(_, _, exceptions) =>
        splitCases(prog) map { case (vars, cond, body) => mk_t_f_ex(vars, Con(cond, Diae(body, phi, exceptions)))}
      case Sdiae(_, _, exceptions) =>
        val cs = splitCases(prog)
        val fmas = cs map { case (vars, cond, body) => mk_t_f_all(vars, Imp(cond, Sdiae(body, phi, exceptions)))}
        // For a strong diamond, some guard must also hold, so the disjunction of the existentially
        // bound guards comes first, before the implications.
        val ex = mkrawdisjunction(cs map { case (vars, cond, _) => mk_t_f_ex(vars, cond)})
        ex :: fmas
      // Formulas of any other kind raise Brancherror.
      case _ => throw new Brancherror
    }
  }
}

// when on the right: disjunction of the cases

object WhenRightRule extends WhenRule(Rightloc,"when right") {
  def chk(e : Expr) = e.diap && e.leading_seq_stm_phi.whenp
  /**
   * Diamond cases are existential conjunctions, so the one result is their disjunction.
   */
  def mod(e : Expr) = List(mkrawdisjunction(makeCases(e)))
}

// when on the left: conjunction of the cases

object WhenLeftRule extends WhenRule(Leftloc, "when left") {
  def chk(e : Expr) = (e.boxp || e.sdiap) && e.leading_seq_stm_phi.whenp
  def mod(e : Expr) = List(mkrawconjunction(makeCases(e)))
}

// when on the right: one formula per case

object WhenSplitRightRule extends WhenRule(Rightloc, "when split right") {
  def chk(e : Expr) = (e.boxp || e.sdiap) && e.leading_seq_stm_phi.whenp
  def mod(e : Expr) = makeCases(e)
}

// when on the left: one formula per case

object WhenSplitLeftRule extends WhenRule(Leftloc, "when split left") {
  def chk(e : Expr) = e.diap && e.leading_seq_stm_phi.whenp
  def mod(e : Expr) = makeCases(e)
}
