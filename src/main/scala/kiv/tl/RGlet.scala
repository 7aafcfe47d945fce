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
 * Rules of the rely-guarantee box and diamond with exception specifications for let and let*.
 */
object RGlet {

  /**
   * The local variables are renamed to new ones vl0 with their initial values (eqs0); the initialisation is a step that keeps the frame.
   */
  private lazy val pv_excrg_box_let: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, let $vdl in $alpha] ($Phi; $esl)
            <-> all $vl0. ($eqs0 -> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha0] ($Phi; $esl))""")
  lazy val excrg_box_let0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc let", pv_excrg_box_let,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_local(vdlmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi"""), vl0mv, eqs0mv, alpha0mv)))
  lazy val excrg_box_let: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_let0)
  def excrg_box_let_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_let0)(state)

  /**
   * The local variables are renamed to new ones vl0 with their initial values (eqs0) (without a step).
   */
  private lazy val pv_excrg_box_itllet: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, let* $vdl in $alpha] ($Phi; $esl)
            <-> all $vl0. ($eqs0 -> [: $vl2 | $Rely, $Guar, $INV, $alpha0] ($Phi; $esl))""")
  lazy val excrg_box_itllet0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc itllet", pv_excrg_box_itllet,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_local(vdlmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi"""), vl0mv, eqs0mv, alpha0mv)))
  lazy val excrg_box_itllet: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_itllet0)
  def excrg_box_itllet_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_itllet0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_box_last_let: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, let $vdl in $alpha] ($Phi; $esl) <-> true)""")
  lazy val excrg_box_last_let0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox exc last let", pv_excrg_box_last_let)
  lazy val excrg_box_last_let: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_last_let0)
  def excrg_box_last_let_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_last_let0)(state)

  /**
   * The local variables are renamed to new ones vl0 with their initial values (eqs0); the initialisation is a step that keeps the frame.
   */
  private lazy val pv_excrg_dia_let: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, let $vdl in $alpha \> ($Phi; $esl)
            <-> all $vl0. ($eqs0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha0 \> ($Phi; $esl))""")
  lazy val excrg_dia_let0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc let", pv_excrg_dia_let,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_local(vdlmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi and $Run"""), vl0mv, eqs0mv, alpha0mv)))
  lazy val excrg_dia_let: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_let0)
  def excrg_dia_let_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_let0)(state)

  /**
   * The local variables are renamed to new ones vl0 with their initial values (eqs0) (without a step).
   */
  private lazy val pv_excrg_dia_itllet: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, let* $vdl in $alpha \> ($Phi; $esl)
            <-> all $vl0. ($eqs0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha0 \> ($Phi; $esl))""")
  lazy val excrg_dia_itllet0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc itllet", pv_excrg_dia_itllet,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_local(vdlmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi and $Run"""), vl0mv, eqs0mv, alpha0mv)))
  lazy val excrg_dia_itllet: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_itllet0)
  def excrg_dia_itllet_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_itllet0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_dia_last_let: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, let $vdl in $alpha \> ($Phi; $esl) <-> false)""")
  lazy val excrg_dia_last_let0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia exc last let", pv_excrg_dia_last_let)
  lazy val excrg_dia_last_let: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_last_let0)
  def excrg_dia_last_let_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_last_let0)(state)
}
