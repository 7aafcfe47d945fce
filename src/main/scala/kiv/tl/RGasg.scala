package kiv.tl

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.mvmatch._
import kiv.parser.Parse
import kiv.signature.DefNewSig._
import kiv.signature.GlobalSig._
import kiv.tl.Genrule._
import kiv.tl.OperatorFct._
import kiv.tl.Param._
import kiv.tl.PropSimp._
import kiv.tl.RGbasic._
import kiv.tl.StrategyFct._
import kiv.util.Hashval
import kiv.util.Basicfuns._
import kiv.util.Primitive._

/**
 * Rules of the rely-guarantee box and diamond with exception specifications for assignments.
 */
object RGasg {

  /**
   * An assignment is one step: the assigned variables get their values, the other variables of the frame keep theirs (tau0).
   */
  private lazy val pv_excrg_box_assign: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $asg] ($Phi; $esl)
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]] ($Phi; $esl)""")
  lazy val excrg_box_assign0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc assign", pv_excrg_box_assign,
                sparam_asg(vl2mv, asgmv, tau0mv))
  lazy val excrg_box_assign: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_assign0)
  def excrg_box_assign_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_assign0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_box_last_assign: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, $asg] ($Phi; $esl) <-> true)""")
  lazy val excrg_box_last_assign0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox exc last assign", pv_excrg_box_last_assign)
  lazy val excrg_box_last_assign: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_last_assign0)
  def excrg_box_last_assign_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_last_assign0)(state)

  /**
   * An assignment is one step: the assigned variables get their values, the other variables of the frame keep theirs (tau0).
   */
  private lazy val pv_excrg_dia_assign: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $asg \> ($Phi; $esl)
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)] \> ($Phi; $esl)""")
  lazy val excrg_dia_assign0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc assign", pv_excrg_dia_assign,
                sparam_asg(vl2mv, asgmv, tau0mv))
  lazy val excrg_dia_assign: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_assign0)
  def excrg_dia_assign_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_assign0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_dia_last_assign: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $asg \> ($Phi; $esl) <-> false)""")
  lazy val excrg_dia_last_assign0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia exc last assign", pv_excrg_dia_last_assign)
  lazy val excrg_dia_last_assign: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_last_assign0)
  def excrg_dia_last_assign_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_last_assign0)(state)
}
