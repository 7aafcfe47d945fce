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
 * Rules of the rely-guarantee box and diamond with exception specifications for or, or*, choose and choose*.
 */
object RGchoose {

  /**
   * The choice of or is a step that keeps the frame; every choice must satisfy the formula (a conjunction).
   */
  private lazy val pv_excrg_box_por: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha or $beta] ($Phi; $esl)
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha] ($Phi; $esl)
                and [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]; $beta] ($Phi; $esl)""")
  lazy val excrg_box_por0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc or", pv_excrg_box_por,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excrg_box_por: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_por0)
  def excrg_box_por_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_por0)(state)

  /**
   * or* chooses without a step; every choice must satisfy the formula (a conjunction).
   */
  private lazy val pv_excrg_box_itlpor: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, $alpha or* $beta] ($Phi; $esl)
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] ($Phi; $esl) and [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl)""")
  lazy val excrg_box_itlpor0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox exc itlor", pv_excrg_box_itlpor)
  lazy val excrg_box_itlpor: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_itlpor0)
  def excrg_box_itlpor_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_itlpor0)(state)

  /**
   * choose picks values vl0 with eps for vl with a step that keeps the frame.
   */
  private lazy val pv_excrg_box_chs: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, choose $vl with $eps in $alpha] ($Phi; $esl)
            <-> all $vl0. ($eps0 -> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha0] ($Phi; $esl))""")
  lazy val excrg_box_chs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc chs", pv_excrg_box_chs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi"""), vl0mv, eps0mv, alpha0mv)))
  lazy val excrg_box_chs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_chs0)
  def excrg_box_chs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_chs0)(state)

  /**
   * choose* picks values vl0 with eps for vl (without a step).
   */
  private lazy val pv_excrg_box_itlchs: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, choose* $vl with $eps in $alpha] ($Phi; $esl)
            <-> all $vl0. ($eps0 -> [: $vl2 | $Rely, $Guar, $INV, $alpha0] ($Phi; $esl))""")
  lazy val excrg_box_itlchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc itlchs", pv_excrg_box_itlchs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi"""), vl0mv, eps0mv, alpha0mv)))
  lazy val excrg_box_itlchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_itlchs0)
  def excrg_box_itlchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_itlchs0)(state)

  /**
   * choose picks values vl0 with eps for vl with a step that keeps the frame; when there is none, the ifnone program runs.
   */
  private lazy val pv_excrg_box_fullchs: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, choose $vl with $eps in $alpha ifnone $beta] ($Phi; $esl)
            <-> (all $vl0. ($eps0 -> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha0] ($Phi; $esl)))
                and (not (ex $vl. $eps) -> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, not blocked, \X last)]; $beta] ($Phi; $esl))""")
  lazy val excrg_box_fullchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc fullchs", pv_excrg_box_fullchs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi"""), vl0mv, eps0mv, alpha0mv)))
  lazy val excrg_box_fullchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_fullchs0)
  def excrg_box_fullchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_fullchs0)(state)

  /**
   * choose* picks values vl0 with eps for vl (without a step); when there is none, the ifnone program runs.
   */
  private lazy val pv_excrg_box_fullitlchs: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, choose* $vl with $eps in $alpha ifnone $beta] ($Phi; $esl)
            <-> (all $vl0. ($eps0 -> [: $vl2 | $Rely, $Guar, $INV, $alpha0] ($Phi; $esl)))
                and (not (ex $vl. $eps) -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")
  lazy val excrg_box_fullitlchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc fullitlchs", pv_excrg_box_fullitlchs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi"""), vl0mv, eps0mv, alpha0mv)))
  lazy val excrg_box_fullitlchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_fullitlchs0)
  def excrg_box_fullitlchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_fullitlchs0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_box_last_por: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, $alpha or $beta] ($Phi; $esl) <-> true)""")
  lazy val excrg_box_last_por0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox exc last por", pv_excrg_box_last_por)
  lazy val excrg_box_last_por: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_last_por0)
  def excrg_box_last_por_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_last_por0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_box_last_fullchs: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, choose $vl with $eps in $alpha ifnone $beta] ($Phi; $esl) <-> true)""")
  lazy val excrg_box_last_fullchs0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox exc last fullchs", pv_excrg_box_last_fullchs)
  lazy val excrg_box_last_fullchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_last_fullchs0)
  def excrg_box_last_fullchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_last_fullchs0)(state)

  /**
   * The choice of or is a step that keeps the frame; every choice must satisfy the formula (a conjunction).
   */
  private lazy val pv_excrg_dia_por: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or $beta \> ($Phi; $esl)
            <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha \> ($Phi; $esl)
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)]; $beta \> ($Phi; $esl)""")
  lazy val excrg_dia_por0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc or", pv_excrg_dia_por,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excrg_dia_por: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_por0)
  def excrg_dia_por_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_por0)(state)

  /**
   * or* chooses without a step; every choice must satisfy the formula (a conjunction).
   */
  private lazy val pv_excrg_dia_itlpor: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or* $beta \> ($Phi; $esl)
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi; $esl) and \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl)""")
  lazy val excrg_dia_itlpor0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia exc itlor", pv_excrg_dia_itlpor)
  lazy val excrg_dia_itlpor: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_itlpor0)
  def excrg_dia_itlpor_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_itlpor0)(state)

  /**
   * choose picks values vl0 with eps for vl with a step that keeps the frame.
   */
  private lazy val pv_excrg_dia_chs: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $eps in $alpha \> ($Phi; $esl)
            <-> all $vl0. ($eps0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha0 \> ($Phi; $esl))""")
  lazy val excrg_dia_chs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc chs", pv_excrg_dia_chs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi and $Run"""), vl0mv, eps0mv, alpha0mv)))
  lazy val excrg_dia_chs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_chs0)
  def excrg_dia_chs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_chs0)(state)

  /**
   * choose* picks values vl0 with eps for vl (without a step).
   */
  private lazy val pv_excrg_dia_itlchs: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, choose* $vl with $eps in $alpha \> ($Phi; $esl)
            <-> all $vl0. ($eps0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha0 \> ($Phi; $esl))""")
  lazy val excrg_dia_itlchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc itlchs", pv_excrg_dia_itlchs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi and $Run"""), vl0mv, eps0mv, alpha0mv)))
  lazy val excrg_dia_itlchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_itlchs0)
  def excrg_dia_itlchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_itlchs0)(state)

  /**
   * choose picks values vl0 with eps for vl with a step that keeps the frame; when there is none, the ifnone program runs.
   */
  private lazy val pv_excrg_dia_fullchs: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $eps in $alpha ifnone $beta \> ($Phi; $esl)
            <-> (all $vl0. ($eps0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)]; $alpha0 \> ($Phi; $esl)))
                and (not (ex $vl. $eps) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, not blocked, \X last)]; $beta \> ($Phi; $esl))""")
  lazy val excrg_dia_fullchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc fullchs", pv_excrg_dia_fullchs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi and $Run"""), vl0mv, eps0mv, alpha0mv)))
  lazy val excrg_dia_fullchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_fullchs0)
  def excrg_dia_fullchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_fullchs0)(state)

  /**
   * choose* picks values vl0 with eps for vl (without a step); when there is none, the ifnone program runs.
   */
  private lazy val pv_excrg_dia_fullitlchs: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, choose* $vl with $eps in $alpha ifnone $beta \> ($Phi; $esl)
            <-> (all $vl0. ($eps0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha0 \> ($Phi; $esl)))
                and (not (ex $vl. $eps) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))""")
  lazy val excrg_dia_fullitlchs0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc fullitlchs", pv_excrg_dia_fullitlchs,
                sparam_seq(sparam_eqlist(vl2mv, tau0mv), sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $alpha] and $Guar and $INV and $Phi and $Run"""), vl0mv, eps0mv, alpha0mv)))
  lazy val excrg_dia_fullitlchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_fullitlchs0)
  def excrg_dia_fullitlchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_fullitlchs0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_dia_last_por: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha or $beta \> ($Phi; $esl) <-> false)""")
  lazy val excrg_dia_last_por0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia exc last por", pv_excrg_dia_last_por)
  lazy val excrg_dia_last_por: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_last_por0)
  def excrg_dia_last_por_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_last_por0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_dia_last_fullchs: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, choose $vl with $eps in $alpha ifnone $beta \> ($Phi; $esl) <-> false)""")
  lazy val excrg_dia_last_fullchs0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia exc last fullchs", pv_excrg_dia_last_fullchs)
  lazy val excrg_dia_last_fullchs: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_last_fullchs0)
  def excrg_dia_last_fullchs_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_last_fullchs0)(state)
}
