/*
 * Builds proof rules that rewrite rely-guarantee box formulas ([: ... ]) and their diamond
 * counterparts (\<: ... \>) whose program is a try/catch block, a step carrying a last-exception
 * marker, or a throw. Each rule starts as a pattern equivalence parsed from a string. That pattern
 * becomes a primitive through primr_mlem, primr_pmlem, prop_primmlem_pre or prims_lem, and is then
 * wrapped in a Tlrule offering one named option. Pattern variables that matching cannot bind, such
 * as the handler-dependent $Phi0 and $Exc, are computed by the Paramfun builders in the second
 * half, which turn the catch handler list into case disjunctions or a one-argument lambda. The
 * closing _fun methods apply the same primitives directly from state to state, and the two
 * Strategy values reuse a monotonicity lemma to run another rule beneath a try block. All members
 * are vals of one object, initialised top to bottom, so a val reading another val declared further
 * down would see null.
 */
package kiv.tl

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.mvmatch._
import kiv.parser.Parse
import kiv.printer.Prettyprint
import kiv.prog.{DefaultHandler, ExceptionHandler, OpHandler}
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
 * Container of rule values and helper methods; since its members are vals, every pattern string is
 * parsed once when the object is first accessed, and an exception from any parse surfaces at that
 * moment.
 */
object RGtrythrow
{

  /**
   * Monotonicity lemma pattern: the premise relates $alpha2 to $alpha1 under all Boolvar, and the
   * conclusion lets the box over try { $alpha1 } be replaced by the box over try { $alpha2 }, with
   * vl2, rely, guarantee, invariant, handlers, postcondition and exception specifications
   * unchanged.
   */
  private val parsedvalue5023t : PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $Rely, $Guar, $INV, try { $alpha1 } catch { $ehl }] ($Phi; $esl) -> [: $vl2 | $Rely, $Guar, $INV, try { $alpha2 } catch { $ehl }] ($Phi; $esl))""")

  /**
   * prims_lem turns the lemma into a strategy primitive and prims_dnf adapts it; the strategy
   * below uses only prims_downfun and prims_upfun, which must be called as a pair sharing the
   * match result.
   */
  val excrg_box_try_lem0 = prims_dnf(prims_lem("rgbox try lem", parsedvalue5023t))
  /**
   * Lifts any rule under the try lemma: the produced rule moves the state down through the lemma,
   * lets the given rule list its options there, and lifts each chosen result back up; the same
   * hash value serves as strategy hash and rule hash, and the rule name is empty.
   */
  val excrg_box_try_lem = new Strategy(Hashval.hashval_rgb_try,
                                     (rule : Tlrule[Tlseq, Tlseq]) =>
                                     r_make[Tlseq,Tlseq]("",
                                     (state : Tlstate[Tlseq]) =>
                                     {
    // downstate is the goal after the lemma is applied; mt is the match data that prims_upfun
    // needs later to rebuild the goal in terms of the original state.
    val (downstate, mt) = excrg_box_try_lem0.prims_downfun(state)
    // Only the option list is computed here; none of the inner rule's thunks runs yet.
    val opts = rule.r_func(downstate)

    // If the inner rule offers nothing below the lemma, the strategy signals that it does not
    // apply by throwing fail rather than returning an empty list.
    if (opts.isEmpty) throw fail else
    // Each option keeps the inner rule's name, and its thunk is wrapped so that the inner
    // application and the lift both happen only when that option is picked; the closure captures
    // state and mt from this call.
    opts map ((opt : (String, () => Tlstate[Tlseq])) => (opt._1, () =>
                                         {
      val rulestate = opt._2()
      // The lift receives the original state, not downstate, together with mt and the inner
      // result.
      val upstate = excrg_box_try_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }))
                                     }, Hashval.hashval_rgb_try))

  /**
   * Diamond twin of the monotonicity lemma; $Run appears in both diamonds and must match the same
   * value in each.
   */
  private val parsedvalue5024t : PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, try { $alpha1 } catch { $ehl } \> ($Phi; $esl) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, try { $alpha2 } catch { $ehl } \> ($Phi; $esl))""")

  /**
   * Built the same way as the box lemma primitive.
   */
  val excrg_dia_try_lem0 = prims_dnf(prims_lem("rgdia try lem", parsedvalue5024t))
  /**
   * Diamond strategy with exactly the same down, option, up flow as the box strategy, using the
   * diamond lemma and its own hash.
   */
  val excrg_dia_try_lem = new Strategy(Hashval.hashval_rgd_try,
                                     (rule : Tlrule[Tlseq, Tlseq]) =>
                                     r_make[Tlseq,Tlseq]("",
                                     (state : Tlstate[Tlseq]) =>
  {
    // Match data from this down step is reused by the lift inside every option thunk.
    val (downstate, mt) = excrg_dia_try_lem0.prims_downfun(state)
    val opts = rule.r_func(downstate)

    // Same failure signal as the box strategy when the inner rule yields no options.
    if (opts.isEmpty) throw fail else
    opts map ((opt : (String, () => Tlstate[Tlseq])) => (opt._1, () =>
                                         {
      val rulestate = opt._2()
      val upstate = excrg_dia_try_lem0.prims_upfun(state, mt, rulestate)
      upstate
    }))
  }, Hashval.hashval_rgd_try))

  /**
   * The box over a try block whose body is [PL false] is rewritten to true, whatever the handlers,
   * postcondition and exception specifications are.
   */
  private val parsedvalue5068t : PatExpr = Parse.parse_patexpr("""[: $vl2 | $Rely, $Guar, $INV, try { [PL false] } catch { $ehl } ] ($phi; $esl)
            <-> true""")

  /**
   * primr_mlem takes no parameter function, so every variable on the right side has to be bound by
   * matching the left side.
   */
  val excrg_box_try_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox try false", parsedvalue5068t)
  /**
   * Wrapper shape shared by every Tlrule in this object: primr_testfunc runs as soon as options
   * are requested, and its result is passed to primr_appfunc inside the single option's thunk, so
   * the rewrite itself happens only when the option is selected.
   */
  val excrg_box_try_false:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_try_false0.primr_hash, excrg_box_try_false0.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_box_try_false0.primr_testfunc(state)
                  List ((excrg_box_try_false0.primr_name, () => excrg_box_try_false0.primr_appfunc(state, rulearg)))})

  /**
   * Diamond form of the rewrite to true for a [PL false] body.
   */
  private val parsedvalue5069t : PatExpr = Parse.parse_patexpr("""\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL false] } catch { $ehl } \> ($phi; $esl)
            <-> true""")

  val excrg_dia_try_false0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia try false", parsedvalue5069t)
  val excrg_dia_try_false:Tlrule[Tlseq, Tlseq] =
  new Tlrule(excrg_dia_try_false0.primr_hash, excrg_dia_try_false0.primr_name,
             (state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_try_false0.primr_testfunc(state)
              List ((excrg_dia_try_false0.primr_name, () => excrg_dia_try_false0.primr_appfunc(state, rulearg)))})

  /**
   * Splits a disjunction in the try body: the box over try { [PL $Phi1 or $Phi2] } becomes the
   * conjunction of the two boxes over each disjunct, all other parts copied.
   */
  private val parsedvalue5033t : PatExpr = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, try { [PL $Phi1 or $Phi2] } catch { $ehl }] ($phi; $esl)
            <->     [: $vl2 | $Rely, $Guar, $INV, try { [PL $Phi1] } catch { $ehl }] ($phi; $esl)
                and [: $vl2 | $Rely, $Guar, $INV, try { [PL $Phi2] } catch { $ehl }] ($phi; $esl)""")

  val excrg_box_try_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgbox try dis", parsedvalue5033t)
  val excrg_box_try_dis:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_try_dis0.primr_hash, excrg_box_try_dis0.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_box_try_dis0.primr_testfunc(state)
                  List ((excrg_box_try_dis0.primr_name, () => excrg_box_try_dis0.primr_appfunc(state, rulearg)))})

  /**
   * The same split restricted to positions whose path starts with 4 then 0, via
   * r_path_starts_with_prefix; excrg_box_ctxt_try_dis_fun uses the same prefix list, so the two
   * must change together.
   */
  val excrg_box_ctxt_try_dis = r_path_starts_with_prefix(excrg_box_try_dis, List(4,0))

  /**
   * Diamond form of the split, which likewise yields a conjunction of two diamonds.
   */
  private val parsedvalue5032t : PatExpr = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL $Phi1 or $Phi2] } catch { $ehl } \> ($phi; $esl)
            <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL $Phi1] } catch { $ehl } \> ($phi; $esl)
                and \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL $Phi2] } catch { $ehl } \> ($phi; $esl)""")

  val excrg_dia_try_dis0: Primtlrule[Tlseq, Tlseq, LTLMT] = primr_mlem("rgdia try dis", parsedvalue5032t)
  val excrg_dia_try_dis:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_try_dis0.primr_hash, excrg_dia_try_dis0.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_try_dis0.primr_testfunc(state)
                  List ((excrg_dia_try_dis0.primr_name, () => excrg_dia_try_dis0.primr_appfunc(state, rulearg)))})

  /**
   * Diamond split restricted to the same path prefix List(4,0) as the box version and as
   * excrg_dia_ctxt_try_dis_fun.
   */
  val excrg_dia_ctxt_try_dis = r_path_starts_with_prefix(excrg_dia_try_dis, List(4,0))

  /**
   * Auxiliary pattern handed to sparam_exc_quant_esl; it gathers the try block over $Rely with
   * $Guar, $INV and $phi into one formula.
   */
  private val parsedvalue5043t: PatExpr = Parse.parse_patexpr("[: $vl2 | try { [PL $Rely] } catch { $ehl }] and $Guar and $INV and $phi")
  /**
   * Moves an existential out of the try body: the box over try { [PL ex $vl. $Phi] } becomes a
   * universal over $vl0 of the box over try { [PL $Phi0] }; $vl0 and $Phi0 do not occur on the
   * left and come from the parameter function.
   */
  private val parsedvalue5042t: PatExpr = Parse.parse_patexpr(
    """[: $vl2 | $Rely, $Guar, $INV, try { [PL ex $vl. $Phi] } catch { $ehl }] ($phi; $esl)
                               <-> all $vl0. [: $vl2 | $Rely, $Guar, $INV, try { [PL $Phi0] } catch { $ehl }] ($phi; $esl)""")

  /**
   * sparam_exc_quant_esl gets the matched $vl, $Phi, the auxiliary pattern and $esl, and binds
   * $vl0 and $Phi0 for the right side.
   */
  val excrg_box_try_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox try ex", parsedvalue5042t,
                sparam_exc_quant_esl(vlmv, bigphimv, parsedvalue5043t, eslmv, vl0mv, bigphi0mv))
  val excrg_box_try_ex:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_try_ex0.primr_hash, excrg_box_try_ex0.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_box_try_ex0.primr_testfunc(state)
                  List ((excrg_box_try_ex0.primr_name, () => excrg_box_try_ex0.primr_appfunc(state, rulearg)))})

  /**
   * Same auxiliary pattern as for the box rule, kept as a separate value for the diamond rule.
   */
  private val parsedvalue5041t: PatExpr = Parse.parse_patexpr("[: $vl2 | try { [PL $Rely] } catch { $ehl }] and $Guar and $INV and $phi")
  /**
   * Diamond form of the existential-to-universal rewrite; $Run is copied through unchanged.
   */
  private val parsedvalue5040t: PatExpr = Parse.parse_patexpr(
    """\<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL ex $vl. $Phi] } catch { $ehl } \> ($phi; $esl)
                               <-> all $vl0. \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL $Phi0] } catch { $ehl } \> ($phi; $esl)""")

  val excrg_dia_try_ex0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia try ex", parsedvalue5040t,
                sparam_exc_quant_esl(vlmv, bigphimv, parsedvalue5041t, eslmv, vl0mv, bigphi0mv))
  val excrg_dia_try_ex:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_try_ex0.primr_hash, excrg_dia_try_ex0.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_try_ex0.primr_testfunc(state)
                  List ((excrg_dia_try_ex0.primr_name, () => excrg_dia_try_ex0.primr_appfunc(state, rulearg)))})

  /**
   * Sequential composition whose first part is a tl-dnf ending with last: the box over it followed
   * by $beta becomes an implication whose premise is $tau0 and $blck0 with no pending exception
   * and whose conclusion is the box over $beta alone.
   */
  private val parsedvalue5070t: PatExpr = Parse.parse_patexpr(
    """   [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] ($Phi; $esl)
                                     <-> ($tau0 and $blck0 and not lastexc() -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")
  /**
   * Parameters: sparam_stp on $tau and $blck is combined by sparam_and with a sparam_seq chain in
   * which sparam_last derives $tau0 and $blck0, followed by sparam_exc_phi_esl binding $Phi0 from
   * $Phi and $esl.
   */
  val excrg_box_lastdnf_try_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox lastdnf try", parsedvalue5070t,
                sparam_and(sparam_stp(taumv, blckmv),
                           sparam_seq(sparam_last(taumv, blckmv, tau0mv, blck0mv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv))))
  val excrg_box_lastdnf_try_h1:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_lastdnf_try_h10.primr_hash, excrg_box_lastdnf_try_h10.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_box_lastdnf_try_h10.primr_testfunc(state)
                  List ((excrg_box_lastdnf_try_h10.primr_name, () => excrg_box_lastdnf_try_h10.primr_appfunc(state, rulearg)))})

  /**
   * Diamond version of the sequential last-step rewrite, with $Run copied to the remaining diamond
   * over $beta.
   */
  private val parsedvalue5071t: PatExpr = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \> ($Phi; $esl)
                                     <-> ($tau0 and $blck0 and not lastexc() -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))""")
  val excrg_dia_lastdnf_try_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia lastdnf try", parsedvalue5071t,
                sparam_and(sparam_stp(taumv, blckmv),
                           sparam_seq(sparam_last(taumv, blckmv, tau0mv, blck0mv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv))))
  val excrg_dia_lastdnf_try_h1:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_lastdnf_try_h10.primr_hash, excrg_dia_lastdnf_try_h10.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_lastdnf_try_h10.primr_testfunc(state)
                  List ((excrg_dia_lastdnf_try_h10.primr_name, () => excrg_dia_lastdnf_try_h10.primr_appfunc(state, rulearg)))})

  /**
   * h2 variant: the same rewrite, but the premise is wrapped as tl-dnf(..., true, \W true) instead
   * of being a plain conjunction.
   */
  private val parsedvalue5072t: PatExpr = Parse.parse_patexpr(
    """[: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, last)]; $beta] ($Phi; $esl)
                         <-> (tl-dnf($tau0 and $blck0 and not lastexc(), true, \W true) -> [: $vl2 | $Rely, $Guar, $INV, $beta] ($Phi; $esl))""")
  val excrg_box_lastdnf_try_h20: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox lastdnf try", parsedvalue5072t,
                sparam_and(sparam_stp(taumv, blckmv),
                           sparam_seq(sparam_last(taumv, blckmv, tau0mv, blck0mv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv))))
  val excrg_box_lastdnf_try_h2:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_lastdnf_try_h20.primr_hash, excrg_box_lastdnf_try_h20.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_box_lastdnf_try_h20.primr_testfunc(state)
                  List ((excrg_box_lastdnf_try_h20.primr_name, () => excrg_box_lastdnf_try_h20.primr_appfunc(state, rulearg)))})

  /**
   * Diamond h2 variant of the sequential last-step rewrite.
   */
  private val parsedvalue5073t: PatExpr = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, last)]; $beta \> ($Phi; $esl)
                         <-> (tl-dnf($tau0 and $blck0 and not lastexc(), true, \W true) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $beta \> ($Phi; $esl))""")
  val excrg_dia_lastdnf_try_h20: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia lastdnf try", parsedvalue5073t,
                sparam_and(sparam_stp(taumv, blckmv),
                           sparam_seq(sparam_last(taumv, blckmv, tau0mv, blck0mv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv))))
  val excrg_dia_lastdnf_try_h2:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_lastdnf_try_h20.primr_hash, excrg_dia_lastdnf_try_h20.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_lastdnf_try_h20.primr_testfunc(state)
                  List ((excrg_dia_lastdnf_try_h20.primr_name, () => excrg_dia_lastdnf_try_h20.primr_appfunc(state, rulearg)))})

  /**
   * One step in a try body whose next state ends without an exception: the handlers play no part,
   * and the box splits into the guarantee and invariant obligation for a non-final step plus,
   * after rely, the plain postcondition $Phi in the next state.
   */
  private val parsedvalue5074ta : PatExpr = Parse.parse_patexpr(
    """ [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \X (last and not lastexc()))] } catch { $ehl }] ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X $Phi)""")

  /**
   * sparam_exc_invpd derives $INVp and $INVd from the matched $INV; no other variable needs
   * computing.
   */
  val excrg_box_try_step_no_lastexc_h10 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("try step no lastexc", parsedvalue5074ta, sparam_exc_invpd(invmv, invpmv, invdmv))

  val excrg_box_try_step_no_lastexc_h1:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_try_step_no_lastexc_h10.primr_hash, excrg_box_try_step_no_lastexc_h10.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_box_try_step_no_lastexc_h10.primr_testfunc(state)
                  List ((excrg_box_try_step_no_lastexc_h10.primr_name, () => excrg_box_try_step_no_lastexc_h10.primr_appfunc(state, rulearg)))})



  /**
   * h2 form of the normal-termination step: premise and conclusion are tl-dnf terms instead of
   * conjunctions with not last, so the result keeps the tl-dnf shape.
   */
  private val parsedvalue5076ta : PatExpr = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \X (last and not lastexc()))] } catch { $ehl }] ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X $Phi))""")
  val excrg_box_try_step_no_lastexc_h20 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox try step no lastexc", parsedvalue5076ta, sparam_exc_invpd(invmv, invpmv, invdmv))
  val excrg_box_try_step_no_lastexc_h2:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_try_step_no_lastexc_h20.primr_hash, excrg_box_try_step_no_lastexc_h20.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_box_try_step_no_lastexc_h20.primr_testfunc(state)
                  List ((excrg_box_try_step_no_lastexc_h20.primr_name, () => excrg_box_try_step_no_lastexc_h20.primr_appfunc(state, rulearg)))})



  /**
   * Diamond h2 form of the normal-termination step.
   */
  private val parsedvalue5077ta : PatExpr = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \X (last and not lastexc()))] } catch { $ehl } \> ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X $Phi))""")
  val excrg_dia_try_step_no_lastexc_h20 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia try step no lastexc", parsedvalue5077ta, sparam_exc_invpd(invmv, invpmv, invdmv))
  val excrg_dia_try_step_no_lastexc_h2:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_try_step_no_lastexc_h20.primr_hash, excrg_dia_try_step_no_lastexc_h20.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_try_step_no_lastexc_h20.primr_testfunc(state)
                  List ((excrg_dia_try_step_no_lastexc_h20.primr_name, () => excrg_dia_try_step_no_lastexc_h20.primr_appfunc(state, rulearg)))})

  /**
   * Step whose next state is last with some exception pending: the next-state conclusion is
   * lastexc() and $Phi0, where $Phi0 is the disjunction of handler cases built by
   * sparam_exc_rgbox_try_step_any_lastexc_h.
   */
  private val parsedvalue5074tb : PatExpr = Parse.parse_patexpr(
    """ [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X (last and lastexc()))]; $beta] ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X (lastexc() and $Phi0))""")

  /**
   * Parameters run in sequence: first $INVp and $INVd, then $Phi0 from vl2, handlers, rely,
   * guarantee, invariant, $Phi and $esl; the false flag leaves each case unwrapped because this h1
   * form uses \X directly.
   */
  val excrg_box_try_step_any_lastexc_h10 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("try step any lastexc", parsedvalue5074tb,
                sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv),
                           sparam_exc_rgbox_try_step_any_lastexc_h(vl2mv, ehlmv, relymv, guarmv, invmv, phimv, eslmv, phi0mv, false)))
  val excrg_box_try_step_any_lastexc_h1:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_try_step_any_lastexc_h10.primr_hash, excrg_box_try_step_any_lastexc_h10.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_box_try_step_any_lastexc_h10.primr_testfunc(state)
                  List ((excrg_box_try_step_any_lastexc_h10.primr_name, () => excrg_box_try_step_any_lastexc_h10.primr_appfunc(state, rulearg)))})



  /**
   * Diamond form of the pending-exception step.
   */
  private val parsedvalue5075tb : PatExpr = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X (last and lastexc()))]; $beta \> ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X (lastexc() and $Phi0))""")

  /**
   * Diamond counterpart that also passes $Run, so each handler case continues in a diamond built
   * by mkrgdia.
   */
  val excrg_dia_try_step_any_lastexc_h10 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("try step any lastexc", parsedvalue5075tb,
                sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv),
                           sparam_exc_rgdia_try_step_any_lastexc_h(vl2mv, ehlmv, relymv, guarmv, invmv, runmv, phimv, eslmv, phi0mv, false)))
  val excrg_dia_try_step_any_lastexc_h1:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_try_step_any_lastexc_h10.primr_hash, excrg_dia_try_step_any_lastexc_h10.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_try_step_any_lastexc_h10.primr_testfunc(state)
                  List ((excrg_dia_try_step_any_lastexc_h10.primr_name, () => excrg_dia_try_step_any_lastexc_h10.primr_appfunc(state, rulearg)))})



  /**
   * h2 form of the pending-exception step, with tl-dnf premises.
   */
  private val parsedvalue5076tb : PatExpr = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, [PL tl-dnf($tau, $blck, \X (last and lastexc()))]; $beta] ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> \X (lastexc() and $Phi0))""")
  /**
   * Same parameters as the h1 rule except the true flag, which wraps each handler case as
   * tl-dnf(true, true, case).
   */
  val excrg_box_try_step_any_lastexc_h20 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox try step any lastexc", parsedvalue5076tb,
                sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv),
                           sparam_exc_rgbox_try_step_any_lastexc_h(vl2mv, ehlmv, relymv, guarmv, invmv, phimv, eslmv, phi0mv, true)))
  val excrg_box_try_step_any_lastexc_h2:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_try_step_any_lastexc_h20.primr_hash, excrg_box_try_step_any_lastexc_h20.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_box_try_step_any_lastexc_h20.primr_testfunc(state)
                  List ((excrg_box_try_step_any_lastexc_h20.primr_name, () => excrg_box_try_step_any_lastexc_h20.primr_appfunc(state, rulearg)))})



  /**
   * Diamond h2 form of the pending-exception step.
   */
  private val parsedvalue5077tb : PatExpr = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, [PL tl-dnf($tau, $blck, \X (last and lastexc()))]; $beta \> ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> \X (lastexc() and $Phi0))""")
  val excrg_dia_try_step_any_lastexc_h20 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    // Diamond builder with the true flag, matching the tl-dnf shape of this h2 rule.
    primr_pmlem("rgdia try step any lastexc", parsedvalue5077tb,
                sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv),
                           sparam_exc_rgdia_try_step_any_lastexc_h(vl2mv, ehlmv, relymv, guarmv, invmv, runmv, phimv, eslmv, phi0mv, true)))
  val excrg_dia_try_step_any_lastexc_h2:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_try_step_any_lastexc_h20.primr_hash, excrg_dia_try_step_any_lastexc_h20.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_try_step_any_lastexc_h20.primr_testfunc(state)
                  List ((excrg_dia_try_step_any_lastexc_h20.primr_name, () => excrg_dia_try_step_any_lastexc_h20.primr_appfunc(state, rulearg)))})

  /**
   * Step whose next state is last with the specific exception $op: the next-state conclusion is
   * $Exc applied to $Phi0, where $Phi0 is the postcondition attached to $op in $esl and $Exc is
   * the one-argument lambda built from the handler list.
   */
  private val parsedvalue5074tc : PatExpr = Parse.parse_patexpr(
    """ [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \X (last and lastexc($op)))] } catch { $ehl }] ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X $Exc($Phi0))""")
  /**
   * Parameter chain: $INVp and $INVd first, then $Phi0 via sparam_exc_op_esl from $esl and $op,
   * then $Exc via sparam_exc_rgbox_try_step_op_lastexc_h.
   */
  val excrg_box_try_step_op_lastexc_h10 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("try step op lastexc", parsedvalue5074tc,
                sparam_seq(sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_op_esl(eslmv, opmv, bigphi0mv)),
                           sparam_exc_rgbox_try_step_op_lastexc_h(vl2mv, taumv, opmv, ehlmv, relymv, guarmv, invmv, bigphimv, eslmv, Excmv)))
  val excrg_box_try_step_op_lastexc_h1:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_try_step_op_lastexc_h10.primr_hash, excrg_box_try_step_op_lastexc_h10.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_box_try_step_op_lastexc_h10.primr_testfunc(state)
                  List ((excrg_box_try_step_op_lastexc_h10.primr_name, () => excrg_box_try_step_op_lastexc_h10.primr_appfunc(state, rulearg)))})



  /**
   * Diamond form of the specific-exception step.
   */
  private val parsedvalue5075tc : PatExpr = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \X (last and lastexc($op)))] } catch { $ehl } \> ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X $Exc($Phi0))""")
  /**
   * Diamond variant; $Run goes to the lambda builder so that a caught exception continues in a
   * diamond.
   */
  val excrg_dia_try_step_op_lastexc_h10 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("try step op lastexc", parsedvalue5075tc,
                sparam_seq(sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_op_esl(eslmv, opmv, bigphi0mv)),
                           sparam_exc_rgdia_try_step_op_lastexc_h(vl2mv, taumv, opmv, ehlmv, relymv, guarmv, invmv, runmv, bigphimv, eslmv, Excmv)))
  val excrg_dia_try_step_op_lastexc_h1:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_try_step_op_lastexc_h10.primr_hash, excrg_dia_try_step_op_lastexc_h10.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_try_step_op_lastexc_h10.primr_testfunc(state)
                  List ((excrg_dia_try_step_op_lastexc_h10.primr_name, () => excrg_dia_try_step_op_lastexc_h10.primr_appfunc(state, rulearg)))})



  /**
   * h2 form of the specific-exception step, with tl-dnf premise and conclusion.
   */
  private val parsedvalue5076tc : PatExpr = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \X (last and lastexc($op)))] } catch { $ehl }] ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X $Exc($Phi0)))""")

  val excrg_box_try_step_op_lastexc_h20 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox try step op lastexc", parsedvalue5076tc,
                sparam_seq(sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_op_esl(eslmv, opmv, bigphi0mv)),
                           sparam_exc_rgbox_try_step_op_lastexc_h(vl2mv, taumv, opmv, ehlmv, relymv, guarmv, invmv, bigphimv, eslmv, Excmv)))
  val excrg_box_try_step_op_lastexc_h2:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_try_step_op_lastexc_h20.primr_hash, excrg_box_try_step_op_lastexc_h20.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_box_try_step_op_lastexc_h20.primr_testfunc(state)
                  List ((excrg_box_try_step_op_lastexc_h20.primr_name, () => excrg_box_try_step_op_lastexc_h20.primr_appfunc(state, rulearg)))})



  /**
   * Diamond h2 form of the specific-exception step.
   */
  private val parsedvalue5077tc : PatExpr = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \X (last and lastexc($op)))] } catch { $ehl } \> ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X $Exc($Phi0)))""")

  val excrg_dia_try_step_op_lastexc_h20 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia try step op lastexc", parsedvalue5077tc,
                sparam_seq(sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_op_esl(eslmv, opmv, bigphi0mv)),
                           sparam_exc_rgdia_try_step_op_lastexc_h(vl2mv, taumv, opmv, ehlmv, relymv, guarmv, invmv, runmv, bigphimv, eslmv, Excmv)))
  val excrg_dia_try_step_op_lastexc_h2:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_try_step_op_lastexc_h20.primr_hash, excrg_dia_try_step_op_lastexc_h20.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_try_step_op_lastexc_h20.primr_testfunc(state)
                  List ((excrg_dia_try_step_op_lastexc_h20.primr_name, () => excrg_dia_try_step_op_lastexc_h20.primr_appfunc(state, rulearg)))})

  /**
   * Step whose next state is last with no exception marker in the pattern: the next-state
   * conclusion is $Phi0, derived from $Phi and $esl by sparam_exc_phi_esl.
   */
  private val parsedvalue5074t : PatExpr = Parse.parse_patexpr(
    """ [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \X last)] } catch { $ehl }] ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X $Phi0)""")
  /**
   * Parameters: the invariant split first, then $Phi0.
   */
  val excrg_box_try_step_last_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("try step last", parsedvalue5074t,
                sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)))
  val excrg_box_try_step_last_h1: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_try_step_last_h10.primr_hash, excrg_box_try_step_last_h10.primr_name,
              (state: Tlstate[Tlseq]) => {val rulearg = excrg_box_try_step_last_h10.primr_testfunc(state)
                 List((excrg_box_try_step_last_h10.primr_name, () => excrg_box_try_step_last_h10.primr_appfunc(state, rulearg)))})

  /**
   * Diamond form of the last-step rule.
   */
  private val parsedvalue5075t : PatExpr = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \X last)] } catch { $ehl } \> ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X $Phi0)""")
  val excrg_dia_try_step_last_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("try step last", parsedvalue5075t,
                sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)))
  val excrg_dia_try_step_last_h1: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_try_step_last_h10.primr_hash, excrg_dia_try_step_last_h10.primr_name,
              (state: Tlstate[Tlseq]) => {val rulearg = excrg_dia_try_step_last_h10.primr_testfunc(state)
                 List((excrg_dia_try_step_last_h10.primr_name, () => excrg_dia_try_step_last_h10.primr_appfunc(state, rulearg)))})

  /**
   * h2 form of the last-step rule, with tl-dnf premise and conclusion.
   */
  private val parsedvalue5076t : PatExpr = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \X last)] } catch { $ehl }] ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X $Phi0))""")
  val excrg_box_try_step_last_h20: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox try step last", parsedvalue5076t,
                sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)))
  val excrg_box_try_step_last_h2: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_try_step_last_h20.primr_hash, excrg_box_try_step_last_h20.primr_name,
              (state: Tlstate[Tlseq]) => {val rulearg = excrg_box_try_step_last_h20.primr_testfunc(state)
                 List((excrg_box_try_step_last_h20.primr_name, () => excrg_box_try_step_last_h20.primr_appfunc(state, rulearg)))})


  /**
   * Diamond h2 form of the last-step rule.
   */
  private val parsedvalue5077t : PatExpr = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \X last)] } catch { $ehl } \> ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X $Phi0))""")
  val excrg_dia_try_step_last_h20: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia try step last", parsedvalue5077t,
                sparam_seq(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_exc_phi_esl(bigphimv, eslmv, bigphi0mv)))
  val excrg_dia_try_step_last_h2: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_try_step_last_h20.primr_hash, excrg_dia_try_step_last_h20.primr_name,
              (state: Tlstate[Tlseq]) => {val rulearg = excrg_dia_try_step_last_h20.primr_testfunc(state)
                 List((excrg_dia_try_step_last_h20.primr_name, () => excrg_dia_try_step_last_h20.primr_appfunc(state, rulearg)))})

  /**
   * General step in a try body: after the current step the rest is again a try block with the same
   * handlers, so the next-state conclusion is the box over try { [PL $Phi0] }, written in tl-dnf
   * form.
   */
  private val parsedvalue5078t : PatExpr = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \X $Phi0)] } catch { $ehl }] ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X [: $vl2 | $Rely, $Guar, $INV, try { [PL $Phi0] } catch { $ehl }] ($Phi; $esl)))""")
  /**
   * Only $INVp and $INVd need computing; $Phi0 is bound by matching the \X argument.
   */
  val excrg_box_try_step_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox try step", parsedvalue5078t,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  val excrg_box_try_step_h1: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_try_step_h10.primr_hash, excrg_box_try_step_h10.primr_name,
              (state: Tlstate[Tlseq]) => {val rulearg = excrg_box_try_step_h10.primr_testfunc(state)
                 List((excrg_box_try_step_h10.primr_name, () => excrg_box_try_step_h10.primr_appfunc(state, rulearg)))})

  /**
   * Diamond form of the general step in tl-dnf shape.
   */
  private val parsedvalue5079t : PatExpr = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \X $Phi0)] } catch { $ehl } \> ($Phi; $esl)
           <->     (tl-dnf($tau and $blck, true, \X true) -> $Guar and ($INV -> $INVp))
               and (   tl-dnf($tau and $blck, true, \X true) and $Guar and $Rely and ($INV -> $INVd)
                    -> tl-dnf(true, true, \X \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL $Phi0] } catch { $ehl } \> ($Phi; $esl)))""")
  val excrg_dia_try_step_h10: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia try step", parsedvalue5079t,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  val excrg_dia_try_step_h1: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_try_step_h10.primr_hash, excrg_dia_try_step_h10.primr_name,
              (state: Tlstate[Tlseq]) => {val rulearg = excrg_dia_try_step_h10.primr_testfunc(state)
                 List((excrg_dia_try_step_h10.primr_name, () => excrg_dia_try_step_h10.primr_appfunc(state, rulearg)))})

  /**
   * Here h2 is the plain form with not last and h1 is the tl-dnf form, the reverse of the other
   * step rules, where h1 is plain.
   */
  private val parsedvalue5080t : PatExpr = Parse.parse_patexpr(
    """    [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \X $Phi0)] } catch { $ehl }] ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X [: $vl2 | $Rely, $Guar, $INV, try { [PL $Phi0] } catch { $ehl }] ($Phi; $esl))""")
  val excrg_box_try_step_h20: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox try step", parsedvalue5080t,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  val excrg_box_try_step_h2: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_try_step_h20.primr_hash, excrg_box_try_step_h20.primr_name,
              (state: Tlstate[Tlseq]) => {val rulearg = excrg_box_try_step_h20.primr_testfunc(state)
                 List((excrg_box_try_step_h20.primr_name, () => excrg_box_try_step_h20.primr_appfunc(state, rulearg)))})

  /**
   * Diamond plain form of the general step.
   */
  private val parsedvalue5081t : PatExpr = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \X $Phi0)] } catch { $ehl } \> ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL $Phi0] } catch { $ehl } \> ($Phi; $esl))""")
  val excrg_dia_try_step_h20: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia try step", parsedvalue5081t,
                sparam_exc_invpd(invmv, invpmv, invdmv))
  val excrg_dia_try_step_h2: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_try_step_h20.primr_hash, excrg_dia_try_step_h20.primr_name,
              (state: Tlstate[Tlseq]) => {val rulearg = excrg_dia_try_step_h20.primr_testfunc(state)
                 List((excrg_dia_try_step_h20.primr_name, () => excrg_dia_try_step_h20.primr_appfunc(state, rulearg)))})

  /**
   * Weak-next body: the box over tl-dnf($tau, $blck, \W $Phi0) is the conjunction of the case
   * where the run ends now (third argument last) and the case with a next step (\X $Phi0).
   */
  private val parsedvalue5082t : PatExpr = Parse.parse_patexpr("""    [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \W $Phi0)] } catch { $ehl }] ($Phi; $esl)
           <->    [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, last)] } catch { $ehl }] ($Phi; $esl)
               and [: $vl2 | $Rely, $Guar, $INV, try { [PL tl-dnf($tau, $blck, \X $Phi0)] } catch { $ehl }] ($Phi; $esl)""")

  /**
   * No parameter function: every variable on the right also occurs on the left.
   */
  val excrg_box_try_wstep_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_mlem("rgbox try wstep", parsedvalue5082t)

  val excrg_box_try_wstep_h: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_try_wstep_h0.primr_hash, excrg_box_try_wstep_h0.primr_name,
              (state: Tlstate[Tlseq]) => {val rulearg = excrg_box_try_wstep_h0.primr_testfunc(state)
                 List((excrg_box_try_wstep_h0.primr_name, () => excrg_box_try_wstep_h0.primr_appfunc(state, rulearg)))})

  /**
   * Diamond form of the weak-next split.
   */
  private val parsedvalue5083t : PatExpr = Parse.parse_patexpr("""    \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \W $Phi0)] } catch { $ehl } \> ($Phi; $esl)
           <->    \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, last)] } catch { $ehl } \> ($Phi; $esl)
               and \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \X $Phi0)] } catch { $ehl } \> ($Phi; $esl)""")

  val excrg_dia_try_wstep_h0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_mlem("rgdia try wstep", parsedvalue5083t)

  val excrg_dia_try_wstep_h: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_try_wstep_h0.primr_hash, excrg_dia_try_wstep_h0.primr_name,
              (state: Tlstate[Tlseq]) => {val rulearg = excrg_dia_try_wstep_h0.primr_testfunc(state)
                 List((excrg_dia_try_wstep_h0.primr_name, () => excrg_dia_try_wstep_h0.primr_appfunc(state, rulearg)))})

  /**
   * Throw of $op as one step: under $tau0, not blocked and a next state that is last with
   * exception $op, the guarantee and invariant must hold now and, after rely, $Phi0 must hold in
   * the next state.
   */
  private val parsedvalue5094t : PatExpr = Parse.parse_patexpr(
    """     [: $vl2 | $Rely, $Guar, $INV, throw $op] ($Phi; $esl)
             <-> (   $tau0 and not blocked and \X (last and lastexc($op))
                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi0))""")

  /**
   * sparam_and combines the invariant split with sparam_eqlist, which derives $tau0 from $vl2;
   * sparam_exc_op_esl then binds $Phi0 from $esl and $op.
   */
  val excrg_box_throw0:Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox throw", parsedvalue5094t,
                sparam_seq(sparam_and(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_eqlist(vl2mv, tau0mv)),
                           sparam_exc_op_esl(eslmv, opmv, bigphi0mv)))
  val excrg_box_throw =
  new Tlrule(excrg_box_throw0.primr_hash, excrg_box_throw0.primr_name,
             (state : Tlstate[Tlseq]) => {val rulearg = excrg_box_throw0.primr_testfunc(state)
                List ((excrg_box_throw0.primr_name, () => excrg_box_throw0.primr_appfunc(state, rulearg)))})

  /**
   * Diamond form of the throw rule.
   */
  private val parsedvalue5095t : PatExpr = Parse.parse_patexpr(
    """     \<: $vl2 | $Rely, $Guar, $INV, $Run, throw $op \> ($Phi; $esl)
             <-> (   $tau0 and not blocked and \X (last and lastexc($op))
                  -> $Guar and ($INV -> $INVp) and ($Rely and ($INV -> $INVd) -> \X $Phi0))""")

  val excrg_dia_throw0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia throw", parsedvalue5095t,
                sparam_seq(sparam_and(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_eqlist(vl2mv, tau0mv)),
                           sparam_exc_op_esl(eslmv, opmv, bigphi0mv)))
  val excrg_dia_throw: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_throw0.primr_hash, excrg_dia_throw0.primr_name,
              (state: Tlstate[Tlseq]) => {val rulearg = excrg_dia_throw0.primr_testfunc(state)
                 List((excrg_dia_throw0.primr_name, () => excrg_dia_throw0.primr_appfunc(state, rulearg)))})

  /**
   * Split throw: the guarantee obligation is its own conjunct, and the postcondition conjunct may
   * assume $Guar and ($INV -> $INVp) as well as rely.
   */
  private val parsedvalue5096t : PatExpr = Parse.parse_patexpr(
    """     [: $vl2 | $Rely, $Guar, $INV, throw $op] ($Phi; $esl)
             <->     ($tau0 and not blocked and \X (last and lastexc($op)) -> $Guar and ($INV -> $INVp))
                 and ($tau0 and not blocked and \X (last and lastexc($op)) and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi0)""")

  /**
   * Same parameter chain as the unsplit throw rule.
   */
  val excrg_box_throw_split0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgbox throw split", parsedvalue5096t,
                sparam_seq(sparam_and(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_eqlist(vl2mv, tau0mv)),
                            sparam_exc_op_esl(eslmv, opmv, bigphi0mv)))
  val excrg_box_throw_split: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_throw_split0.primr_hash, excrg_box_throw_split0.primr_name,
              (state: Tlstate[Tlseq]) => {val rulearg = excrg_box_throw_split0.primr_testfunc(state)
                 List((excrg_box_throw_split0.primr_name, () => excrg_box_throw_split0.primr_appfunc(state, rulearg)))})

  /**
   * Diamond form of the split throw.
   */
  private val parsedvalue5097t : PatExpr = Parse.parse_patexpr(
    """     \<: $vl2 | $Rely, $Guar, $INV, $Run, throw $op \> ($Phi; $esl)
             <->      ($tau0 and not blocked and \X (last and lastexc($op)) -> $Guar and ($INV -> $INVp))
                  and ($tau0 and not blocked and \X (last and lastexc($op)) and $Guar and ($INV -> $INVp) and $Rely and ($INV -> $INVd) -> \X $Phi0)""")

  val excrg_dia_throw_split0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("rgdia throw split", parsedvalue5097t,
                sparam_seq(sparam_and(sparam_exc_invpd(invmv, invpmv, invdmv), sparam_eqlist(vl2mv, tau0mv)),
                           sparam_exc_op_esl(eslmv, opmv, bigphi0mv)))
  val excrg_dia_throw_split: Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_throw_split0.primr_hash, excrg_dia_throw_split0.primr_name,
              (state: Tlstate[Tlseq]) => {val rulearg = excrg_dia_throw_split0.primr_testfunc(state)
                 List((excrg_dia_throw_split0.primr_name, () => excrg_dia_throw_split0.primr_appfunc(state, rulearg)))})

  /**
   * When last already holds, the box over a throw is true; last is the premise of the lemma.
   */
  private val parsedvalue5102t : PatExpr = Parse.parse_patexpr(
    """last -> ([: $vl2 | $Rely, $Guar, $INV, throw $op] ($Phi; $esl) <-> true)""")

  val excrg_box_last_throw0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    // prop_primmlem_pre builds the primitive from a lemma with a premise, unlike primr_mlem used
    // for the unconditional equivalences above.
    prop_primmlem_pre("rgbox last throw", parsedvalue5102t)
  val excrg_box_last_throw:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_box_last_throw0.primr_hash, excrg_box_last_throw0.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_box_last_throw0.primr_testfunc(state)
                  List ((excrg_box_last_throw0.primr_name, () => excrg_box_last_throw0.primr_appfunc(state, rulearg)))})

  /**
   * Diamond form of the throw-at-last rule.
   */
  private val parsedvalue5103t : PatExpr = Parse.parse_patexpr(
    """last -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, throw $op \> ($Phi; $esl) <-> true)""")

  val excrg_dia_last_throw0: Primtlrule[Tlseq, Tlseq, LTLMT] =
    prop_primmlem_pre("rgdia last throw", parsedvalue5103t)
  val excrg_dia_last_throw:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_last_throw0.primr_hash, excrg_dia_last_throw0.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_last_throw0.primr_testfunc(state)
                  List ((excrg_dia_last_throw0.primr_name, () => excrg_dia_last_throw0.primr_appfunc(state, rulearg)))})

  /**
   * Diamond h1 form of the normal-termination step; its box twin is declared with the other step
   * rules above.
   */
  private val parsedvalue5075ta : PatExpr = Parse.parse_patexpr(
    """    \<: $vl2 | $Rely, $Guar, $INV, $Run, try { [PL tl-dnf($tau, $blck, \X (last and not lastexc()))] } catch { $ehl } \> ($Phi; $esl)
                        <->     ($tau and $blck and not last -> $Guar and ($INV -> $INVp))
                            and (   $tau and $blck and not last and $Guar and $Rely and ($INV -> $INVd)
                                 -> \X $Phi)""")

  val excrg_dia_try_step_no_lastexc_h10 : Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem("try step no lastexc", parsedvalue5075ta, sparam_exc_invpd(invmv, invpmv, invdmv))

  val excrg_dia_try_step_no_lastexc_h1:Tlrule[Tlseq, Tlseq] =
    new Tlrule(excrg_dia_try_step_no_lastexc_h10.primr_hash, excrg_dia_try_step_no_lastexc_h10.primr_name,
               (state : Tlstate[Tlseq]) => {val rulearg = excrg_dia_try_step_no_lastexc_h10.primr_testfunc(state)
                  List ((excrg_dia_try_step_no_lastexc_h10.primr_name, () => excrg_dia_try_step_no_lastexc_h10.primr_appfunc(state, rulearg)))})

  // Evaluates the lastexc predicates in expr: the given lastexc and lastexc() become true, all others false
  private def mapping_tau_apply_lastexc(expr : Expr, lastexc : LastExc) : Expr =
  {
    // Substitution passed to embedded programs: it lists only the given lastexc and lastexc(),
    // both mapped to true, and mapping_apply_dl receives it unchanged for every box and diamond.
    val dlp_theta =
      ((lastexc -> true_op) ::
        (LastExc(None) -> true_op)::Nil)

    expr match {
      // Atomic terms that cannot contain a LastExc are returned as they are.
      case _: InstOp | _: Xov | _: Numexpr | _: Prime | _: Dprime => expr
      // Example: with lastexc = LastExc(Some(a)), both LastExc(Some(a)) and LastExc(None) become
      // true_op, while LastExc(Some(b)) becomes false_op.
      case exc: LastExc => if (exc == lastexc || exc == LastExc(None)) true_op else false_op
      // Function position and arguments are both rewritten, then reassembled with mkap.
      case Ap(fct, termlist) => mkap(mapping_tau_apply_lastexc(fct, lastexc), termlist.map(mapping_tau_apply_lastexc(_, lastexc)))
      // Binders: flexible bound variables are reported through print_error_fail; the others are
      // renamed to fresh variables that avoid every variable of the whole expression before the
      // body is rewritten.
      case Ex(vs,fma) =>
        if (vs.exists(_.flexiblep))
          print_error_fail(Prettyprint.lformat("mapping-tau-apply-lastexc: Flexible variables '~A' are illegal in mapping-apply-expr", vs))
        // The same variable list serves as both patterns and forbidden names for new_xov_list.
        val pats = expr.vars; val forbs = pats
        val new_vs = new_xov_list(vs, pats, forbs, true)
        val repl_body = fma.replace(vs, new_vs, true)
        val new_body = mapping_tau_apply_lastexc(repl_body, lastexc)
        mkex(new_vs, new_body)
      // Universal binders follow the same renaming scheme, rebuilt with mkall.
      case All(vs,fma) =>
        if (vs.exists(_.flexiblep))
          print_error_fail(Prettyprint.lformat("mapping-tau-apply-lastexc: Flexible variables '~A' are illegal in mapping-apply-expr", vs))
        val pats = expr.vars; val forbs = pats
        val new_vs = new_xov_list(vs, pats, forbs, true)
        val repl_body = fma.replace(vs, new_vs, true)
        val new_body = mapping_tau_apply_lastexc(repl_body, lastexc)
        mkall(new_vs, new_body)
      // Lambda binders follow the same scheme, rebuilt with mklambda.
      case Lambda(vs,lambdaexpr) =>
        if (vs.exists(_.flexiblep))
          print_error_fail(Prettyprint.lformat("mapping-tau-apply-lastexc: Flexible variables '~A' are illegal in mapping-apply-expr", vs))
        val pats = expr.vars; val forbs = pats
        val new_vs = new_xov_list(vs, pats, forbs, true)
        val repl_body = lambdaexpr.replace(vs, new_vs, true)
        val new_body = mapping_tau_apply_lastexc(repl_body, lastexc)
        mklambda(new_vs, new_body)
      // For a box, the program, the postcondition and the postcondition of each exception
      // specification are rewritten; op and default specifications keep their kind and operation.
      case Boxe(prog, fma, ex) =>
        val rex = ex.map{case OpExceptionSpecification(op, post) =>
          OpExceptionSpecification(op, mapping_tau_apply_lastexc(post, lastexc))
        case DefaultExceptionSpecification(post) =>
          DefaultExceptionSpecification(mapping_tau_apply_lastexc(post, lastexc))
        }
        // Only the program goes through mapping_apply_dl with dlp_theta; formulas recurse through
        // this method.
        mkbox(prog.mapping_apply_dl(dlp_theta), mapping_tau_apply_lastexc(fma, lastexc), rex)
      // Diamonds are handled exactly like boxes.
      case Diae(prog, fma, ex) =>
        val rex = ex.map{case OpExceptionSpecification(op, post) =>
          OpExceptionSpecification(op, mapping_tau_apply_lastexc(post, lastexc))
        case DefaultExceptionSpecification(post) =>
          DefaultExceptionSpecification(mapping_tau_apply_lastexc(post, lastexc))
        }
        mkdia (prog.mapping_apply_dl(dlp_theta), mapping_tau_apply_lastexc(fma, lastexc), rex)
      // Strong diamonds are handled exactly like boxes as well.
      case Sdiae(prog, fma, ex) =>
        val rex = ex.map{case OpExceptionSpecification(op, post) =>
          OpExceptionSpecification(op, mapping_tau_apply_lastexc(post, lastexc))
        case DefaultExceptionSpecification(post) =>
          DefaultExceptionSpecification(mapping_tau_apply_lastexc(post, lastexc))
        }
        mksdia(prog.mapping_apply_dl(dlp_theta), mapping_tau_apply_lastexc(fma, lastexc), rex)
      // Any other expression kind raises an error, so a new Expr form that can reach this method
      // needs its own case.
      case _ => throw print_error_anyfail(Prettyprint.lformat("""Unknown expr in 'mapping-tau-apply-lastexc': ~2%~A""", expr))
    }
  }

  /**
   * For a try whose body ends in a last step, returns (hdl, (tau0, blck0)), where hdl maps a
   * boolean b to the disjunction of b, one case per handler that can fire, and a case for
   * exceptions that escape without a default handler.
   */
  def param_exc_rgbox_try_last_app(taublckvlehl : ((Expr,Expr),(List[Xov],List[ExceptionHandler]))): (Expr,(Expr,Expr)) =
  {
    val ((tau,blck),(vl2s,ehls)) = taublckvlehl

    // tau0 and blck0 are the last-step forms of tau and blck from param_last_tau and
    // param_last_blck.
    val tau0 = param_last_tau(tau)
    val blck0 = param_last_blck(blck)

    // The LastExc each handler catches: OpHandler(op) stands for LastExc(Some(op)), and a default
    // handler for LastExc(None).
    val handled_lastexcs = ehls.map
    {
      case OpHandler(op, _) => LastExc(Some(op))
      case DefaultHandler(_) =>  LastExc(None)
    }

    // tl_lastexcs lists the last-exception predicates occurring in tau0.
    val tau0_lastexcs = tau0.tl_lastexcs
    // When tau0 mentions lastexc(), that entry is put first and only op-specific entries follow;
    // for example [lastexc(a), lastexc()] becomes [lastexc(), lastexc(a)].
    val used_lastexcs = if(tau0_lastexcs.contains(LastExc(None))) LastExc(None)::tau0_lastexcs.filter(_.optop.nonEmpty)
    else tau0_lastexcs

    //Create boolean variable (not contained anywhere else)
    val pats_forbs = detunion_eq(detunion_eq(vl2s, tau0.vars), ehls.flatMap(_.prog.vars))
    val onebvar = new_xov_list(List(bool_var), Nil, pats_forbs, true)

    //Create the different cases...
    val handler_cases = ehls.flatMap
    {
      // An op handler contributes a case if tau0 mentions its exception or lastexc(); the case
      // evaluates tau0 as if exactly this exception were raised, adds blck0, and continues with
      // the handler program prefixed by vl2.
      case OpHandler(op, prog) if used_lastexcs.contains(LastExc(Some(op))) || used_lastexcs.contains(LastExc(None)) =>
        //if tau is fulfilled and this particular last exc is thrown
        //(in the sequel of the formula, some exclast occurs, but it may not be this one)
        val handler_fma = mk_t_f_conjunction(mapping_tau_apply_lastexc(tau0, LastExc(Some(op)))::blck0::Nil)
        val handler_expr = mkcon(Ap(tl_dnf_op, List(handler_fma,true_op,Wnx(true_op))), mkvarprogexpr(vl2s, prog))
        List(handler_expr)

      // An op handler whose exception cannot occur in tau0 adds no case.
      case OpHandler(op, prog) =>
      //if LastExc(Some(op)) is not thrown
        Nil

      // The default handler covers every used exception that no handler lists, plus lastexc().
      // Example: used [lastexc(), a, b], handlers op a then default, handled [a, lastexc()],
      // difference [b], handler_lexes [b, lastexc()].
      case DefaultHandler(prog) =>
        //any other case (in our case any other LastExc that is thrown)
        val handler_lexes = detunion(detdifference(used_lastexcs,handled_lastexcs), List(LastExc(None)))
        // No case when none of these exceptions occurs in tau0; otherwise tau0 is evaluated once
        // per entry of handler_lexes, the results are joined by disjunction, and blck0 is added.
        if(detintersection(handler_lexes, used_lastexcs).nonEmpty)
        {
          val handler_fma = mk_t_f_con(mk_t_f_disjunction(handler_lexes.map(mapping_tau_apply_lastexc(tau0,_))), blck0)
          val handler_expr = mkcon(Ap(tl_dnf_op, List(handler_fma,true_op,Wnx(true_op))), mkvarprogexpr(vl2s, prog))
          List(handler_expr)
        }
        else Nil
    }

    //if no default case exists, and some exceptions are thrown, that are not handled, throw them
    val no_default_case =
      // Without a default handler, if tau0 mentions an exception missing from the handled list, a
      // last-step case lets it escape with tau0, blck0 and lastexc() holding and each op-specific
      // handled exception negated; otherwise false_op, which adds nothing to the disjunction.
      // Example: handlers [op a], tau0 mentions b, giving tau0 and blck0 and lastexc() and not
      // lastexc(a).
      if(!handled_lastexcs.contains(LastExc(None)) && detdifference(tau0_lastexcs, handled_lastexcs).nonEmpty)
        Ap(tl_dnf_op, List(mk_t_f_conjunction(tau0::blck0::LastExc(None)::handled_lastexcs.filter(_.optop.nonEmpty).map(mkneg)),
                           true_op,Laststep))
      else false_op

    // The bound boolean comes first, so hdl applied to true is true; handler_cases may be empty,
    // leaving only the boolean and the escape case.
    val hdl: Expr = Lambda(onebvar, mk_t_f_disjunction(List(onebvar.head) ::: handler_cases ::: List(no_default_case)))

    (hdl,(tau0,blck0))
  }

  /**
   * Paramfun form: matches ($tau, $blck) and ($vl2, $ehl), binds the handler lambda to mhdl and
   * the last-step forms to mtau0 and mblck0.
   */
  def sparam_exc_rgbox_try_last(mtau: PatExpr, mblck: PatExpr, mvl2: PatVl, mehl: PatEhl, mhdl: PatExpr, mtau0: PatExpr, mblck0: PatExpr) : Paramfun =
    Param.mksparam_app((PatPair(mtau,mblck),PatPair(mvl2,mehl)),(mhdl,PatPair(mtau0,mblck0)), param_exc_rgbox_try_last_app)

  /**
   * Builds $Phi0 for the pending-exception step rules as a disjunction of next-state cases, one
   * per handler plus one for uncaught exceptions; dnf comes in its own parameter list so the
   * partially applied method fits mksparam_app.
   */
  def param_exc_rgbox_try_step_any_lastexc_h_app(dnf: Boolean) (in : ((List[Xov], List[ExceptionHandler]),((Expr,Expr),(Expr,(Expr,List[ExceptionSpecification]))))) : Expr =
  {
      val ((vl2,ehl),((rely,guar),(inv,(phi,esl)))) = in

      //for each catchhandler
      val handler_dnfs = ehl.map
      {
        case OpHandler(op,prog) =>
          Snx(mkcon(mkneg(LastExc(None)), mkrgbox(vl2, rely, guar, inv, prog, phi, esl)))
        case DefaultHandler(prog) =>
          //for all other exceptions
          Snx(mkcon(mkneg(LastExc(None)), mkrgbox(vl2, rely, guar, inv, prog, phi, esl)))
      }

      //if ehl ends with a default handler, no exception remains unhandled
      //if not, the unhandled exceptions are passed on
      val unhandled_case: Expr =
        // A default handler in last position leaves nothing uncaught, so the escape case is
        // false_op.
        if(ehl.nonEmpty && !ehl.last.ophandlerp) false_op
        else
        {
          // Otherwise every handler is cast to OpHandler, which requires that no default handler
          // stands before the last position; an empty handler list gives no negations.
          val negated_lastexcs = ehl.map(h => mkneg(LastExc(Some(h.asInstanceOf[OpHandler].op))))
          // phi0 is derived from phi and esl by param_exc_phi_esl_app.
          val phi0 = param_exc_phi_esl_app((phi, esl))
          // Escape case: next state last, lastexc() holding, none of the caught exceptions, and
          // phi0. Example: handlers [op a] give Snx(last and lastexc() and not lastexc(a) and
          // phi0).
          Snx(mk_t_f_conjunction(Laststep :: LastExc(None) :: (negated_lastexcs :+ phi0)))
        }

      // With dnf set, each case becomes tl-dnf(true, true, case), the shape the h2 rules expect.
      val all_cases = (handler_dnfs :+ unhandled_case).map(c => if(dnf)  Ap(tl_dnf_op, List(true_op,true_op,c)) else c)

      mk_t_f_disjunction(all_cases)
  }

  /**
   * Binds mphi0 from vl2, handlers, rely, guarantee, invariant, phi and esl; dnf selects whether
   * cases are wrapped.
   */
  def sparam_exc_rgbox_try_step_any_lastexc_h(mvl2: PatVl, mehl: PatEhl, mrely: PatExpr, mguar: PatExpr, minv: PatExpr, mphi: PatExpr, mesl: PatEsl, mphi0: PatExpr, dnf: Boolean) : Paramfun =
    mksparam_app((PatPair(mvl2,mehl), PatPair(PatPair(mrely,mguar),PatPair(minv,PatPair(mphi,mesl)))), mphi0, param_exc_rgbox_try_step_any_lastexc_h_app(dnf))

  /**
   * Diamond counterpart of the box case builder: identical case split, but each handler continues
   * in a diamond that also carries run.
   */
  def param_exc_rgdia_try_step_any_lastexc_h_app(dnf: Boolean)(in : ((List[Xov], List[ExceptionHandler]),((Expr,Expr),((Expr,Expr),(Expr,List[ExceptionSpecification]))))) : Expr =
  {
    val ((vl2,ehl),((rely,guar),((inv,run),(phi,esl)))) = in

    //for each catchhandler
    val handler_dnfs = ehl.map
    {
      case OpHandler(op,prog) =>
        Snx(mkcon(mkneg(LastExc(None)), mkrgdia(vl2, rely, guar, inv, run, prog, phi, esl)))
      case DefaultHandler(prog) =>
        //for all other exceptions
        Snx(mkcon(mkneg(LastExc(None)), mkrgdia(vl2, rely, guar, inv, run, prog, phi, esl)))
    }

    //if ehl ends with a default handler, no exception remains unhandled
    //if not, the unhandled exceptions are passed on
    val unhandled_case: Expr =
      // Same escape rule: nothing stays uncaught when the last handler is a default handler.
      if(ehl.nonEmpty && !ehl.last.ophandlerp) false_op
      else
      {
        // Same cast precondition as in the box builder: only the last handler may be a default
        // handler.
        val negated_lastexcs = ehl.map(h => mkneg(LastExc(Some(h.asInstanceOf[OpHandler].op))))
        val phi0 = param_exc_phi_esl_app((phi, esl))
        Snx(mk_t_f_conjunction(Laststep :: LastExc(None) :: (negated_lastexcs :+ phi0)))
      }

    // Same optional tl-dnf wrapping as in the box builder.
    val all_cases = (handler_dnfs :+ unhandled_case).map(c => if(dnf) Ap(tl_dnf_op, List(true_op,true_op,c)) else c)

    mk_t_f_disjunction(all_cases)
  }

  /**
   * Adds mrun to the matched tuple; everything else mirrors the box Paramfun.
   */
  def sparam_exc_rgdia_try_step_any_lastexc_h(mvl2: PatVl, mehl: PatEhl, mrely: PatExpr, mguar: PatExpr, minv: PatExpr, mrun: PatExpr, mphi: PatExpr, mesl: PatEsl, mphi0: PatExpr, dnf: Boolean) : Paramfun =
    mksparam_app((PatPair(mvl2,mehl), PatPair(PatPair(mrely,mguar),PatPair(PatPair(minv,mrun),PatPair(mphi,mesl)))), mphi0, param_exc_rgdia_try_step_any_lastexc_h_app(dnf))

  /**
   * Builds $Exc for a step that raises the specific exception excop: a lambda over a fresh boolean
   * whose body depends on which handler, if any, catches excop.
   */
  def param_exc_rgbox_try_step_op_lastexc_h_app(in : (((List[Xov], Expr),(List[ExceptionHandler], Op)),((Expr,Expr),(Expr,(Expr,List[ExceptionSpecification]))))) : Expr =
  {
    val (((vl2,tau),(ehl, excop)),((rely,guar),(inv,(phi,esl)))) = in

    // The fresh boolean avoids every variable of rely, guar, inv and vl2.
    val forbs = mk_t_f_conjunction(rely::guar::inv::vl2).vars
    val onebvar = new_xov_list(List(bool_var), Nil, forbs, true)

    //find the handler for the thrown exception
    val opthandler = ehl.find(eh => eh.ophandlerp && eh.asInstanceOf[OpHandler].op == excop)

    // Three outcomes: the first op handler for excop gives not lastexc() and the box over its
    // program, ignoring the argument; failing that, a default handler in last position gives the
    // same with its program; with neither, the body is the bound boolean, so $Exc($Phi0) is $Phi0
    // and the exception's own postcondition stands.
    val lambdares =
      if(opthandler.nonEmpty)
      //for exception op, there is a specific handler
        mkcon(mkneg(LastExc(None)), mkrgbox(vl2, rely, guar, inv, opthandler.get.prog, phi, esl))
      else if(ehl.nonEmpty && ehl.last.ophandlerp == false)
      //for all other exceptions
        mkcon(mkneg(LastExc(None)), mkrgbox(vl2, rely, guar, inv, ehl.last.prog, phi, esl))
      else onebvar.head

    // The lambda is returned unapplied; the rule pattern applies it to $Phi0.
    Lambda(onebvar, lambdares)
  }

  /**
   * Binds mexc from vl2, tau, handlers, op, rely, guarantee, invariant, phi and esl.
   */
  def sparam_exc_rgbox_try_step_op_lastexc_h(mvl2 : PatVl, mtau : PatExpr, mop : PatOp, mehl : PatEhl, mrely : PatExpr, mguar : PatExpr, minv : PatExpr,
                                             mphi : PatExpr, mesl : PatEsl, mexc : PatExpr) : Paramfun =
    mksparam_app((PatPair(PatPair(mvl2, mtau), PatPair(mehl,mop)), PatPair(PatPair(mrely,mguar),PatPair(minv,PatPair(mphi,mesl)))), mexc, param_exc_rgbox_try_step_op_lastexc_h_app)

  /**
   * Diamond version: same handler search and fallback, continuing with mkrgdia and run.
   */
  def param_exc_rgdia_try_step_op_lastexc_h_app(in : (((List[Xov], Expr),(List[ExceptionHandler], Op)),((Expr,Expr),((Expr,Expr),(Expr,List[ExceptionSpecification]))))) : Expr =
  {
    val (((vl2,tau),(ehl, excop)),((rely,guar),((inv,run),(phi,esl)))) = in

    val forbs = mk_t_f_conjunction(rely::guar::inv::vl2).vars
    val onebvar = new_xov_list(List(bool_var), Nil, forbs, true)

    //find the handler for the thrown exception
    val opthandler = ehl.find(eh => eh.ophandlerp && eh.asInstanceOf[OpHandler].op == excop)

    // Same three-way choice as the box version: specific handler, trailing default handler, or the
    // identity on the argument.
    val lambdares =
      if(opthandler.nonEmpty)
      //for exception op, there is a specific handler
        mkcon(mkneg(LastExc(None)), mkrgdia(vl2, rely, guar, inv, run, opthandler.get.prog, phi, esl))
      else if(ehl.nonEmpty && ehl.last.ophandlerp == false)
      //for all other exceptions
        mkcon(mkneg(LastExc(None)), mkrgdia(vl2, rely, guar, inv, run, ehl.last.prog, phi, esl))
      else onebvar.head

    Lambda(onebvar, lambdares)
  }

  /**
   * Adds mrun to the matched tuple; the result is bound to mexc as in the box version.
   */
  def sparam_exc_rgdia_try_step_op_lastexc_h(mvl2 : PatVl, mtau : PatExpr, mop : PatOp, mehl : PatEhl, mrely : PatExpr, mguar : PatExpr, minv : PatExpr,
                                             mrun : PatExpr, mphi : PatExpr, mesl : PatEsl, mexc : PatExpr) : Paramfun =
    mksparam_app((PatPair(PatPair(mvl2, mtau), PatPair(mehl,mop)), PatPair(PatPair(mrely,mguar),PatPair(PatPair(minv,mrun),PatPair(mphi,mesl)))), mexc, param_exc_rgdia_try_step_op_lastexc_h_app)

  /**
   * Function form of the box strategy: applies one state function below the try lemma and lifts
   * its result, with no option list and no emptiness check.
   */
  def excrg_box_try_lem_fun(ruf : Tlstate[Tlseq]=>Tlstate[Tlseq]) : Tlstate[Tlseq]=>Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) =>
  {
    val (downstate, mt) = excrg_box_try_lem0.prims_downfun(state)
    val rulestate = ruf(downstate)
    // The lift takes the original state and the mt from the down step of this same call.
    val upstate = excrg_box_try_lem0.prims_upfun(state, mt, rulestate)
    upstate
  }

  /**
   * Diamond version of the same down, apply, up sequence.
   */
  def excrg_dia_try_lem_fun(ruf : Tlstate[Tlseq]=>Tlstate[Tlseq]) : Tlstate[Tlseq]=>Tlstate[Tlseq] =
  (state : Tlstate[Tlseq]) =>
  {
    val (downstate, mt) = excrg_dia_try_lem0.prims_downfun(state)
    val rulestate = ruf(downstate)
    val upstate = excrg_dia_try_lem0.prims_upfun(state, mt, rulestate)
    upstate
  }

  /**
   * Direct application of the rewrite to true: test and rewrite run together, without the deferred
   * thunk of the Tlrule form.
   */
  def excrg_box_try_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excrg_box_try_false0.primr_testfunc(state)
      excrg_box_try_false0.primr_appfunc(state, rulearg)}

  /**
   * Diamond rewrite to true, applied directly.
   */
  def excrg_dia_try_false_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excrg_dia_try_false0.primr_testfunc(state)
      excrg_dia_try_false0.primr_appfunc(state, rulearg)}

  /**
   * Direct disjunction split on the box.
   */
  def excrg_box_try_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excrg_box_try_dis0.primr_testfunc(state)
      excrg_box_try_dis0.primr_appfunc(state, rulearg)}
  /**
   * Uses the same path prefix List(4,0) as excrg_box_ctxt_try_dis, applied through
   * rfun_path_starts_with_prefix.
   */
  def excrg_box_ctxt_try_dis_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_path_starts_with_prefix(excrg_box_try_dis_fun,List(4,0))(x0)

  /**
   * Direct disjunction split on the diamond.
   */
  def excrg_dia_try_dis_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excrg_dia_try_dis0.primr_testfunc(state)
      excrg_dia_try_dis0.primr_appfunc(state, rulearg)}
  /**
   * Path prefix must stay equal to the one in excrg_dia_ctxt_try_dis.
   */
  def excrg_dia_ctxt_try_dis_fun(x0: Tlstate[Tlseq]): Tlstate[Tlseq] = rfun_path_starts_with_prefix(excrg_dia_try_dis_fun,List(4,0))(x0)

  /**
   * Direct existential-to-universal rewrite; the parameter function runs inside primr_testfunc or
   * primr_appfunc of the primitive.
   */
  def excrg_box_try_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excrg_box_try_ex0.primr_testfunc(state)
      excrg_box_try_ex0.primr_appfunc(state, rulearg)}

  /**
   * Diamond form of the direct existential rewrite.
   */
  def excrg_dia_try_ex_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excrg_dia_try_ex0.primr_testfunc(state)
      excrg_dia_try_ex0.primr_appfunc(state, rulearg)}

  /**
   * Direct sequential last-step rewrite, plain premise form.
   */
  def excrg_box_lastdnf_try_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excrg_box_lastdnf_try_h10.primr_testfunc(state)
      excrg_box_lastdnf_try_h10.primr_appfunc(state, rulearg)}

  /**
   * Diamond sequential last-step rewrite, plain form.
   */
  def excrg_dia_lastdnf_try_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excrg_dia_lastdnf_try_h10.primr_testfunc(state)
      excrg_dia_lastdnf_try_h10.primr_appfunc(state, rulearg)}

  /**
   * Sequential last-step rewrite with tl-dnf premise.
   */
  def excrg_box_lastdnf_try_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excrg_box_lastdnf_try_h20.primr_testfunc(state)
      excrg_box_lastdnf_try_h20.primr_appfunc(state, rulearg)}

  /**
   * Diamond sequential last-step rewrite with tl-dnf premise.
   */
  def excrg_dia_lastdnf_try_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excrg_dia_lastdnf_try_h20.primr_testfunc(state)
      excrg_dia_lastdnf_try_h20.primr_appfunc(state, rulearg)}

  /**
   * Normal-termination step in plain form, applied directly.
   */
  def excrg_box_try_step_no_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excrg_box_try_step_no_lastexc_h10.primr_testfunc(state)
      excrg_box_try_step_no_lastexc_h10.primr_appfunc(state, rulearg)}

  /**
   * Normal-termination step in tl-dnf form.
   */
  def excrg_box_try_step_no_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excrg_box_try_step_no_lastexc_h20.primr_testfunc(state)
      excrg_box_try_step_no_lastexc_h20.primr_appfunc(state, rulearg)}

  /**
   * Diamond normal-termination step in tl-dnf form; the plain diamond form is applied by the last
   * method of the object.
   */
  def excrg_dia_try_step_no_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    {val rulearg = excrg_dia_try_step_no_lastexc_h20.primr_testfunc(state)
      excrg_dia_try_step_no_lastexc_h20.primr_appfunc(state, rulearg)}

  /**
   * Pending-exception step with unwrapped handler cases.
   */
  def excrg_box_try_step_any_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_box_try_step_any_lastexc_h10.primr_testfunc(state)
    excrg_box_try_step_any_lastexc_h10.primr_appfunc(state, rulearg)}

  /**
   * Diamond pending-exception step with unwrapped cases.
   */
  def excrg_dia_try_step_any_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_dia_try_step_any_lastexc_h10.primr_testfunc(state)
    excrg_dia_try_step_any_lastexc_h10.primr_appfunc(state, rulearg)}

  /**
   * Pending-exception step whose cases are wrapped in tl-dnf.
   */
  def excrg_box_try_step_any_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_box_try_step_any_lastexc_h20.primr_testfunc(state)
    excrg_box_try_step_any_lastexc_h20.primr_appfunc(state, rulearg)}

  /**
   * Diamond pending-exception step with wrapped cases.
   */
  def excrg_dia_try_step_any_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_dia_try_step_any_lastexc_h20.primr_testfunc(state)
    excrg_dia_try_step_any_lastexc_h20.primr_appfunc(state, rulearg)}

  /**
   * Specific-exception step in plain form; $Exc is built during this application.
   */
  def excrg_box_try_step_op_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_box_try_step_op_lastexc_h10.primr_testfunc(state)
    excrg_box_try_step_op_lastexc_h10.primr_appfunc(state, rulearg)}

  /**
   * Diamond specific-exception step, plain form.
   */
  def excrg_dia_try_step_op_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_dia_try_step_op_lastexc_h10.primr_testfunc(state)
    excrg_dia_try_step_op_lastexc_h10.primr_appfunc(state, rulearg)}

  /**
   * Specific-exception step in tl-dnf form.
   */
  def excrg_box_try_step_op_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_box_try_step_op_lastexc_h20.primr_testfunc(state)
    excrg_box_try_step_op_lastexc_h20.primr_appfunc(state, rulearg)}

  /**
   * Diamond specific-exception step in tl-dnf form.
   */
  def excrg_dia_try_step_op_lastexc_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_dia_try_step_op_lastexc_h20.primr_testfunc(state)
    excrg_dia_try_step_op_lastexc_h20.primr_appfunc(state, rulearg)}

  /**
   * Last-step rule in plain form, applied directly.
   */
  def excrg_box_try_step_last_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_box_try_step_last_h10.primr_testfunc(state)
    excrg_box_try_step_last_h10.primr_appfunc(state, rulearg)}

  /**
   * Diamond last-step rule, plain form.
   */
  def excrg_dia_try_step_last_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_dia_try_step_last_h10.primr_testfunc(state)
    excrg_dia_try_step_last_h10.primr_appfunc(state, rulearg)}

  /**
   * Last-step rule in tl-dnf form.
   */
  def excrg_box_try_step_last_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_box_try_step_last_h20.primr_testfunc(state)
    excrg_box_try_step_last_h20.primr_appfunc(state, rulearg)}

  /**
   * Diamond last-step rule in tl-dnf form.
   */
  def excrg_dia_try_step_last_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_dia_try_step_last_h20.primr_testfunc(state)
    excrg_dia_try_step_last_h20.primr_appfunc(state, rulearg)}

  /**
   * General step; here the h1 primitive is the tl-dnf form.
   */
  def excrg_box_try_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_box_try_step_h10.primr_testfunc(state)
    excrg_box_try_step_h10.primr_appfunc(state, rulearg)}

  /**
   * Diamond general step, tl-dnf form.
   */
  def excrg_dia_try_step_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_dia_try_step_h10.primr_testfunc(state)
    excrg_dia_try_step_h10.primr_appfunc(state, rulearg)}

  /**
   * General step; here the h2 primitive is the plain form with not last.
   */
  def excrg_box_try_step_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_box_try_step_h20.primr_testfunc(state)
    excrg_box_try_step_h20.primr_appfunc(state, rulearg)}

  /**
   * Diamond general step, plain form.
   */
  def excrg_dia_try_step_h2_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_dia_try_step_h20.primr_testfunc(state)
    excrg_dia_try_step_h20.primr_appfunc(state, rulearg)}

  /**
   * Weak-next split on the box, with no parameters to compute.
   */
  def excrg_box_try_wstep_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_box_try_wstep_h0.primr_testfunc(state)
    excrg_box_try_wstep_h0.primr_appfunc(state, rulearg)}

  /**
   * Weak-next split on the diamond.
   */
  def excrg_dia_try_wstep_h_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_dia_try_wstep_h0.primr_testfunc(state)
    excrg_dia_try_wstep_h0.primr_appfunc(state, rulearg)}

  /**
   * Throw rule on the box, applied directly.
   */
  def excrg_box_throw_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_box_throw0.primr_testfunc(state)
    excrg_box_throw0.primr_appfunc(state, rulearg)}

  /**
   * Throw rule on the diamond.
   */
  def excrg_dia_throw_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_dia_throw0.primr_testfunc(state)
    excrg_dia_throw0.primr_appfunc(state, rulearg)}

  /**
   * Split throw rule on the box.
   */
  def excrg_box_throw_split_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_box_throw_split0.primr_testfunc(state)
    excrg_box_throw_split0.primr_appfunc(state, rulearg)}

  /**
   * Split throw rule on the diamond.
   */
  def excrg_dia_throw_split_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_dia_throw_split0.primr_testfunc(state)
    excrg_dia_throw_split0.primr_appfunc(state, rulearg)}

  /**
   * Throw-at-last rule on the box; applies only where the primitive's test accepts the premise
   * last.
   */
  def excrg_box_last_throw_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_box_last_throw0.primr_testfunc(state)
    excrg_box_last_throw0.primr_appfunc(state, rulearg)}

  /**
   * Throw-at-last rule on the diamond.
   */
  def excrg_dia_last_throw_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_dia_last_throw0.primr_testfunc(state)
    excrg_dia_last_throw0.primr_appfunc(state, rulearg)}

  /**
   * Plain diamond normal-termination step, built from the primitive declared just before the
   * helper methods.
   */
  def excrg_dia_try_step_no_lastexc_h1_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
  {val rulearg = excrg_dia_try_step_no_lastexc_h10.primr_testfunc(state)
    excrg_dia_try_step_no_lastexc_h10.primr_appfunc(state, rulearg)}

}
