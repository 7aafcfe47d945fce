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
 * Rules of the rely-guarantee box and diamond with exception specifications (Phi; esl) for the
 * program formula of a composition and for a program formula used as program.
 */
object ExcRgboxdia {

  /**
   * A disjunction in the program formula splits the box into two, joined by and.
   */
  private lazy val pv_excrg_box_comp_dis: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL $Phi1 or $Phi2]; $beta] ($phi; $esl)
            <->     [: $vl2 | $Rely, $Guar, $INV, [PL $Phi1]; $beta] ($phi; $esl)
                and [: $vl2 | $Rely, $Guar, $INV, [PL $Phi2]; $beta] ($phi; $esl)""")
  lazy val excrg_box_comp_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox exc comp dis", pv_excrg_box_comp_dis)
  lazy val excrg_box_comp_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_comp_dis0)
  def excrg_box_comp_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_comp_dis0)(state)

  /**
   * An existential in the program formula becomes a universal over vl0 (vl renamed away from the context).
   */
  private lazy val pv_excrg_box_comp_ex: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL ex $vl. $Phi]; $beta] ($phi; $esl)
            <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0]; $beta] ($phi; $esl)""")
  lazy val excrg_box_comp_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc comp ex", pv_excrg_box_comp_ex,
                sparam_exc_quant_esl(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $beta] and $Guar and $INV and $phi"""), eslmv, vl0mv, bigphi0mv))
  lazy val excrg_box_comp_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_comp_ex0)
  def excrg_box_comp_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_comp_ex0)(state)

  /**
   * The program formula false has no run, so the formula holds.
   */
  private lazy val pv_excrg_box_comp_false: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL false]; $beta] ($phi; $esl)
            <-> true""")
  lazy val excrg_box_comp_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox exc comp false", pv_excrg_box_comp_false)
  lazy val excrg_box_comp_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_comp_false0)
  def excrg_box_comp_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_comp_false0)(state)

  /**
   * A program formula over the frame, used as program, is that program.
   */
  private lazy val pv_excrg_box_progexpr_dual: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL [: $vl2 | $alpha]]] ($Phi; $esl)
            <-> [: $vl2 | $Rely, $Guar, $INV, $alpha] ($Phi; $esl)""")
  lazy val excrg_box_progexpr_dual0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox exc progexpr dual", pv_excrg_box_progexpr_dual)
  lazy val excrg_box_progexpr_dual: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_progexpr_dual0)
  def excrg_box_progexpr_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_progexpr_dual0)(state)

  /**
   * A disjunction in the program formula splits the dia into two, joined by and.
   */
  private lazy val pv_excrg_dia_comp_dis: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1 or $Phi2]; $beta \> ($phi; $esl)
            <->     \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi1]; $beta \> ($phi; $esl)
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi2]; $beta \> ($phi; $esl)""")
  lazy val excrg_dia_comp_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia exc comp dis", pv_excrg_dia_comp_dis)
  lazy val excrg_dia_comp_dis: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_comp_dis0)
  def excrg_dia_comp_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_comp_dis0)(state)

  /**
   * An existential in the program formula becomes a universal over vl0 (vl renamed away from the context).
   */
  private lazy val pv_excrg_dia_comp_ex: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL ex $vl. $Phi]; $beta \> ($phi; $esl)
            <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0]; $beta \> ($phi; $esl)""")
  lazy val excrg_dia_comp_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc comp ex", pv_excrg_dia_comp_ex,
                sparam_exc_quant_esl(vlmv, bigphimv, Parse.parse_patexpr("""[: $vl2 | [PL $Rely]; $beta] and $Guar and $INV and $phi and $Run"""), eslmv, vl0mv, bigphi0mv))
  lazy val excrg_dia_comp_ex: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_comp_ex0)
  def excrg_dia_comp_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_comp_ex0)(state)

  /**
   * The program formula false has no run, so the formula holds.
   */
  private lazy val pv_excrg_dia_comp_false: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL false]; $beta \> ($phi; $esl)
            <-> true""")
  lazy val excrg_dia_comp_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia exc comp false", pv_excrg_dia_comp_false)
  lazy val excrg_dia_comp_false: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_comp_false0)
  def excrg_dia_comp_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_comp_false0)(state)

  /**
   * A program formula over the frame, used as program, is that program.
   */
  private lazy val pv_excrg_dia_progexpr_dual: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL [: $vl2 | $alpha]] \> ($Phi; $esl)
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha \> ($Phi; $esl)""")
  lazy val excrg_dia_progexpr_dual0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia exc progexpr dual", pv_excrg_dia_progexpr_dual)
  lazy val excrg_dia_progexpr_dual: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_progexpr_dual0)
  def excrg_dia_progexpr_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_progexpr_dual0)(state)
  /**
   * A formula used as program, used as formula and again as program, is the formula as program.
   */
  private lazy val pv_excrg_box_exprprog_dual: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, [PL [: $vl2 | [PL $Phi0]]]] ($Phi; $esl)
            <-> [: $vl2 | $Rely, $Guar, $INV, [PL $Phi0]] ($Phi; $esl)""")
  lazy val excrg_box_exprprog_dual0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox exc exprprog dual", pv_excrg_box_exprprog_dual)
  lazy val excrg_box_exprprog_dual: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_exprprog_dual0)
  def excrg_box_exprprog_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_exprprog_dual0)(state)

  /**
   * A formula used as program, used as formula and again as program, is the formula as program.
   */
  private lazy val pv_excrg_dia_exprprog_dual: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, [PL [: $vl2 | [PL $Phi0]]] \> ($Phi; $esl)
            <-> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL $Phi0] \> ($Phi; $esl)""")
  lazy val excrg_dia_exprprog_dual0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia exc exprprog dual", pv_excrg_dia_exprprog_dual)
  lazy val excrg_dia_exprprog_dual: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_exprprog_dual0)
  def excrg_dia_exprprog_dual_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_exprprog_dual0)(state)
}
