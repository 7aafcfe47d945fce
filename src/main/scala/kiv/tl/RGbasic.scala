package kiv.tl

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.mvmatch._
import kiv.signature.DefNewSig._
import kiv.signature.GlobalSig
import kiv.tl.Param._
import kiv.util.Basicfuns._
import kiv.util.Primitive._

/**
 * The basics of the rely-guarantee rules: the metavariables of the lemma patterns of the
 * rely-guarantee box [: vl | Rely, Guar, INV, prog] (Phi; esl) and diamond
 * \<: vl | Rely, Guar, INV, Run, prog \> (Phi; esl), and the parameter functions that the rules
 * of the program objects share (step and last conditions, invariant primes, exception
 * postconditions).
 */
object RGbasic {

  private def boolmv(name: String): Exprmv = Exprmv(Symbol(name), GlobalSig.bool_type)

  /* the frame (the variables of the program) of a rely-guarantee formula */
  val vl2mv: Vlmv = Vlmv(Symbol("$vl2"))
  val relymv: Exprmv = boolmv("$Rely")
  val guarmv: Exprmv = boolmv("$Guar")
  val invmv: Exprmv = boolmv("$INV")
  /* INV' (after a program step) and INV'' (after an environment step) */
  val invpmv: Exprmv = boolmv("$INVp")
  val invdmv: Exprmv = boolmv("$INVd")
  val runmv: Exprmv = boolmv("$Run")
  val bigphimv: Exprmv = boolmv("$Phi")
  val bigphi0mv: Exprmv = boolmv("$Phi0")
  /* the patterns write the computed postcondition as $Phi0 too */
  val phi0mv: Exprmv = bigphi0mv
  val blckmv: Exprmv = boolmv("$blck")
  val blck0mv: Exprmv = boolmv("$blck0")
  val tau0mv: Exprmv = boolmv("$tau0")
  val eslmv: Eslmv = Eslmv(Symbol("$esl"))
  val ehlmv: Ehlmv = Ehlmv(Symbol("$ehl"))
  val opmv: Opmv = Opmv(Symbol("$op"))
  /* the continuation after an exception: a predicate on the formula of the next state */
  val Excmv: Exprmv = Exprmv(Symbol("$Exc"), Type.mkfuntype(List(GlobalSig.bool_type), GlobalSig.bool_type))

  // ------------------------------------------------------------------------------------------
  // last and step

  /**
   * The step condition tau in the last state: there is no step any more, so the values after the
   * program step (x') and after the environment step (x'') are those of the state (x).
   */
  def param_last_tau(tau: Expr): Expr = {
    val theta: List[(Expr, Expr)] =
      tau.primedvars.map(x => (mkprime(x), x: Expr)) ::: tau.dprimedvars.map(x => (mkdprime(x), x: Expr))
    tau.mapping_apply_expr(theta)
  }

  /** The blocked condition in the last state: the last state is not a blocked step. */
  def param_last_blck(blck: Expr): Expr =
    blck.mapping_apply_expr(List((Blocked, GlobalSig.false_op)))

  /** tau0 and blck0: the step and blocked conditions of tl-dnf(tau, blck, last) in the last state. */
  def sparam_last(mtau: PatExpr, mblck: PatExpr, mtau0: PatExpr, mblck0: PatExpr): Paramfun =
    mksparam_app(PatPair(mtau, mblck), PatPair(mtau0, mblck0),
                 (tb: (Expr, Expr)) => (param_last_tau(tb._1), param_last_blck(tb._2)))

  /** Test: tau and blck describe a possible step (neither is false). */
  def sparam_stp(mtau: PatExpr, mblck: PatExpr): Paramfun =
    mksparam_tst(PatPair(mtau, mblck), (tb: (Expr, Expr)) => !tb._1.falsep && !tb._2.falsep)

  /** tau0: the step keeps the variables of the list, x1' = x1 and ... and xn' = xn. */
  def sparam_eqlist(mvl: PatVl, mtau0: PatExpr): Paramfun =
    mksparam_app(mvl, mtau0, (vl: List[Xov]) => mkprimedeqs(vl))

  // ------------------------------------------------------------------------------------------
  // invariants and exceptions

  /** INVp = INV' and INVd = INV'' (the invariant after a program and after an environment step). */
  def sparam_exc_invpd(minv: PatExpr, minvp: PatExpr, minvd: PatExpr): Paramfun =
    mksparam_app(minv, PatPair(minvp, minvd), (inv: Expr) => (inv.prime_plfma, inv.dprime_plfma))

  /** The postcondition of the exception specifications for op: its own, else the default one, else false. */
  def param_exc_op_esl(esl: List[ExceptionSpecification], op: Op): Expr = {
    val opspec = esl.collectFirst { case OpExceptionSpecification(op1, phi) if op1 == op => phi }
    opspec.getOrElse(esl.collectFirst { case DefaultExceptionSpecification(phi) => phi }.getOrElse(GlobalSig.false_op))
  }

  def sparam_exc_op_esl(mesl: PatEsl, mop: PatOp, mphi0: PatExpr): Paramfun =
    mksparam_app(PatPair(mesl, mop), mphi0,
                 (eo: (List[ExceptionSpecification], Op)) => param_exc_op_esl(eo._1, eo._2))

  /**
   * The postcondition of a program that has ended, with or without an exception: Phi when no
   * exception is pending, the postcondition of esl for the pending exception otherwise (the one of
   * its op, else the default one, else false).
   */
  def param_exc_phi_esl_app(phiesl: (Expr, List[ExceptionSpecification])): Expr = {
    val (phi, esl) = phiesl
    val noexc = mk_t_f_imp(mk_t_f_neg(LastExc(None)), phi)
    val opspecs = esl.collect { case OpExceptionSpecification(op, post) => (op, post) }
    val ops = detunion_eq(opspecs.map(_._1), Nil)
    val opcases = ops.map(op => mk_t_f_imp(LastExc(Some(op)), param_exc_op_esl(esl, op)))
    val defaultpost = esl.collectFirst { case DefaultExceptionSpecification(post) => post }.getOrElse(GlobalSig.false_op)
    val othercase = mk_t_f_imp(mk_t_f_conjunction(LastExc(None) :: ops.map(op => mk_t_f_neg(LastExc(Some(op))))), defaultpost)
    mk_t_f_conjunction(noexc :: opcases ::: List(othercase))
  }

  def sparam_exc_phi_esl(mphi: PatExpr, mesl: PatEsl, mphi0: PatExpr): Paramfun =
    mksparam_app(PatPair(mphi, mesl), mphi0, param_exc_phi_esl_app)

  /**
   * Renames the quantified variables vl of a body Phi to vl0, away from the variables of the
   * context (the instance of mctx) and of the exception postconditions esl: the quantifier can
   * then be moved out of the program formula.
   */
  def sparam_exc_quant_esl(mvl: PatVl, mphi: PatExpr, mctx: PatExpr, mesl: PatEsl, mvl0: PatVl, mphi0: PatExpr): Paramfun =
    (state: Tlstate[Tlseq], mt: LTLMT) => {
      val vl = mvl.apply_patmatch(mt)
      val phi = mphi.apply_patmatch(mt)
      val ctx = mctx.apply_patmatch(mt)
      val esl = mesl.apply_patmatch(mt)
      val forbs = detunion_eq(detunion_eq(ctx.vars, esl.flatMap(_.fma.vars)), state.st_vars)
      val vl0 = new_xov_list(vl, Nil, forbs, true)
      val phi0 = phi.replace(vl, vl0, true)
      mphi0.patmatch(phi0, mvl0.patmatch(vl0, mt))
    }

  /**
   * Renames the quantified variables vl of a body Phi to vl0, away from the variables of the
   * context (the instance of mctx): the rules without exception postconditions.
   */
  def sparam_quant(mvl: PatVl, mphi: PatExpr, mctx: PatExpr, mvl0: PatVl, mphi0: PatExpr): Paramfun =
    (state: Tlstate[Tlseq], mt: LTLMT) => {
      val vl = mvl.apply_patmatch(mt)
      val phi = mphi.apply_patmatch(mt)
      val ctx = mctx.apply_patmatch(mt)
      val forbs = detunion_eq(ctx.vars, state.st_vars)
      val vl0 = new_xov_list(vl, Nil, forbs, true)
      val phi0 = phi.replace(vl, vl0, true)
      mphi0.patmatch(phi0, mvl0.patmatch(vl0, mt))
    }
}
