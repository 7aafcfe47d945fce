package kiv.rule

import kiv.expr.{Boxe, DefaultExceptionSpecification, Diae, ExceptionSpecification, Expr, Op, OpExceptionSpecification, Sdiae}
import kiv.kivstate.Devinfo
import kiv.util.Basicfuns
import RuleGenerator.generic_update_fun
import kiv.prog.Throw0
import kiv.proof._
import kiv.util.ScalaExtensions._

/**
 * Executes a leading throw statement of a box or diamond formula: the formula is
 * replaced by the formula of the exception specification for the thrown exception,
 * or by the default exception specification if there is none for it.
 */
class ThrowRule(loc: Fmaloc, name: String) extends SimpleRule(loc, false, name, Set(Maingoaltype)) {
  /**
   * Only applies when the leading statement is a throw, so the cast in modify_throw cannot fail.
   */
  override def check(e: Expr, d: Devinfo) = e.WPFmap && (e.leading_seq_stm_phi match { case Throw0(_op, _) => true case _ => false})

  def get_excep_expr(op: Op, exceptions: List[ExceptionSpecification]) : Expr= {
    // The list must hold a default specification; with none, head throws even when an op
    // specification would have matched.
    val (opspecs, defaultspec) = (exceptions.filterType[OpExceptionSpecification], exceptions.filterType[DefaultExceptionSpecification].head)
    // The first specification naming the thrown op wins, so later duplicates for the same op are
    // ignored.
    val spec = opspecs.find(_.op == op).getOrElse(defaultspec)
    spec.fma
  }

  def modify_throw(e : Expr) = {
    val op = e.leading_seq_stm_phi.asInstanceOf[Throw0].op
    val excep_expr = e match {
      case (Boxe(_, _, exceptions)) => get_excep_expr(op, exceptions)
      case (Diae(_, _, exceptions)) => get_excep_expr(op, exceptions)
      case (Sdiae(_, _, exceptions)) => get_excep_expr(op, exceptions)
      case _ => Basicfuns.fail()
    }
    // Always a single replacement formula.
    List(excep_expr)
  }

  def modify(phi: Expr, restseq: Seq, devinfo: Devinfo) = modify_throw(phi)

  def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg) = generic_update_fun(tree, goalinfo, restargs)
}

object ThrowLeft extends ThrowRule(Leftloc, "throw left")
object ThrowRight extends ThrowRule(Rightloc, "throw right")
