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
 * Rules of the rely-guarantee box and diamond with exception specifications for await and atomic blocks.
 */
object RGatomic {

  /**
   * await ends at once (without a step) when the condition holds; otherwise a blocked step that keeps the frame follows and the await stays.
   */
  private lazy val pv_excrg_box_awt: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, await $eps] ($Phi; $esl)
            <->     ($eps -> $Phi)
                and (not $eps -> [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau0, blocked, \X last)]; await $eps] ($Phi; $esl))""")
  lazy val excrg_box_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc await", pv_excrg_box_awt,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excrg_box_awt: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_awt0)
  def excrg_box_awt_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_awt0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_box_last_awt: PatExpr = Parse.parse_patexpr("""last -> ([: $vl2 | $Rely, $Guar, $INV, await $eps] ($Phi; $esl) <-> ($eps -> $Phi))""")
  lazy val excrg_box_last_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgbox exc last awt", pv_excrg_box_last_awt)
  lazy val excrg_box_last_awt: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_last_awt0)
  def excrg_box_last_awt_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_last_awt0)(state)

  /**
   * await ends at once (without a step) when the condition holds; otherwise a blocked step that keeps the frame follows and the await stays.
   */
  private lazy val pv_excrg_dia_awt: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, await $eps \> ($Phi; $esl)
            <->     ($eps -> $Phi)
                and (not $eps -> \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau0, blocked, \X last)]; await $eps \> ($Phi; $esl))""")
  lazy val excrg_dia_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc await", pv_excrg_dia_awt,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excrg_dia_awt: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_awt0)
  def excrg_dia_awt_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_awt0)(state)

  /**
   * In the last state the program (which needs a step) cannot run: the box holds, the diamond not.
   */
  private lazy val pv_excrg_dia_last_awt: PatExpr = Parse.parse_patexpr("""last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, await $eps \> ($Phi; $esl) <-> ($eps and $Phi))""")
  lazy val excrg_dia_last_awt0: Primtlrule[Tlseq, Tlseq, LTLMT] = prop_primmlem_pre("rgdia exc last awt", pv_excrg_dia_last_awt)
  lazy val excrg_dia_last_awt: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_last_awt0)
  def excrg_dia_last_awt_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_last_awt0)(state)

  /**
   * An atomic block in a rely-guarantee box: see RGbasic.rg_atomic_fun.
   */
  def excprg_rgbox_atomic_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rg_atomic_fun(true)(state)

  /**
   * An atomic block in a rely-guarantee diamond: see RGbasic.rg_atomic_fun.
   */
  def excprg_rgdia_atomic_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = rg_atomic_fun(false)(state)
}
