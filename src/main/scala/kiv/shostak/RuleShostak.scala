package kiv.shostak

import kiv.expr.Expr
import kiv.expr.FormulaPattern
import kiv.kivstate.Devinfo
import kiv.proof.{Basicgoaltype, Goalinfo, Seq, Text, Tree, TreeConstrs}
import kiv.rule._
import kiv.util.Basicfuns

/**
 * Closes a goal by congruence closure (Shostak's procedure): the antecedent equations are merged,
 * then the antecedent disequations and the succedent equations (as disequations) are checked. The
 * rule applies only when this finds a contradiction; it leaves no premises.
 */
object RuleShostak extends Rule("shostak", Set(Basicgoaltype)) {

  private def equations(seq: Seq): List[Expr] = seq.ant.filter(_.eqp)
  private def disequations(seq: Seq): List[Expr] =
    seq.ant.filter(phi => phi.negp && phi.fma.eqp) ::: seq.suc.filter(_.eqp).map(FormulaPattern.Neg(_))

  /** True if the equations and disequations of the sequent contradict each other. */
  def inconsistent(seq: Seq): Boolean = {
    val shostak = Shostak.empty
    try {
      equations(seq).foreach(eq => shostak.apply(eq))
      disequations(seq).foreach(diseq => shostak.apply(diseq))
      false
    } catch {
      case Inconsistent => true
    }
  }

  override def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (disequations(seq).nonEmpty && equations(seq).nonEmpty) Oktestres else Notestres

  override def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    if (args == Emptyarg) check(seq, goalinfo, devinfo) else Notestres

  override def update(tree: Tree, goalinfo: Goalinfo, restargs: Rulerestarg): List[Goalinfo] = Nil

  override def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult =
    noninteractiveApply(seq, goalinfo, testres, devinfo, Emptyarg)

  override def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
    if (inconsistent(seq)) {
      val tree = TreeConstrs.mkvtree(seq, Nil, Text("shostak"))
      Ruleresult("shostak", tree, Refineredtype, args, Emptyrestarg, testres)
    } else Basicfuns.fail
}
