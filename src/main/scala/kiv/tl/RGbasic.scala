package kiv.tl

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.expr.FormulaFct._
import kiv.mvmatch._
import kiv.signature.DefNewSig._
import kiv.signature.GlobalSig
import kiv.parser.Parse
import kiv.tl.OperatorFct._
import kiv.tl.Param._
import kiv.tl.PropSimp._
import kiv.tl.StrategyFct._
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


  // ------------------------------------------------------------------------------------------
  // assignments and local variables

  /* programs, conditions and assignments of the program rules */
  val alphamv: Progmv = Progmv(Symbol("$alpha"))
  val alpha0mv: Progmv = Progmv(Symbol("$alpha0"))
  val epsmv: Exprmv = boolmv("$eps")
  val eps0mv: Exprmv = boolmv("$eps0")
  val eqs0mv: Exprmv = boolmv("$eqs0")
  val asgmv: Parasgmv = Parasgmv(Symbol("$asg"))
  val vdlmv: Vdlmv = Vdlmv(Symbol("$vdl"))

  /**
   * The step condition of a (parallel) assignment in the frame vl: x' = t for x := t, nothing for
   * x := ?, and y' = y for the variables of the frame that are not assigned.
   */
  def param_asg_tau(vl: List[Xov], asg: kiv.prog.Prog): Expr = asg match {
    case kiv.prog.Parasg1(asgs) =>
      val eqs = asgs.flatMap {
        case kiv.prog.Asg(x, t: Expr) => List(mkeq(mkprime(x), t))
        case kiv.prog.Rasg(_) => Nil
        case _ => fail()
      }
      val assigned = asgs.map {
        case kiv.prog.Asg(x, _) => x
        case kiv.prog.Rasg(x) => x
        case _ => fail()
      }
      mk_t_f_conjunction(eqs ::: List(mkprimedeqs(detdifference_eq(vl, assigned))))
    case _ => fail()
  }

  def sparam_asg(mvl: PatVl, masg: PatProg, mtau0: PatExpr): Paramfun =
    mksparam_app(PatPair(mvl, masg), mtau0, (va: (List[Xov], kiv.prog.Prog)) => param_asg_tau(va._1, va._2))

  /**
   * The variables vl0 of the local variables of vdl renamed away from the context (the instance
   * of mctx), the equations x0 = t of their initial values (eqs0) and alpha with the new names
   * (alpha0). A local variable without initial value (x = ?) gives no equation.
   */
  def sparam_local(mvdl: PatVdl, malpha: PatProg, mctx: PatExpr, mvl0: PatVl, meqs0: PatExpr, malpha0: PatProg): Paramfun =
    (state: Tlstate[Tlseq], mt: LTLMT) => {
      val vdl = mvdl.apply_patmatch(mt)
      val alpha = malpha.apply_patmatch(mt)
      val ctx = mctx.apply_patmatch(mt)
      val vl = vdl.map {
        case kiv.prog.Vardecl(x, _) => x
        case kiv.prog.Rvardecl(x) => x
        case _ => fail()
      }
      val forbs = detunion_eq(detunion_eq(ctx.vars, vdl.flatMap {
        case kiv.prog.Vardecl(_, t: Expr) => t.vars
        case _ => Nil
      }), state.st_vars)
      val vl0 = new_xov_list(vl, Nil, forbs, true)
      val eqs0 = mk_t_f_conjunction(vdl.zip(vl0).flatMap {
        case (kiv.prog.Vardecl(_, t: Expr), x0) => List(mkeq(x0, t))
        case _ => Nil
      })
      val alpha0 = alpha.replace_prog(vl, vl0, true)
      malpha0.patmatch(alpha0, meqs0.patmatch(eqs0, mvl0.patmatch(vl0, mt)))
    }

  /**
   * The chosen variables vl renamed to vl0 away from the context (the instance of mctx), in the
   * condition eps (eps0) and in the program alpha (alpha0).
   */
  def sparam_choose(mvl: PatVl, meps: PatExpr, malpha: PatProg, mctx: PatExpr, mvl0: PatVl, meps0: PatExpr, malpha0: PatProg): Paramfun =
    (state: Tlstate[Tlseq], mt: LTLMT) => {
      val vl = mvl.apply_patmatch(mt)
      val eps = meps.apply_patmatch(mt)
      val alpha = malpha.apply_patmatch(mt)
      val ctx = mctx.apply_patmatch(mt)
      val forbs = detunion_eq(detunion_eq(ctx.vars, eps.vars), state.st_vars)
      val vl0 = new_xov_list(vl, Nil, forbs, true)
      val eps0 = eps.replace(vl, vl0, true)
      val alpha0 = alpha.replace_prog(vl, vl0, true)
      malpha0.patmatch(alpha0, meps0.patmatch(eps0, mvl0.patmatch(vl0, mt)))
    }


  /* the condition of the other values of a forall */
  val eps1mv: Exprmv = boolmv("$eps1")

  /**
   * eps1 = eps and not (vl = vl0): the condition of the values of a forall other than the chosen
   * ones vl0.
   */
  def sparam_forall_rest(mvl: PatVl, mvl0: PatVl, meps: PatExpr, meps1: PatExpr): Paramfun =
    mksparam_app(PatPair(PatPair(mvl, mvl0), meps), meps1,
                 (in: ((List[Xov], List[Xov]), Expr)) => {
                   val ((vl, vl0), eps) = in
                   mk_t_f_con(eps, mk_t_f_neg(mk_t_f_conjunction(vl.zip(vl0).map { case (x, x0) => mkeq(x, x0) })))
                 })

  /**
   * The program after an exception op of a try body: the handler of op (else a default handler)
   * as program formula over the frame; without one the try ends with op (last and lastexc(op)).
   */
  def sparam_try_handler(mvl: PatVl, mehl: PatEhl, mop: PatOp, mphi0: PatExpr): Paramfun =
    mksparam_app(PatPair(PatPair(mvl, mehl), mop), mphi0,
                 (in: ((List[Xov], List[kiv.prog.ExceptionHandler]), Op)) => {
                   val ((vl, ehl), op) = in
                   val handler = ehl.find(eh => eh.ophandlerp && eh.asInstanceOf[kiv.prog.OpHandler].op == op)
                                    .orElse(ehl.find(eh => !eh.ophandlerp))
                   handler match {
                     case Some(h) => mk_t_f_con(mk_t_f_neg(LastExc(None)), mkvarprogexpr(vl, h.prog))
                     case None => mk_t_f_con(Laststep, LastExc(Some(op)))
                   }
                 })

  // ------------------------------------------------------------------------------------------
  // atomic blocks

  /**
   * An atomic block atomic eps { alpha } of a rely-guarantee formula (box for boxp, diamond
   * otherwise): when eps holds, alpha runs in one unblocked step whose transition is
   * <alpha>(x = x') for the variables x of the frame; otherwise the step is blocked, keeps the
   * frame and the block stays. The two cases are joined by and.
   */
  def rg_atomic_fun(boxp: Boolean)(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val Tlseq(env, phi) = state.st_obj
    if (!phi.RGFmap || phi.rgboxp != boxp) fail()
    val r = phi.asInstanceOf[RGFma]
    r.prog match {
      case kiv.prog.Atomic(_, eps, alpha) =>
        val vl = r.vl
        val rel = mkdia(alpha, mk_t_f_conjunction(vl.map(x => mkeq(x, mkprime(x)))), Nil)
        val runstep = kiv.prog.ProgConstrs.mkexprprog(TLFct.mktl_dnf(mk_t_f_con(eps, rel), mk_t_f_neg(Blocked), mkwnx_last))
        val waitstep = kiv.prog.ProgConstrs.mkexprprog(TLFct.mktl_dnf(mk_t_f_con(mk_t_f_neg(eps), mkprimedeqs(vl)), Blocked, Snx(GlobalSig.true_op)))
        val fma1 = r.RGFma(vl, r.rely, r.guar, r.inv, r.optrun, runstep, r.fma, r.exceptions)
        val fma2 = r.RGFma(vl, r.rely, r.guar, r.inv, r.optrun, kiv.prog.ProgConstrs.mkcomp(waitstep, r.prog), r.fma, r.exceptions)
        state.setSt_obj(Tlseq(env, mk_t_f_con(fma1, fma2)))
      case _ => fail()
    }
  }

  /**
   * An atomic block atomic eps { alpha } as formula [: vl | atomic eps { alpha }]: when eps holds,
   * alpha runs in one unblocked step (<alpha>(x = x') for the frame) after which the program has
   * ended (with exc: without an exception); otherwise a blocked step keeps the frame and the block
   * stays. The two cases are joined by or.
   */
  def vl_atomic_fun(exc: Boolean)(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val Tlseq(env, phi) = state.st_obj
    phi match {
      case Varprogexpr(vl, kiv.prog.Atomic(_, eps, alpha)) =>
        val rel = mkdia(alpha, mk_t_f_conjunction(vl.map(x => mkeq(x, mkprime(x)))), Nil)
        val lastfma = if (exc) mk_t_f_con(Laststep, mk_t_f_neg(LastExc(None))) else (Laststep: Expr)
        val runstep = TLFct.mktl_dnf(mk_t_f_con(eps, rel), mk_t_f_neg(Blocked), Snx(lastfma))
        val waitstep = TLFct.mktl_dnf(mk_t_f_con(mk_t_f_neg(eps), mkprimedeqs(vl)), Blocked, Snx(phi))
        state.setSt_obj(Tlseq(env, mk_t_f_dis(runstep, waitstep)))
      case _ => fail()
    }
  }

  /* \X last: the program ends after the step */
  private def mkwnx_last: Expr = Snx(Laststep)

  // ------------------------------------------------------------------------------------------
  // procedure calls

  /** The declaration of the called procedure in the specification of the unit. */
  private def call_procdecl(call: kiv.prog.Call, devinfo: kiv.kivstate.Devinfo): kiv.prog.Procdecl =
    devinfo.devinfounit.specdecls.iterator.flatMap(d => orl(Some(d.declprocdecl), None)).find(_.proc == call.proc).getOrElse(fail())

  /**
   * A program formula ([: vl | p(v; x; y)] or a rely-guarantee box or diamond) whose program is a
   * call: the call is replaced by the body of the procedure, the reference and result parameters
   * renamed to the actual variables, the value parameters bound to the actual values by a let
   * (stepp: let, the call takes a step; otherwise let*, without a step). Value parameter names
   * that clash with the formula, the environment or the actual variables are renamed.
   */
  def call_unfold_fun(stepp: Boolean)(state: Tlstate[Tlseq]): Tlstate[Tlseq] = call_unfold_decl_fun(stepp, None)(state)

  /** The call that is the program of the program formula phi ([: vl | call] or a rely-guarantee formula); fails otherwise. */
  def formula_call(phi: Expr): kiv.prog.Call = (phi match {
    case Varprogexpr(_, p) => p
    case r: RGFma => r.prog
    case _ => fail()
  }) match {
    case c: kiv.prog.Call => c
    case _ => fail()
  }

  /** The program formula phi ([: vl | prog] or a rely-guarantee formula) with the program p in place of its program. */
  def with_program(phi: Expr, p: PExpr): Expr = phi match {
    case Varprogexpr(vl, _) => Varprogexpr(vl, p)
    case r: RGFma => r.RGFma(r.vl, r.rely, r.guar, r.inv, r.optrun, p, r.fma, r.exceptions)
    case _ => fail()
  }

  /** call_unfold_fun with the declaration optpd of the procedure (None: the one of the unit). */
  def call_unfold_decl_fun(stepp: Boolean, optpd: Option[kiv.prog.Procdecl])(state: Tlstate[Tlseq]): Tlstate[Tlseq] = {
    val Tlseq(env, phi) = state.st_obj
    val call = formula_call(phi)
    val pd = optpd.filter(_.proc == call.proc).getOrElse(call_procdecl(call, state.st_devinfo))
    val fpl = pd.fpl
    val apl = call.apl
    val refformals = fpl.fvarparams ::: fpl.foutparams
    val refactuals = (apl.avarparams ::: apl.aoutparams).map {
      case x: Xov => x
      case _ => fail()
    }
    if (refformals.length != refactuals.length || fpl.fvalueparams.length != apl.avalueparams.length) fail()
    val clash = detunion_eq(detunion_eq(env.allvars, phi.allvars), detunion_eq(refactuals, state.st_vars))
    val forbidden = clash ::: pd.prog.vars ::: fpl.fvalueparams ::: refformals
    val valnames = fpl.fvalueparams.foldLeft(List[Xov]()) { (acc, v) =>
      acc :+ (if (!clash.contains(v)) v
              else newxov(v.xovsym.name, v.typ, v.flexiblep, forbidden ::: acc, forbidden ::: acc, true, false)) }
    val body0 = pd.prog.replace_prog(fpl.fvalueparams ::: refformals, valnames ::: refactuals, true)
    val vdl: List[kiv.prog.Vdecl] = valnames.zip(apl.avalueparams).map { case (v, t) => kiv.prog.Vardecl(v, t): kiv.prog.Vdecl }
    val newprog: PExpr = if (stepp) kiv.prog.Let(vdl, body0) else if (vdl.isEmpty) body0 else kiv.prog.Itllet(vdl, body0)
    val newphi = with_program(phi, newprog)
    state.setSt_obj(Tlseq(env, newphi))
  }

  // ------------------------------------------------------------------------------------------
  // the lemma of compositions with exception specifications

  /**
   * The first program of a composition is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_excrg_box_comp_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> ([: $vl2 | $Rely, $Guar, $INV, $alpha1; $beta] ($Phi; $esl) -> [: $vl2 | $Rely, $Guar, $INV, $alpha2; $beta] ($Phi; $esl))""")
  lazy val excrg_box_comp_lem0 = prims_dnf(prims_lem("rgbox exc comp lem", pv_excrg_box_comp_lem))
  def excrg_box_comp_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = excrg_box_comp_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      excrg_box_comp_lem0.prims_upfun(state, mt, rulestate)
    }

  /**
   * The first program of a composition is replaced by one whose runs are runs of it; the rule works below the lemma.
   */
  private lazy val pv_excrg_dia_comp_lem: PatExpr = Parse.parse_patexpr("""    (all Boolvar. [: | [PL ([: $vl2 | $alpha2] -> [: $vl2 | $alpha1])]; [PL Boolvar]])
             -> (\<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha1; $beta \> ($Phi; $esl) -> \<: $vl2 | $Rely, $Guar, $INV, $Run, $alpha2; $beta \> ($Phi; $esl))""")
  lazy val excrg_dia_comp_lem0 = prims_dnf(prims_lem("rgdia exc comp lem", pv_excrg_dia_comp_lem))
  def excrg_dia_comp_lem_fun(ruf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      val (downstate, mt) = excrg_dia_comp_lem0.prims_downfun(state)
      val rulestate = ruf(downstate)
      excrg_dia_comp_lem0.prims_upfun(state, mt, rulestate)
    }
}
