package kiv.tl

import kiv.expr._
import kiv.instantiation.{FindInstsBasic, Instlist}
import kiv.mvmatch._
import kiv.mvmatch.Mv.MVMatch
import kiv.rewrite.Simpllist
import kiv.rule.{Emptyarg, Namearg, Rulearg, Rulearglist}
import kiv.signature.GlobalSig
import kiv.tl.Param.{InstandRXvl, LTLMT, Paramfun}
import kiv.util._
import kiv.util.Basicfuns.fail

/**
 * The combinators that compose the rule functions of the calculus, and the constructors of rules
 * from pattern lemmas.
 *
 * A rule function (rfun) maps a state to the state after one equivalence transformation of its
 * object; it fails (Basicfuns.fail, i.e. throws Failure) when it does not apply. The combinators
 * compose such functions: in sequence (rfun_seq*), as alternatives (rfun_or*), optionally
 * (rfun_try*, rfun_opt, rfun_post*), by the head operator of the formula (hrfun_or), or repeated
 * (rfun_plus).
 */
object OperatorFct {

  /** Runs f; on failure (Failure) runs g. */
  private def orfail[A](f: => A, g: => A): A =
    try f catch { case Failure => g }

  // ---------------------------------------------------------------------------------------------
  // basic rule functions

  /** Leaves the state as it is. */
  def rfun_skip[A](state: Tlstate[A]): Tlstate[A] = state

  /** Never applies. */
  def rfun_abort(state: Tlstate[Tlseq]): Tlstate[Tlseq] = fail()

  // ---------------------------------------------------------------------------------------------
  // sequencing

  /** f, then g on its result; both must apply. */
  def rfun_seq2(f: Tlstate[Tlseq] => Tlstate[Tlseq], g: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => g(f(state))

  /** All functions in order; all must apply. */
  def rfun_seq(fs: List[Tlstate[Tlseq] => Tlstate[Tlseq]]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => fs.foldLeft(state)((st, f) => f(st))

  /**
   * f, then the post-processing g on its result; g must apply (used where g normalises what f
   * produced, e.g. calc-dnf after a step).
   */
  def rfun_seqpost2(f: Tlstate[Tlseq] => Tlstate[Tlseq], g: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => g(f(state))

  /** f, then g if it applies (f must apply). */
  def rfun_post2(f: Tlstate[Tlseq] => Tlstate[Tlseq], g: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => { val st1 = f(state); orfail(g(st1), st1) }

  /**
   * The post function of rfun_post_lazy, built only when it is needed: callers give it as a
   * rule function (evaluated lazily) or as a thunk.
   */
  final class PostLazyArg(val thunk: () => (Tlstate[Tlseq] => Tlstate[Tlseq]))
  object PostLazyArg {
    implicit def fromRfun(f: => (Tlstate[Tlseq] => Tlstate[Tlseq])): PostLazyArg = new PostLazyArg(() => f)
    implicit def fromThunk(f: () => (Tlstate[Tlseq] => Tlstate[Tlseq])): PostLazyArg = new PostLazyArg(f)
  }

  /** As rfun_post2, with g given lazily (for recursive definitions of vals). */
  def rfun_post_lazy(f: Tlstate[Tlseq] => Tlstate[Tlseq], g: PostLazyArg): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => { val st1 = f(state); orfail(g.thunk()(st1), st1) }

  /** rfun_post_lazy with curried arguments. */
  def rfun_post_lazy(f: Tlstate[Tlseq] => Tlstate[Tlseq])(g: => (Tlstate[Tlseq] => Tlstate[Tlseq])): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => { val st1 = f(state); orfail(g(st1), st1) }

  /** f if it applies, then g (g must apply). */
  def rfun_pre2(f: Tlstate[Tlseq] => Tlstate[Tlseq], g: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => g(orfail(f(state), state))

  /** f if it applies, then g if it applies: never fails. */
  def rfun_try2(f: Tlstate[Tlseq] => Tlstate[Tlseq], g: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => { val st1 = orfail(f(state), state); orfail(g(st1), st1) }

  /** f if it applies, else the state unchanged. */
  def rfun_opt(f: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => orfail(f(state), state)

  def rfun_try(f: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] = rfun_opt(f)

  /** f at least once, then as long as it applies. */
  def rfun_plus(f: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      var st = f(state)
      var go = true
      while (go) {
        try { st = f(st) } catch { case Failure => go = false }
      }
      st
    }

  /** f as long as it applies (possibly never). */
  def rfun_star(f: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    rfun_opt(rfun_plus(f))

  // ---------------------------------------------------------------------------------------------
  // alternatives

  /** f, or g if f does not apply. */
  def rfun_or2(f: Tlstate[Tlseq] => Tlstate[Tlseq], g: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => orfail(f(state), g(state))

  /** The first function that applies. */
  def rfun_or1(fs: List[Tlstate[Tlseq] => Tlstate[Tlseq]]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) => {
      def loop(l: List[Tlstate[Tlseq] => Tlstate[Tlseq]]): Tlstate[Tlseq] = l match {
        case Nil => fail()
        case f :: rest => orfail(f(state), loop(rest))
      }
      loop(fs)
    }

  def rfun_or(fs: List[Tlstate[Tlseq] => Tlstate[Tlseq]]): Tlstate[Tlseq] => Tlstate[Tlseq] = rfun_or1(fs)

  /** The first function that applies, tried only when the formula passes the test. */
  def rfun_or_testexpr(tst: Expr => Boolean, fs: List[Tlstate[Tlseq] => Tlstate[Tlseq]]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    (state: Tlstate[Tlseq]) =>
      if (tst(state.st_obj.tlseq_expr)) rfun_or1(fs)(state) else fail()

  /**
   * Dispatch by the head operator of the formula: the functions registered under its hash value
   * are tried in order (then those under hashval_none); fails if none applies.
   */
  def hrfun_or(hfs: List[(Hashval, Tlstate[Tlseq] => Tlstate[Tlseq])]): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    val table: Map[String, List[Tlstate[Tlseq] => Tlstate[Tlseq]]] =
      hfs.groupBy(_._1.hashval_string).map { case (k, l) => (k, l.map(_._2)) }
    (state: Tlstate[Tlseq]) => {
      val hash = tlseq_hash(state.st_obj.tlseq_expr)
      val funs = table.getOrElse(hash.hashval_string, Nil) ++
        (if (hash.hashval_string == Hashval.hashval_none.hashval_string) Nil
         else table.getOrElse(Hashval.hashval_none.hashval_string, Nil))
      rfun_or1(funs)(state)
    }
  }

  /** The hash value of a formula: its connective, quantifier, temporal operator or program construct. */
  def tlseq_hash(phi: Expr): Hashval =
    try phi.rw_hash_string_ext catch { case Failure => Hashval.hashval_none }

  // ---------------------------------------------------------------------------------------------
  // the steps of a normal form computation

  /**
   * The step of a normal form computation for a connective whose normal form is a disjunction of
   * existentials (dnf): the lemma function lemf normalises the parts; then the first of the cases
   * false, disjunction, existential and the rest that applies (none may apply: then the result of
   * lemf is the normal form).
   */
  def step_calc_ex_fun(lemf: Tlstate[Tlseq] => Tlstate[Tlseq], falsef: Tlstate[Tlseq] => Tlstate[Tlseq],
                       disf: Tlstate[Tlseq] => Tlstate[Tlseq], exf: Tlstate[Tlseq] => Tlstate[Tlseq],
                       restf: Tlstate[Tlseq] => Tlstate[Tlseq]): Tlstate[Tlseq] => Tlstate[Tlseq] =
    rfun_seq2(lemf, rfun_opt(rfun_or1(List(falsef, disf, exf, restf))))

  // The dual step for conjunctive normal forms is Step.step_calc_all_fun.

  // ---------------------------------------------------------------------------------------------
  // traversals (strategy functions)

  /**
   * Applies f at the leaves of the structure that the traversal function travf descends into
   * (e.g. the conjuncts of a conjunction): where travf applies, it runs the traversal on the
   * parts, elsewhere f.
   */
  def sfun_traverse(travf: (Tlstate[Tlseq] => Tlstate[Tlseq]) => (Tlstate[Tlseq] => Tlstate[Tlseq]))
                   (f: => (Tlstate[Tlseq] => Tlstate[Tlseq])): Tlstate[Tlseq] => Tlstate[Tlseq] = {
    lazy val self: Tlstate[Tlseq] => Tlstate[Tlseq] =
      (state: Tlstate[Tlseq]) => orfail(travf(self)(state), f(state))
    self
  }

  /** sfun_traverse with both arguments in one list (the DummyImplicit keeps the erasures apart). */
  def sfun_traverse(travf: (Tlstate[Tlseq] => Tlstate[Tlseq]) => (Tlstate[Tlseq] => Tlstate[Tlseq]),
                    f: => (Tlstate[Tlseq] => Tlstate[Tlseq]))(implicit d: DummyImplicit): Tlstate[Tlseq] => Tlstate[Tlseq] =
    sfun_traverse(travf)(f)

  // ---------------------------------------------------------------------------------------------
  // rules

  def r_or2[A, B](rule1: Tlrule[A, B], rule2: Tlrule[A, B]): Tlrule[A, B] =
    Tlrule[A, B](rule1.r_hash, rule1.r_name,
      (state: Tlstate[A]) => orfail(Genrule.r_test(rule1, state), Genrule.r_test(rule2, state)))

  def r_seq2[A, B, C](rule1: Tlrule[A, B], rule2: Tlrule[B, C]): Tlrule[A, C] =
    Tlrule[A, C](rule1.r_hash, rule1.r_name,
      (state: Tlstate[A]) => {
        val opts1 = Genrule.r_test(rule1, state)
        opts1.map { case (name, appf) => (name, () => Genrule.r_apply(rule2, appf())) }
      })

  /** The options of all rules that apply (each rule stands for the formula given with it). */
  def r_choose[A, B](rulesfmas: List[(Tlrule[A, B], Expr)]): Tlrule[A, B] =
    Tlrule[A, B](Hashval.hashval_none, "choose",
      (state: Tlstate[A]) => {
        val opts = rulesfmas.flatMap { case (rule, _) => orfail(Genrule.r_test(rule, state), Nil) }
        if (opts.isEmpty) fail() else opts
      })

  /** The rule of a context formula psi used as a lemma (its free variables stay fixed). */
  def r_ctxtlem(name: String, psi: Expr): Tlrule[Tlseq, Tlseq] =
    Genrule.primrule_to_rule(primr_lem(name, psi, Nil))

  /** The rule argument that records the chosen option name with the given argument. */
  def mkruleoption(name: String, arg: Rulearg): Rulearg =
    if (arg.emptyargp) Namearg(name) else Rulearglist(List(Namearg(name), arg))

  // ---------------------------------------------------------------------------------------------
  // rules from pattern lemmas

  /** The metavariable of the environment of a Tlseq pattern. */
  val envmv: Exprmv = Exprmv(Symbol("$env"), GlobalSig.bool_type)

  /** The two sides of a lemma pattern "lhs <-> rhs" (or "lhs -> rhs"). */
  def lem_sides(lem: PatExpr): (PatExpr, PatExpr) =
    if (lem.patapp && lem.pattermlist.length == 2 && (lem.patfct match {
          case InstOp(rop, _) => rop == GlobalSig.equiv_rop || rop == GlobalSig.imp_rop
          case _ => false }))
      (lem.pattermlist.head, lem.pattermlist.tail.head)
    else throw Typeerror(List("tl lemma is no equivalence: " + lem))

  private def pathash(p: PatExpr): Hashval =
    try p.rw_hash_string_ext_patexpr catch { case _: Throwable => Hashval.hashval_none }

  /** A rule from a pattern for the input and one for the output and a parameter function. */
  def pprimrule(name: String, inpat: PatTlseq, outpat: PatTlseq, sparam: Paramfun): Primtlrule[Tlseq, Tlseq, LTLMT] =
    Primtlrule[Tlseq, Tlseq, LTLMT](name,
      (state: Tlstate[Tlseq]) => {
        val mt = inpat.patmatch(state.st_obj, Mv.newMVMatch())
        sparam(state, mt)
      },
      (state: Tlstate[Tlseq], mt: LTLMT) => state.setSt_obj(outpat.apply_patmatch(mt)),
      pathash(inpat.pattlseq_expr))

  /** The rule of a pattern lemma "lhs <-> rhs" with a parameter function. */
  def primr_pmlem(name: String, lem: PatExpr, sparam: Paramfun): Primtlrule[Tlseq, Tlseq, LTLMT] = {
    val (lhs, rhs) = lem_sides(lem)
    pprimrule(name, PatTlseq(envmv, lhs), PatTlseq(envmv, rhs), sparam)
  }

  /** The rule of a pattern lemma "lhs <-> rhs" whose right side is bound by the left. */
  def primr_mlem(name: String, lem: PatExpr): Primtlrule[Tlseq, Tlseq, LTLMT] =
    primr_pmlem(name, lem, Param.noparam)

  /** primr_mlem, and then the post-processing prefun on the result if it applies. */
  def primr_mlem_pre(name: String, lem: PatExpr, postf: Tlstate[Tlseq] => Tlstate[Tlseq]): Primtlrule[Tlseq, Tlseq, LTLMT] =
    Genrule.primr_update_res(postf, primr_mlem(name, lem))

  def primr_pmlem_pre(name: String, lem: PatExpr, sparam: Paramfun,
                      postf: Tlstate[Tlseq] => Tlstate[Tlseq]): Primtlrule[Tlseq, Tlseq, LTLMT] =
    Genrule.primr_update_res(postf, primr_pmlem(name, lem, sparam))

  /**
   * The rule of a formula used as a lemma with instantiable free variables (all of them but
   * fixedvars). For "A -> B" (or "A <-> B") a formula phi that is an instance of A becomes
   * "phi and B" instantiated (which is equivalent, as A -> B holds); any other lemma psi turns an
   * instance of psi into true.
   */
  def primr_lem(name: String, lem: Expr, fixedvars: List[Xov] = Nil): Primtlrule[Tlseq, Tlseq, InstandRXvl] = {
    val lemvars = Primitive.detdifference(lem.free, fixedvars)
    val (prem, concl, impp) =
      if (lem.impp || lem.equivp) (lem.fma1, lem.fma2, true) else (lem, GlobalSig.true_op, false)
    Primtlrule[Tlseq, Tlseq, InstandRXvl](name,
      (state: Tlstate[Tlseq]) => {
        val inst = FindInstsBasic.match_term(lemvars, prem, state.st_obj.tlseq_expr, Simpllist.null_acilist())
        val bound = lemvars.filter(inst.subst.contains)
        (inst, (bound, Primitive.detdifference(lemvars, bound)))
      },
      (state: Tlstate[Tlseq], arg: InstandRXvl) => {
        val (inst, _) = arg
        val Tlseq(env, phi) = state.st_obj
        val concl0 = concl.inst(inst.subst)(inst.tysubst)(true)(false)
        val phi0 = if (impp) Exprfuns.mkcon(phi, concl0) else GlobalSig.true_op
        state.setSt_obj(Tlseq(env, phi0))
      },
      try prem.rw_hash_string_ext catch { case Failure => Hashval.hashval_none })
  }
}
