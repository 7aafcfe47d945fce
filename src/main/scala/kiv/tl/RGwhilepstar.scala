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
 * Rules of the rely-guarantee box and diamond with exception specifications for while, while* and the program star.
 */
object RGwhilepstar {

  /**
   * The test of while is a step that keeps the frame; the body and the loop follow when it holds, the loop ends otherwise.
   */
  private lazy val pv_excrg_box_whl: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, while $eps do $alpha] ($Phi; $esl)
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0 and $eps, not blocked, \X last)]; $alpha; while $eps do $alpha] ($Phi; $esl)
                and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0 and not $eps, not blocked, \X last)]] ($Phi; $esl)""")
  lazy val excrg_box_whl0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc while", pv_excrg_box_whl,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excrg_box_whl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_whl0)
  def excrg_box_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_whl0)(state)

  /**
   * while* tests without a step: the loop ends at once (the postcondition holds) when the test is false.
   */
  private lazy val pv_excrg_box_itlwhl: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, while* $eps do $alpha] ($Phi; $esl)
            <-> ($eps -> [: $vl2 | $Rely, $Guar, $INV, $alpha; while* $eps do $alpha] ($Phi; $esl)) and (not $eps -> $Phi)""")
  lazy val excrg_box_itlwhl0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox exc itlwhile", pv_excrg_box_itlwhl)
  lazy val excrg_box_itlwhl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_itlwhl0)
  def excrg_box_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_itlwhl0)(state)

  /**
   * The program star runs the body zero or more times without a step of its own: the postcondition holds now and after each further run.
   */
  private lazy val pv_excrg_box_pstar: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, pstar $alpha] ($Phi; $esl)
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha; pstar $alpha] ($Phi; $esl) and $Phi""")
  lazy val excrg_box_pstar0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox exc pstar", pv_excrg_box_pstar)
  lazy val excrg_box_pstar: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_pstar0)
  def excrg_box_pstar_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_pstar0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_box_last_whl: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, while $eps do $alpha] ($Phi; $esl) <-> true)""")
  lazy val excrg_box_last_whl0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox exc last whl", pv_excrg_box_last_whl)
  lazy val excrg_box_last_whl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_last_whl0)
  def excrg_box_last_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_last_whl0)(state)

  /**
   * The test of while is a step that keeps the frame; the body and the loop follow when it holds, the loop ends otherwise.
   */
  private lazy val pv_excrg_dia_whl: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, while $eps do $alpha \> ($Phi; $esl)
            <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0 and $eps, not blocked, \X last)]; $alpha; while $eps do $alpha \> ($Phi; $esl)
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0 and not $eps, not blocked, \X last)] \> ($Phi; $esl)""")
  lazy val excrg_dia_whl0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc while", pv_excrg_dia_whl,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excrg_dia_whl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_whl0)
  def excrg_dia_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_whl0)(state)

  /**
   * while* tests without a step: the loop ends at once (the postcondition holds) when the test is false.
   */
  private lazy val pv_excrg_dia_itlwhl: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, while* $eps do $alpha \> ($Phi; $esl)
            <-> ($eps -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha; while* $eps do $alpha \> ($Phi; $esl)) and (not $eps -> $Phi)""")
  lazy val excrg_dia_itlwhl0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia exc itlwhile", pv_excrg_dia_itlwhl)
  lazy val excrg_dia_itlwhl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_itlwhl0)
  def excrg_dia_itlwhl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_itlwhl0)(state)

  /**
   * The program star runs the body zero or more times without a step of its own: the postcondition holds now and after each further run.
   */
  private lazy val pv_excrg_dia_pstar: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, pstar $alpha \> ($Phi; $esl)
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha; pstar $alpha \> ($Phi; $esl) and $Phi""")
  lazy val excrg_dia_pstar0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia exc pstar", pv_excrg_dia_pstar)
  lazy val excrg_dia_pstar: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_pstar0)
  def excrg_dia_pstar_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_pstar0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_dia_last_whl: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, while $eps do $alpha \> ($Phi; $esl) <-> false)""")
  lazy val excrg_dia_last_whl0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia exc last whl", pv_excrg_dia_last_whl)
  lazy val excrg_dia_last_whl: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_last_whl0)
  def excrg_dia_last_whl_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_last_whl0)(state)
}
