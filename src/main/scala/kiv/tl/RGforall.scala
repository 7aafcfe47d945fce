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
 * Rules of the rely-guarantee box and diamond with exception specifications for forall (fair and
 * non-fair interleaving of the instances).
 */
object RGforall {

  /**
   * forall runs alpha for every value of vl with eps, interleaved: without such values it ends at once; otherwise one of them (vl0) runs in parallel to the forall over the others.
   */
  private lazy val pv_excrg_box_forall_fair: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, forall|| $vl with $eps do $alpha] ($Phi; $esl)
            <->     (not (ex $vl. $eps) -> $Phi)
                and all $vl0. ($eps0 -> [: $vl2 | $Rely, $Guar, $INV, $alpha0 || forall|| $vl with $eps1 do $alpha] ($Phi; $esl))""")
  lazy val excrg_box_forall_fair0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc forall fair", pv_excrg_box_forall_fair,
                sparam_seq(sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi and $Rely and $Guar and $INV"""), vl0mv, eps0mv, alpha0mv), sparam_forall_rest(vlmv, vl0mv, epsmv, eps1mv)))
  lazy val excrg_box_forall_fair: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_forall_fair0)
  def excrg_box_forall_fair_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_forall_fair0)(state)

  /**
   * forall runs alpha for every value of vl with eps, interleaved: without such values it ends at once; otherwise one of them (vl0) runs in parallel to the forall over the others.
   */
  private lazy val pv_excrg_dia_forall_fair: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, forall|| $vl with $eps do $alpha \> ($Phi; $esl)
            <->     (not (ex $vl. $eps) -> $Phi)
                and all $vl0. ($eps0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha0 || forall|| $vl with $eps1 do $alpha \> ($Phi; $esl))""")
  lazy val excrg_dia_forall_fair0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc forall fair", pv_excrg_dia_forall_fair,
                sparam_seq(sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi and $Rely and $Guar and $INV"""), vl0mv, eps0mv, alpha0mv), sparam_forall_rest(vlmv, vl0mv, epsmv, eps1mv)))
  lazy val excrg_dia_forall_fair: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_forall_fair0)
  def excrg_dia_forall_fair_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_forall_fair0)(state)

  /**
   * forall runs alpha for every value of vl with eps, interleaved: without such values it ends at once; otherwise one of them (vl0) runs in parallel to the forall over the others.
   */
  private lazy val pv_excrg_box_forall_nfair: PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, forall||nf $vl with $eps do $alpha] ($Phi; $esl)
            <->     (not (ex $vl. $eps) -> $Phi)
                and all $vl0. ($eps0 -> [: $vl2 | $Rely, $Guar, $INV, $alpha0 ||nf forall||nf $vl with $eps1 do $alpha] ($Phi; $esl))""")
  lazy val excrg_box_forall_nfair0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox exc forall nfair", pv_excrg_box_forall_nfair,
                sparam_seq(sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi and $Rely and $Guar and $INV"""), vl0mv, eps0mv, alpha0mv), sparam_forall_rest(vlmv, vl0mv, epsmv, eps1mv)))
  lazy val excrg_box_forall_nfair: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_box_forall_nfair0)
  def excrg_box_forall_nfair_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_box_forall_nfair0)(state)

  /**
   * forall runs alpha for every value of vl with eps, interleaved: without such values it ends at once; otherwise one of them (vl0) runs in parallel to the forall over the others.
   */
  private lazy val pv_excrg_dia_forall_nfair: PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, forall||nf $vl with $eps do $alpha \> ($Phi; $esl)
            <->     (not (ex $vl. $eps) -> $Phi)
                and all $vl0. ($eps0 -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha0 ||nf forall||nf $vl with $eps1 do $alpha \> ($Phi; $esl))""")
  lazy val excrg_dia_forall_nfair0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia exc forall nfair", pv_excrg_dia_forall_nfair,
                sparam_seq(sparam_choose(vlmv, epsmv, alphamv, Parse.parse_patexpr("""[: $vl2 | $alpha] and $Phi and $Rely and $Guar and $INV"""), vl0mv, eps0mv, alpha0mv), sparam_forall_rest(vlmv, vl0mv, epsmv, eps1mv)))
  lazy val excrg_dia_forall_nfair: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excrg_dia_forall_nfair0)
  def excrg_dia_forall_nfair_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excrg_dia_forall_nfair0)(state)
}
