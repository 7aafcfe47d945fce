/*
 * Builds restricted copies of a structured sequent by filtering its four antecedent lists (anteqs,
 * antpreds, antothers, antdls) and four succedent lists (suceqs, sucpreds, sucothers, sucdls). The
 * trait can only be mixed into Structseq, so every method reads the receiver's lists directly. The
 * plain restrictions return a Structseq. The temporal ones first build a base Structseq. They then
 * derive extra formulas from the bodies of alwp formulas in antdls and evp formulas in sucdls,
 * pass those to convertAntSucfmasToStructseq, and merge the result with strseq_optunion, which
 * supplies their Option result.
 */
package kiv.simplifier

import kiv.expr._
import kiv.tl.TLFct
import kiv.util.Primitive._
import kiv.expr.FormulaPattern._

import kiv.simplifier.SimpUsedEnv.convertAntSucfmasToStructseq

trait StrseqRestrictStructseq {
  this: Structseq =>
  /**
   * Applies one predicate to all eight lists. If every filtered list equals its original, the
   * receiver itself is returned, so a new Structseq is allocated only when some formula was
   * actually dropped.
   */
  def filter_strseq(filter: Expr => Boolean): Structseq = {
    val Structseq(o_anteqs, o_antpreds, o_antothers, o_antdls, o_suceqs, o_sucpreds, o_sucothers, o_sucdls) = this
    val r_anteqs = o_anteqs.filter(filter)
    val r_antpreds = o_antpreds.filter(filter)
    val r_antothers = o_antothers.filter(filter)
    val r_antdls = o_antdls.filter(filter)
    val r_suceqs = o_suceqs.filter(filter)
    val r_sucpreds = o_sucpreds.filter(filter)
    val r_sucothers = o_sucothers.filter(filter)
    val r_sucdls = o_sucdls.filter(filter)
    if(!(o_anteqs == r_anteqs && o_antpreds == r_antpreds && o_antothers == r_antothers &&
      o_antdls == r_antdls && o_suceqs == r_suceqs && o_sucpreds == r_sucpreds &&
      o_sucothers == r_sucothers && o_sucdls == r_sucdls)) new Structseq(r_anteqs, r_antpreds, r_antothers, r_antdls, r_suceqs, r_sucpreds, r_sucothers, r_sucdls) else this
  }
  def restrict_strseq_cond(frmvars: List[Xov]): Structseq = {
    // A formula survives only if unprimedplfmap holds and it shares no variable with frmvars. Only
    // the eq and pred lists are filtered this way; the others and dls lists become empty.
    def unchanged_condp(phi: Expr) = phi.unprimedplfmap && disjoint_eq(frmvars, phi.vars)
    new Structseq(this.anteqs.filter(unchanged_condp), this.antpreds.filter(unchanged_condp), List(), List(),
          this.suceqs.filter(unchanged_condp), this.sucpreds.filter(unchanged_condp), List(), List())
  }
  def restrict_strseq_let(locvars:List[Xov]): Structseq =
  {
    // With no local variables nothing can clash, so the filter pass is skipped and the receiver is
    // returned unchanged.
    if(locvars.nonEmpty) filter_strseq(x=>x.freevars_are_disjoint_from(locvars)) else this
  }


  def restrict_nonasgv(asgvars: List[Xov]): Structseq = {
    // filterNot of "not disjoint" keeps exactly the eqs and preds whose variables avoid every
    // asgvar. The others and dls lists are emptied, as in restrict_strseq_cond.
    new Structseq(this.anteqs.filterNot((x: Expr) => disjoint_eq(asgvars, x.vars) == false),
      this.antpreds.filterNot((x: Expr) => disjoint_eq(asgvars, x.vars) == false),
      List(), List(), this.suceqs.filterNot((x: Expr) => disjoint_eq(asgvars, x.vars) == false),
      this.sucpreds.filterNot((x: Expr) => disjoint_eq(asgvars, x.vars) == false),
      List(), List())
  }

  def restrict_strseq_init: Option[Structseq] = {
    val strseq = new Structseq(this.anteqs.filter(_.tl_condp), this.antpreds.filter(_.tl_condp),
      this.antothers.filter(_.tl_condp), List(),
      this.suceqs.filter(_.tl_condp), this.sucpreds.filter(_.tl_condp),
      this.sucothers.filter(_.tl_condp), List())
    // An antecedent alw body is split into conjuncts. For example, alw(a ∧ b) contributes a and b,
    // each only if tl_condp holds.
    val alwbodies = FlatMap((alw: Expr) => alw.fma.split_conjunction.filter(_.tl_condp), this.antdls.filter(_.alwp))
    // Succedent ev bodies are split into disjuncts instead and passed as the succedent list, the
    // second argument.
    val evbodies = FlatMap((ev: Expr) => ev.fma.split_disjunction.filter(_.tl_condp), this.sucdls.filter(_.evp))
    strseq.strseq_optunion(convertAntSucfmasToStructseq(alwbodies, evbodies, true, false))
  }

  def restrict_strseq_next: Option[Structseq] = {
    val (alw, ev) = (this.antdls.filter(_.alwp), this.sucdls.filter(_.evp))
    // The alw and ev formulas themselves stay in the result alongside their bodies.
    val strseq = Structseq(List(), List(), List(), alw, List(), List(), List(), ev)
    // Bodies of wnxp or snxp formulas are unwrapped too: antecedent bodies join the alw bodies,
    // succedent bodies join the ev bodies.
    val (alwandnext, evandnext) = ((alw ::: this.antdls.filter(x => x.wnxp || x.snxp)).map(_.fma),
      (ev :::  this.sucdls.filter(x => x.wnxp || x.snxp)).map(_.fma))
    strseq.strseq_optunion(convertAntSucfmasToStructseq(alwandnext, evandnext, true, false))
  }

  def restrict_strseq_subtrace: Option[Structseq] = {
    val (alwfmas, evfmas) = (this.antdls.filter(_.alwp), this.sucdls.filter(_.evp))
    val strseq = Structseq(this.anteqs.filter(_.rigidplfmap), this.antpreds.filter(_.rigidplfmap),
      this.antothers.filter(_.rigidplfmap), this.antdls.filter(_.tl_staticp),
      this.suceqs.filter(_.rigidplfmap), this.sucpreds.filter(_.rigidplfmap),
      this.sucothers.filter(_.rigidplfmap), this.sucdls.filter(_.tl_staticp))

    // Each conjunct of an alw body is kept as Alw(x) when unprimedplfmap holds. A tl_steptaup
    // conjunct that is already an implication with premise Neg(Laststep) is also wrapped directly.
    // Any other tl_steptaup conjunct is first turned into a not-last implication, and remaining
    // conjuncts are dropped.
    val (alwres, evres) = (FlatMap((alw: Expr) => FlatMap((x: Expr) =>
          if (x.unprimedplfmap) List[Expr](Alw(x))
          else if (x.tl_steptaup) if(x.impp && x.fma1 == Neg(Laststep)) List[Expr](Alw(x))
          else {List[Expr](Alw(TLFct.mk_not_last_imp(x)))} else List[Expr](), alw.fma.split_conjunction), alwfmas),
      FlatMap((ev: Expr) => FlatMap((x: Expr) =>
        if (x.unprimedplfmap) List[Expr](Alw(x.negate))
        else if (x.tl_steptaup) List[Expr](Alw(TLFct.mk_not_last_imp(x.negate))) else List[Expr](), ev.fma.split_disjunction), evfmas))
    // Ev disjuncts were negated above, so both result lists belong in the antecedent and the
    // succedent argument is empty.
    val alwevabs = alwres ::: evres

    strseq.strseq_optunion(convertAntSucfmasToStructseq(alwevabs, List(), true, false))
  }

  /**
   * Keeps rigidplfmap formulas from the plain lists and tl_staticp formulas from the dls lists.
   * This is the same base that subtrace and infix build.
   */
  def restrict_strseq_static: Structseq = Structseq(this.anteqs.filter(_.rigidplfmap),
      this.antpreds.filter(_.rigidplfmap), this.antothers.filter(_.rigidplfmap), this.antdls.filter(_.tl_staticp),
      this.suceqs.filter(_.rigidplfmap), this.sucpreds.filter(_.rigidplfmap),
      this.sucothers.filter(_.rigidplfmap), this.sucdls.filter(_.tl_staticp))

  def restrict_strseq_infix: Option[Structseq] = {
    val (alwfmas, evfmas) = (this.antdls.filter(_.alwp), this.sucdls.filter(_.evp))
    val strseq = Structseq(this.anteqs.filter(_.rigidplfmap), this.antpreds.filter(_.rigidplfmap),
      this.antothers.filter(_.rigidplfmap), this.antdls.filter(_.tl_staticp),
      this.suceqs.filter(_.rigidplfmap), this.sucpreds.filter(_.rigidplfmap),
      this.sucothers.filter(_.rigidplfmap), this.sucdls.filter(_.tl_staticp))

    // This works like restrict_strseq_subtrace, but it tests tl_wtaup instead of tl_steptaup. Each
    // surviving formula is added twice, once bare and once under Alw, so it holds both now and in
    // all later states.
    val (splitalwfmas, splitevfmas) = (
      FlatMap((alw: Expr) => FlatMap((x: Expr) =>
        if (x.unprimedplfmap) List[Expr](x, Alw(x))
        else if(x.tl_wtaup) if(x.impp && x.fma1 == Neg(Laststep)) {
          List[Expr](x, Alw(x))} else
            {val not_last_imp_psi = TLFct.mk_not_last_imp(x)
             List[Expr](not_last_imp_psi,
              Alw(not_last_imp_psi))} else List[Expr](), alw.fma.split_conjunction), alwfmas),

      FlatMap((ev: Expr) => FlatMap((x: Expr) =>
        if (x.unprimedplfmap) List[Expr](x.negate, Alw(x.negate))
        else if(x.tl_wtaup) {
          val not_last_imp_neg_psi = TLFct.mk_not_last_imp(x.negate)
          List[Expr](not_last_imp_neg_psi, Alw(not_last_imp_neg_psi))} else List[Expr](), ev.fma.split_disjunction), evfmas)
    )

    val splitfmas = splitalwfmas ::: splitevfmas
    strseq.strseq_optunion(convertAntSucfmasToStructseq(splitfmas, List(), true, false))
  }

  def restrict_strseq_prefix: Option[Structseq] = {
    val (alwfmas, evfmas) = (this.antdls.filter(_.alwp), this.sucdls.filter(_.evp))
    // The base uses unprimedplfmap rather than rigidplfmap, so it admits more plain formulas than
    // the infix base does. The splitting of alw and ev bodies below is identical to
    // restrict_strseq_infix.
    val strseq = Structseq(this.anteqs.filter(_.unprimedplfmap), this.antpreds.filter(_.unprimedplfmap),
      this.antothers.filter(_.unprimedplfmap), this.antdls.filter(_.tl_staticp),
      this.suceqs.filter(_.unprimedplfmap), this.sucpreds.filter(_.unprimedplfmap),
      this.sucothers.filter(_.unprimedplfmap), this.sucdls.filter(_.tl_staticp))
    val (alwres, evres) = (FlatMap((alw: Expr) => FlatMap((x: Expr) =>
      if (x.unprimedplfmap) List[Expr](x, Alw(x))
      else if(x.tl_wtaup) {if(x.impp && x.fma1 == Neg(Laststep)) List[Expr](x, Alw(x))
      else {
        val not_last_imp_psi = TLFct.mk_not_last_imp(x)
        List[Expr](not_last_imp_psi, Alw(not_last_imp_psi))}} else List[Expr](), alw.fma.split_conjunction), alwfmas),

      FlatMap((ev: Expr) => FlatMap((x: Expr) =>
        if (x.unprimedplfmap) List[Expr](x.negate, Alw(x.negate))
        else if(x.tl_wtaup) {
          val not_last_imp_neg_psi = TLFct.mk_not_last_imp(x.negate)
          List[Expr](not_last_imp_neg_psi, Alw(not_last_imp_neg_psi))} else List[Expr](), ev.fma.split_disjunction), evfmas)
    )
    val alwevabs = alwres ::: evres
    strseq.strseq_optunion(convertAntSucfmasToStructseq(alwevabs, List(), true, false))
  }

  def restrict_strseq_postfix: Option[Structseq] = {


    // Unlike the other temporal restrictions, the alw and ev formulas themselves stay in the base
    // next to the static ones.
    val strseq1 = new Structseq(this.anteqs.filter(_.rigidplfmap),
      this.antpreds.filter(_.rigidplfmap),
      this.antothers.filter(_.rigidplfmap),
      this.antdls.filter(x => x.tl_staticp || x.alwp),
      this.suceqs.filter(_.rigidplfmap),
      this.sucpreds.filter(_.rigidplfmap),
      this.sucothers.filter(_.rigidplfmap),
      this.sucdls.filter(x => x.tl_staticp || x.evp))


    // bodies of the always/eventually formulas
    val okstrseq2 = convertAntSucfmasToStructseq(this.antdls.filter(_.alwp).map(_.fma),
      this.sucdls.filter(_.evp).map(_.fma), true, false)

    // Here the bodies are added whole, without splitting or filtering.
    strseq1.strseq_optunion(okstrseq2)
  }

}
