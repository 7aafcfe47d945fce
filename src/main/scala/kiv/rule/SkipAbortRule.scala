/*
 * Rules for a WPFma formula whose leading statement is skip or abort, on either side of the
 * sequent. check tests the leading statement, modify rewrites the formula, and update passes
 * through generic_update_fun; left and right objects differ only in location and name.
 */
package kiv.rule

import kiv.expr._
import kiv.kivstate._
import kiv.proof._
import kiv.rule.RuleGenerator._
import kiv.signature.GlobalSig

class SkipRule(loc : Fmaloc, name : String) extends SimpleRule(loc, false, name, Set(Maingoaltype)) {
  def check(e : Expr, d : Devinfo) = e.WPFmap && e.leading_seq_stm_phi.skipp
  def modify(phi0 : Expr, restseq : Seq, devinfo : Devinfo) = {
    // The cast relies on check having accepted the formula as WPFmap.
    val phi = phi0.asInstanceOf[WPFma]
    // drop the leading skip statement
    val fma = phi.repl_leading_stm_wpfma(None)
    List(fma)
  }
  def update(tree : Tree, goalinfo : Goalinfo, restargs : Rulerestarg) : List[Goalinfo] = generic_update_fun(tree, goalinfo, restargs)
}

object SkipLeft extends SkipRule(Leftloc, "skip left")
object SkipRight extends SkipRule(Rightloc, "skip right")

class AbortRule(loc : Fmaloc, name : String) extends SimpleRule(loc, false, name, Set(Maingoaltype)) {
  def check(e : Expr, d : Devinfo) = e.WPFmap && e.leading_seq_stm_phi.abortp
  def modify(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
    val leftp = location.leftlocp
    // a diamond on the left or a box on the right closes the goal
    val closing = (leftp != phi.boxp)
    // Otherwise a constant replaces the formula: a box on the left gives true_op, a diamond on the
    // right gives false_op.
    if (closing) Nil
    else List(if (phi.boxp) GlobalSig.true_op else GlobalSig.false_op)
  }
 def update(tree : Tree, goalinfo : Goalinfo, restargs : Rulerestarg) : List[Goalinfo] = generic_update_fun(tree, goalinfo, restargs)
}

object AbortLeft extends AbortRule(Leftloc, "abort left")
object AbortRight extends AbortRule(Rightloc, "abort right")
