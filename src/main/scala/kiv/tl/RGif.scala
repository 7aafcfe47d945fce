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
 * Rules of the rely-guarantee box and diamond with exception specifications for if and if*.
 */
object RGif {

  /**
   * The test of if is a step that keeps the frame; then the branch of its value runs.
   */
  private lazy val pv_excrg_box_if: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, if $eps then $alpha else $beta] ($Phi; $esl)
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0 and $eps, not blocked, \X last)]; $alpha] ($Phi; $esl)
                and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0 and not $eps, not blocked, \X last)]; $beta] ($Phi; $esl)""")
  lazy val excrg_box_if0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc if", pv_excrg_box_if,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excrg_box_if: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_if0)
  def excrg_box_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_if0)(state)

  /**
   * if* tests without a step.
   */
  private lazy val pv_excrg_box_itlif: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, if* $eps then $alpha else $beta] ($Phi; $esl)
            <-> ($eps -> [: $vl2 | $Rely, $Guar, $INV, $alpha] ($Phi; $esl)) and (not $eps -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")
  lazy val excrg_box_itlif0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox exc itlif", pv_excrg_box_itlif)
  lazy val excrg_box_itlif: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_itlif0)
  def excrg_box_itlif_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_itlif0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_box_last_if: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, if $eps then $alpha else $beta] ($Phi; $esl) <-> true)""")
  lazy val excrg_box_last_if0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox exc last if", pv_excrg_box_last_if)
  lazy val excrg_box_last_if: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_last_if0)
  def excrg_box_last_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_last_if0)(state)

  /**
   * The test of if is a step that keeps the frame; then the branch of its value runs.
   */
  private lazy val pv_excrg_dia_if: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, if $eps then $alpha else $beta \> ($Phi; $esl)
            <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0 and $eps, not blocked, \X last)]; $alpha \> ($Phi; $esl)
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0 and not $eps, not blocked, \X last)]; $beta \> ($Phi; $esl)""")
  lazy val excrg_dia_if0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc if", pv_excrg_dia_if,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excrg_dia_if: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_if0)
  def excrg_dia_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_if0)(state)

  /**
   * if* tests without a step.
   */
  private lazy val pv_excrg_dia_itlif: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, if* $eps then $alpha else $beta \> ($Phi; $esl)
            <-> ($eps -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi; $esl)) and (not $eps -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))""")
  lazy val excrg_dia_itlif0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia exc itlif", pv_excrg_dia_itlif)
  lazy val excrg_dia_itlif: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_itlif0)
  def excrg_dia_itlif_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_itlif0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_dia_last_if: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, if $eps then $alpha else $beta \> ($Phi; $esl) <-> false)""")
  lazy val excrg_dia_last_if0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia exc last if", pv_excrg_dia_last_if)
  lazy val excrg_dia_last_if: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_last_if0)
  def excrg_dia_last_if_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_last_if0)(state)
}
