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
 * Rules of throw in programs as formulas [: vl | prog].
 */
object TryThrow {

  /**
   * throw op is one unblocked step that keeps the frame, after which the program has ended with the exception op.
   */
  private lazy val pv_excprg_throw: PatExpr = Parse.parse_patexpr("""[: $vl2 | throw $op]
            <-> tl-dnf($tau0, not blocked, \X (last and lastexc($op)))""")
  lazy val excprg_throw0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("throw", pv_excprg_throw,
                sparam_eqlist(vl2mv, tau0mv))
  lazy val excprg_throw: Tlrule[Tlseq, Tlseq] = primrule_to_rule(excprg_throw0)
  def excprg_throw_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] = primrule_to_rulefun(excprg_throw0)(state)
}
