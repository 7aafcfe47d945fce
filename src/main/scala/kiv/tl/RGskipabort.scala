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
 * Rules of the rely-guarantee box and diamond with exception specifications for skip, abort and pblocked.
 */
object RGskipabort {

  /**
   * skip is one step that keeps the variables of the frame (tau0).
   */
  private lazy val pv_excrg_box_skip: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, skip] ($Phi; $esl)
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]] ($Phi; $esl)""")
  lazy val excrg_box_skip0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc skip", pv_excrg_box_skip,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excrg_box_skip: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_skip0)
  def excrg_box_skip_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_skip0)(state)

  /**
   * abort never ends: the box holds, the diamond (which needs an end) does not.
   */
  private lazy val pv_excrg_box_abort: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, abort] ($Phi; $esl)
            <-> true""")
  lazy val excrg_box_abort0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox exc abort", pv_excrg_box_abort)
  lazy val excrg_box_abort: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_abort0)
  def excrg_box_abort_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_abort0)(state)

  /**
   * pblocked is one blocked step that keeps the variables of the frame.
   */
  private lazy val pv_excrg_box_pblocked: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, pblocked] ($Phi; $esl)
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, blocked, \X last)]] ($Phi; $esl)""")
  lazy val excrg_box_pblocked0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc pblocked", pv_excrg_box_pblocked,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excrg_box_pblocked: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_pblocked0)
  def excrg_box_pblocked_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_pblocked0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_box_last_abort: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, abort] ($Phi; $esl) <-> true)""")
  lazy val excrg_box_last_abort0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox exc last abort", pv_excrg_box_last_abort)
  lazy val excrg_box_last_abort: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_last_abort0)
  def excrg_box_last_abort_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_last_abort0)(state)

  /**
   * skip is one step that keeps the variables of the frame (tau0).
   */
  private lazy val pv_excrg_dia_skip: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, skip \> ($Phi; $esl)
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)] \> ($Phi; $esl)""")
  lazy val excrg_dia_skip0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc skip", pv_excrg_dia_skip,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excrg_dia_skip: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_skip0)
  def excrg_dia_skip_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_skip0)(state)

  /**
   * abort never ends: the box holds, the diamond (which needs an end) does not.
   */
  private lazy val pv_excrg_dia_abort: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, abort \> ($Phi; $esl)
            <-> false""")
  lazy val excrg_dia_abort0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia exc abort", pv_excrg_dia_abort)
  lazy val excrg_dia_abort: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_abort0)
  def excrg_dia_abort_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_abort0)(state)

  /**
   * pblocked is one blocked step that keeps the variables of the frame.
   */
  private lazy val pv_excrg_dia_pblocked: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, pblocked \> ($Phi; $esl)
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, blocked, \X last)] \> ($Phi; $esl)""")
  lazy val excrg_dia_pblocked0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc pblocked", pv_excrg_dia_pblocked,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excrg_dia_pblocked: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_pblocked0)
  def excrg_dia_pblocked_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_pblocked0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_dia_last_abort: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, abort \> ($Phi; $esl) <-> false)""")
  lazy val excrg_dia_last_abort0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia exc last abort", pv_excrg_dia_last_abort)
  lazy val excrg_dia_last_abort: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_last_abort0)
  def excrg_dia_last_abort_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_last_abort0)(state)
}
