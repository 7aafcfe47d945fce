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
 * Rules that contract the step normal forms tl-dnf / tl-cnf of a sequence of steps.
 */
object Sequencing {

  /**
   * Two disjuncts with the same step and blocked condition contract to one whose rest is the disjunction.
   */
  private lazy val pv_seqnc_contract_dnf: PatExpr = Parse.parse_patexpr("""tl-dnf($tau, $blck, $Phi1) or tl-dnf($tau, $blck, $Phi2)
            <-> tl-dnf($tau, $blck, $Phi1 or $Phi2)""")
  lazy val seqnc_contract_dnf0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("contract dnf", pv_seqnc_contract_dnf)
  lazy val seqnc_contract_dnf: Tlrule[Tlseq, Tlseq] = primrule_to_rule(seqnc_contract_dnf0)
  def seqnc_contract_dnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(seqnc_contract_dnf0)(state)

  /**
   * Two conjuncts with the same step and blocked condition contract to one whose rest is the conjunction.
   */
  private lazy val pv_seqnc_contract_cnf: PatExpr = Parse.parse_patexpr("""tl-cnf($tau, $blck, $Phi1) and tl-cnf($tau, $blck, $Phi2)
            <-> tl-cnf($tau, $blck, $Phi1 and $Phi2)""")
  lazy val seqnc_contract_cnf0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("contract cnf", pv_seqnc_contract_cnf)
  lazy val seqnc_contract_cnf: Tlrule[Tlseq, Tlseq] = primrule_to_rule(seqnc_contract_cnf0)
  def seqnc_contract_cnf_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(seqnc_contract_cnf0)(state)
}
