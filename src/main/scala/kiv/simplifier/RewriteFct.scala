/*
 * Builds and maintains the two lookup tables of the context rewriting simplifier: a rewrite index
 * from signature entries to rewrite lemmas, and an unfold table from recursively defined
 * operations to their defining lemmas. The Systeminfo methods at the end call the RewriteFct
 * generators or adjusters and store the result with setSysdatas. The generators classify each
 * lemma with the Seq predicates (is_rewrite_seq, select_rewrite_entries), and the hash-string
 * traits give fixed keys for programs, patterns and formula heads. The adjusters build a fresh
 * table, so the one already stored is not mutated; add_entries mutates only that fresh copy.
 */
package kiv.simplifier


import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.Hashval._
import kiv.signature.Sigentry
import kiv.proof._
import kiv.expr._
import kiv.prog._
import kiv.kivstate._
import kiv.util.{Hashval, StringFct, Typeerror}
import kiv.signature._
import kiv.mvmatch._
import kiv.lemmabase._

import scala.collection.mutable.HashMap

object RewriteFct {

  /**
   * The index entries of the rewrite lemmas among lemmas: a rule is indexed under the head of its
   * left side; an equation is also indexed under the head of its right side, for use from right to
   * left. Lemmas that are no rewrite rules give no entry.
   */
  private def rewrite_entries(specname: String, instname: String, lemmas: List[Lemmainfo0]): List[(Sigentry, RewriteLemmaEntry)] =
    // Each lemma is handled on its own, so a lemma whose classification or key selection fails
    // adds no entries and does not stop the rest, because the outer orl yields Nil for it.
    lemmas.flatMap { linfo =>
      val seq = linfo.thelemma
      orl({
        if (!seq.is_rewrite_seq) Nil
        else {
          // A lemma counts as an AC rule (acip) when either an associativity or a commutativity
          // form can be extracted; if the lookup itself fails, orl treats it as absent.
          val assocp = orl(seq.optget_assocseq.isDefined, false)
          val commp = orl(seq.optget_commseq.isDefined, false)
          val acip = assocp || commp
          def entry(rtl: Boolean) = RewriteLemmaEntry(specname, instname, linfo.lemmaname, seq, acip, assocp, commp, false, false, rtl)
          val ltr = orl(seq.select_rewrite_entries(false), List[Sigentry]()).map(se => (se, entry(false)))
          // Only equations (weak rewrite sequents) get right-to-left entries; equivalences and
          // literal rules are indexed left to right only. For example, ⊢ f(x) = g(x) is indexed
          // under the keys of f(x) and g(x), while ⊢ p(x) ↔ q(x) is indexed only under the key of
          // p(x).
          val rtl = if (seq.is_weak_rewrite_seq) orl(seq.select_rewrite_entries(true), List[Sigentry]()).map(se => (se, entry(true))) else Nil
          ltr ::: rtl
        }
      }, Nil)
    }

  /**
   * Entries of every instance base in a specification base carry that base's specification name
   * and the instance's name, which the adjusters later use to find and remove them.
   */
  private def spec_entries(sb: Speclemmabase): List[(Sigentry, RewriteLemmaEntry)] =
    sb.speclbbases.flatMap(ilb => rewrite_entries(sb.speclbname, ilb.instlbname, ilb.instlbbase.theseqlemmas))

  /**
   * Mutates ht in place: each new entry is prepended and the list is re-sorted by the ordering of
   * RewriteLemmaEntry, so the order of a bucket does not depend on the order in which lemmas were
   * added.
   */
  private def add_entries(ht: HashMap[Sigentry, List[RewriteLemmaEntry]], entries: List[(Sigentry, RewriteLemmaEntry)]): Unit =
    for ((se, e) <- entries) ht(se) = (e :: ht.getOrElse(se, Nil)).sorted

  /**
   * Returns a new table and leaves ht unchanged. A key whose list becomes empty after filtering is
   * dropped instead of being kept with Nil, so every stored list is non-empty.
   */
  private def remove_entries(ht: HashMap[Sigentry, List[RewriteLemmaEntry]], p: RewriteLemmaEntry => Boolean): HashMap[Sigentry, List[RewriteLemmaEntry]] = {
    val res = new HashMap[Sigentry, List[RewriteLemmaEntry]]()
    for ((se, es) <- ht) { val rest = es.filterNot(p); if (rest.nonEmpty) res(se) = rest }
    res
  }

  /**
   * The key pairs the operation with recdefrank, so definitions of the same operation at different
   * ranks stay separate.
   */
  private def unfold_entries(specname: String, instname: String, recdefs: List[RecDef]): List[((kiv.spec.AnyDefOp, Int), UnfoldLemmaEntry)] =
    recdefs.map(rd => ((rd.recdefop, rd.recdefrank), UnfoldLemmaEntry(specname, instname, rd.recdeflemmanames, rd.recdefcalledops)))

  private def spec_unfold_entries(sb: Speclemmabase): List[((kiv.spec.AnyDefOp, Int), UnfoldLemmaEntry)] =
    sb.speclbbases.flatMap(ilb => unfold_entries(sb.speclbname, ilb.instlbname, ilb.instlbrecdefs))

  /**
   * The unfold table: for each recursively defined operation and its number of arguments the
   * lemmas that define it. The unit's own definitions (toprecdefs, with empty specification and
   * instance names) come first; an operation defined twice keeps its first entry.
   */
  def generate_unfold_hashtable(toprecdefs: List[RecDef], spec_bases: List[Speclemmabase]): HashMap[(kiv.spec.AnyDefOp, Int), UnfoldLemmaEntry] = {
    // The unit's own definitions are concatenated before those of the specifications, so the
    // contains test in the loop lets them take precedence over a specification defining the same
    // (operation, rank) key.
    val ht = new HashMap[(kiv.spec.AnyDefOp, Int), UnfoldLemmaEntry]()
    for ((key, entry) <- unfold_entries("", "", toprecdefs) ::: spec_bases.flatMap(spec_unfold_entries))
      if (!ht.contains(key)) ht(key) = entry
    ht
  }

  /**
   * Replaces the unfold entries of a changed specification base (the first of the pair) by those
   * of its new version; the given table is not changed.
   */
  def adjust_context_unfold_hashtable_specbase(uht: HashMap[(kiv.spec.AnyDefOp, Int), UnfoldLemmaEntry],
                                               diff_pair: (Speclemmabase, Speclemmabase)): HashMap[(kiv.spec.AnyDefOp, Int), UnfoldLemmaEntry] = {
    val (oldsb, newsb) = diff_pair
    val res = new HashMap[(kiv.spec.AnyDefOp, Int), UnfoldLemmaEntry]()
    // Every entry of the old specification is dropped, whatever its instance.
    for ((key, entry) <- uht if entry.specname != oldsb.speclbname) res(key) = entry
    // A key already held by another specification or by the unit keeps that entry. The new
    // specification only fills keys that are now free, so its entries can rank below ones that
    // came after it in the original generation order.
    for ((key, entry) <- spec_unfold_entries(newsb)) if (!res.contains(key)) res(key) = entry
    res
  }

  /**
   * The rewrite lemma index of the unit's own lemmas (with empty specification and instance names)
   * and of the lemmas of the used specifications.
   */
  def generate_rewrite_hashtable(base: Lemmabase, spec_bases: List[Speclemmabase]): HashMap[Sigentry, List[RewriteLemmaEntry]] = {
    // Own lemmas are stored with empty specification and instance names, which is what
    // adjust_context_rewrite_hashtable_base is called with for them.
    val ht = new HashMap[Sigentry, List[RewriteLemmaEntry]]()
    add_entries(ht, rewrite_entries("", "", base.theseqlemmas))
    spec_bases.foreach(sb => add_entries(ht, spec_entries(sb)))
    ht
  }

  /**
   * Replaces the entries of a changed specification base (the first of the pair) by those of its
   * new version (the second); the given table is not changed.
   */
  def adjust_context_rewrite_hashtable_specbase(ht: HashMap[Sigentry, List[RewriteLemmaEntry]],
                                                diff_pair: (Speclemmabase, Speclemmabase)): HashMap[Sigentry, List[RewriteLemmaEntry]] = {
    val (oldsb, newsb) = diff_pair
    // Matching is by specification name only, so entries of all instances of the old base are
    // removed before those of the new base are added.
    val res = remove_entries(ht, _.specname == oldsb.speclbname)
    add_entries(res, spec_entries(newsb))
    res
  }

  /**
   * Replaces the entries of the lemmas of old_base (stored with specification name specname and
   * instance name instname) by those of new_base; the given table is not changed.
   */
  def adjust_context_rewrite_hashtable_base(specname: String, instname: String, old_base: Lemmabase, new_base: Lemmabase,
                                            ht: HashMap[Sigentry, List[RewriteLemmaEntry]]): HashMap[Sigentry, List[RewriteLemmaEntry]] = {
    val oldnames = old_base.theseqlemmas.map(_.lemmaname)
    // Only lemmas named in old_base are removed. A lemma that exists only in new_base is added,
    // and one deleted from new_base disappears. A lemma kept under the same name is removed and
    // then re-added from its new form.
    val res = remove_entries(ht, e => e.specname == specname && e.instname == instname && oldnames.contains(e.lemmaname))
    add_entries(res, rewrite_entries(specname, instname, new_base.theseqlemmas))
    res
  }


  // Auxiliary definitions for context rewriting simplifier
  def make_rewrite_seq(conds_l: List[Expr], conds_r : List[Expr], form_left : Expr, form_right : Expr) : Seq = {
      // Builds the normalized rule: the succedent holds form_right guarded by the right
      // conditions. When there are left conditions, the antecedent holds one formula that combines
      // them with the right conditions and form_left; otherwise the antecedent is empty.
      val sucform = FormulaPattern.mkProgramGenericIf(conds_r,form_right, Nil)
      if (conds_l.isEmpty)
         return Seq(List(), List(sucform))
      else {
         val kante = FormulaPattern.mkProgramGenericIf(conds_r, form_left, conds_l)
         return Seq(List(kante), List(sucform))
      }
  }
}

trait RewriteFctPExpr {
  this: PExpr =>
  /**
   * Dispatches on the kind of PExpr; expressions and programs use their own key functions, and
   * every PAp shares one key.
   */
  def rw_hash_string : Hashval = this match {
    case e: Expr => e.rw_hash_string_ext
    case p: Prog => p.rw_hash_string_prog
    case _: PAp => hashval_pap
  }
}

trait RewriteFctProg {
  this: Prog =>
  /**
   * Each program constructor maps to a fixed constant, so the index distinguishes programs only by
   * their top constructor and ignores all arguments.
   */
  def rw_hash_string_prog : Hashval = this match {
    case Parasg1(_) => { hashval_parasg }
    case Comp(_,_) => { hashval_comp }
    case If0(_,_,_) => { hashval_if }
    case Itlif0(_,_,_) => { hashval_itlif }
    case While(_,_) => { hashval_while }
    case Itlwhile(_,_) => { hashval_itlwhile }
    case Call(_,_) => { hashval_call }
    case Bcall(_,_,_) => { hashval_bcall }
    case Let(_,_) => { hashval_let }
    case Itllet(_,_) => { hashval_itllet }
    case MatchProg(_,_) => { hashval_matchprog }
    // The Abort case has to come before the general Choose case; otherwise every choose would get
    // the full key. The same holds for Itlchoose below.
    case Choose(_,_,_,Abort) => { hashval_choose }
    case Choose(_,_,_,_) => { hashval_fullchoose }
    case Itlchoose(_,_,_,Abort) => { hashval_itlchoose }
    case Itlchoose(_,_,_,_) => { hashval_fullitlchoose }
    case Forall(_,_,_, opf) => { opf match {
                               case None => hashval_forall
                               case Some(true) => hashval_forall_fair
                               case Some(false) => hashval_forall_nfair}}
    case Skip => { hashval_skip }
    case Abort => { hashval_abort }
    case Pblocked => { hashval_pblocked }
    // The key combines precedence and fairness, giving ten distinct keys; for example, a non-fair
    // PrecLeft parallel maps to hashval_nfiparl.
    case ip:IntPar => { ip.precedence match {
      case PrecSame => if (ip.fair) hashval_ipar else hashval_nfipar
      case PrecLeft => if (ip.fair) hashval_iparl else hashval_nfiparl
      case PrecRight => if (ip.fair) hashval_iparr else hashval_nfiparr
      case PrecLeftBlocked => if (ip.fair) hashval_iparlb else hashval_nfiparlb
      case PrecRightBlocked => if (ip.fair) hashval_iparrb else hashval_nfiparrb}}
    case Spar(_,_) => { hashval_spar }
    case Apar(_,_) => { hashval_apar }
    case Rpar(_,_) => { hashval_rpar }
    case Await(_) => { hashval_await }
    case Por(_,_) => { hashval_por }
    case Itlpor(_,_) => { hashval_itlpor }
    case Loop(_,_) => { hashval_loop }
    case When(_) => { hashval_when }
    case Atomic(_,_,_) => { hashval_atomic }
    case Pstar(_) => { hashval_pstar }
    case Exprprog(_) => { hashval_exprprog }
    case TryCatch(_,_) => { hashval_try }
    case Throw0(_,_) => { hashval_throw }
    // Precall and ReturnProg have no key; fail lets callers that wrap the call in orl skip the
    // lemma.
    case Bcall(_,_,_) | When(_) | Precall(_,_) => fail
    case ReturnProg(_,_) => fail
    case Labeled3(_,_,_,_,_) => hashval_labeled
    case Annotated(_,_,_,_) => hashval_annotated

    // A ReturnAsg takes the key of the program it wraps. An expression in that position raises a
    // Typeerror instead of failing quietly.
    case ReturnAsg(_, b) => b match {
      case p: Prog => p.rw_hash_string_prog
      case ex: Expr => throw Typeerror("Illegal ReturnAsg with Expression in hashval computation")
      case _: PAp => hashval_pap
    }
  }
}

trait RewriteFctSeq {
  this: Seq =>
  /**
   * Requires exactly one succedent formula, with one outer implication stripped as conditions. It
   * accepts an equivalence if either side is a predicate, an equation, or such a formula under one
   * or two negations. It also accepts a bare predicate, or a negated predicate or equation. For
   * example, ⊢ c → ¬¬p(x) ↔ q accepts.
   */
  def is_weak_equiv_seq : Boolean = {
      suc.length == 1 &&
      {val phi = suc.head
       val psi = if (phi.impp) phi.fma2 else phi
       ((psi.equivp &&
         (psi.fma1.predp || psi.fma1.eqp ||
          psi.fma1.negp && ((psi.fma1.fma.predp || psi.fma1.fma.eqp) ||
            psi.fma1.fma.negp && (psi.fma1.fma.fma.predp || psi.fma1.fma.fma.eqp)) ||
          psi.fma2.predp || psi.fma2.eqp ||
          psi.fma2.negp && ((psi.fma2.fma.eqp || psi.fma2.fma.predp) ||
            psi.fma2.fma.negp && (psi.fma2.fma.fma.eqp || psi.fma2.fma.fma.predp)))) ||
        psi.predp ||
        psi.negp && (psi.fma.predp || psi.fma.eqp))}
  }

  /**
   * A stricter form of is_weak_equiv_seq: for an equivalence, only the left side is checked, and
   * it must satisfy oppredp, or satisfy oplitp under a negation.
   */
  def is_equiv_seq : Boolean = {
      suc.length == 1 &&
      {val phi = suc.head
       val psi = if (phi.impp) phi.fma2 else phi
       (psi.equivp &&
        (if (psi.fma1.negp) psi.fma1.fma.oplitp else psi.fma1.oppredp)
        || (psi.predp) || (psi.negp && (psi.fma.predp || (psi.fma.eqp))))
               }
   }

  /**
   * Accepts ⊢ t1 = t2 and ⊢ φ → t1 = t2 with a single succedent formula. These are the only rules
   * that are also indexed from right to left.
   */
  def is_weak_rewrite_seq : Boolean = {
    suc.length == 1 &&
    {val phi = suc.head
     val psi = if (phi.impp) phi.fma2 else phi
     psi.eqp}
  }

  def is_rewrite_seq : Boolean = {is_weak_rewrite_seq || is_weak_equiv_seq}

  def rw_left_seq : Expr = rw_formula.rw_left
  def rw_left_rest_seq : Expr = rw_formula.rw_left_rest
  def rw_right_seq : Expr = rw_formula.rw_right
  def rw_right_rest_seq : Expr = rw_formula.rw_right_rest

  /**
   * With rotp the rule is turned around: the right side (rw_right) becomes the side to match and
   * rw_right_rest the result, and both sets of conditions stay as they are.
   */
  def rw_normalize_seq(rotp: Boolean) : Seq = {
      val conds_l = rw_conditions_left
      val conds_r = rw_conditions_right
      val phi = rw_formula
      val left = if (rotp) phi.rw_right else phi.rw_left
      val right = if (rotp) phi.rw_right_rest else phi.rw_left_rest
      RewriteFct.make_rewrite_seq(conds_l, conds_r, left, right)
  }

  /**
   * True when the core formula, after one implication is stripped, is itself an implication, as in
   * ⊢ a → (b → c).
   */
  def is_weakening_simplifier_rule : Boolean = {
    suc.length == 1 &&
    {val phi = suc.head
     val psi = if (phi.impp) phi.fma2 else phi
     psi.impp
    }
  }

  /**
   * The antecedent formulas are the left conditions as a whole list; only the succedent premise is
   * split into conjuncts.
   */
  def rw_conditions_left : List[Expr]  = ant
  /**
   * Like rw_formula, this reads suc.head, so the sequent must have a succedent. Example: ⊢ x > 0 ∧
   * y > 0 → f(x) = y yields [x > 0, y > 0] here and f(x) = y as rw_formula.
   */
  def rw_conditions_right : List[Expr] = if (suc.head.impp) suc.head.fma1.split_conjunction else List()
  def rw_conditions : List[Expr] = rw_conditions_left ::: rw_conditions_right
  def rw_formula : Expr = if (suc.head.impp) suc.head.fma2 else suc.head

  /**
   * An empty antecedent or succedent makes the inner fail, which orl turns into false; only the
   * first formula of the chosen side is tested.
   */
  def rw_dllemma_seqp(antp: Boolean) : Boolean = {
    orl({val fmas = if (antp) ant else suc
         if (fmas != Nil) {val phi = fmas.head
                           phi.rw_dllemma_fma_allp}
         else fail}, false)}

  /**
   * Fails instead of returning a default when the chosen side is empty; callers check
   * rw_dllemma_seqp first.
   */
  def get_rw_dllemma(antp:Boolean) : Expr = {
    val fmas = if (antp) ant else suc
    if (fmas!=Nil) {val phi = fmas.head
                    phi}
    else fail}

  /**
   * rotp does two things: it picks the side of the rewrite formula to key on, and, as the antp
   * argument, which side's head formula is tested as an extra key.
   */
  def select_rewrite_entries (rotp: Boolean) : List[Sigentry] = {
    // A failing key computation gives an empty list here instead of aborting, so the other source
    // can still provide a key.
    val sys1 = if (is_rewrite_seq)
               orl(List(if (rotp) rw_right_seq.rw_hash_entry else rw_left_seq.rw_hash_entry),List[Sigentry]())
               else List[Sigentry]()
    val sys3= if (rw_dllemma_seqp(rotp))
               orl(List(get_rw_dllemma(rotp).rw_hash_entry),List[Sigentry]())
              else List[Sigentry]()
    val res =  sys1:::sys3
    // An empty result fails, and rewrite_entries catches that through orl. Both sources can yield
    // the same key, so distinct_eq keeps each key once.
    if (res == Nil) fail
    else distinct_eq(res)}
}

trait RewriteFctPatPExpr {
  this: PatPExpr =>
  /**
   * Pattern counterpart of rw_hash_string, so lemma patterns and concrete terms can be looked up
   * under the same constants.
   */
  def rw_hash_string_patpexpr : Hashval = this match {
      case pe:PatExpr => pe.rw_hash_string_ext_patexpr
      case pp:PatProg => pp.rw_hash_string_patprog
      case _: PatPAp => hashval_pap
    }
}

trait RewriteFctPatProg {
  this: PatProg =>
  /**
   * Each pattern constructor maps to the same constant as its program counterpart in
   * rw_hash_string_prog; each concrete parallel variant has its own pattern class, so no fairness
   * or precedence test is needed.
   */
  def rw_hash_string_patprog : Hashval = this match {
      case _: PatParasg1 => hashval_parasg
      case Parasgmv(_) => hashval_parasg
      case PatComp(_,_) => hashval_comp
      case PatIf0(_,_,_) => hashval_if
      case PatItlif0(_,_,_) => hashval_itlif
      case PatWhile(_,_) => hashval_while
      case PatItlwhile(_,_) => hashval_itlwhile
      case PatCall(_,_) => hashval_call
      case PatLet(_,_) => hashval_let
      case PatItllet(_,_) => hashval_itllet
      case PatChoose(_,_,_,Abort) => hashval_choose
      case PatChoose(_,_,_,_) => hashval_fullchoose
      case PatItlchoose(_,_,_,Abort) => hashval_itlchoose
      case PatItlchoose(_,_,_,_) => hashval_fullitlchoose
      case PatForall(_,_,_,opf) => opf match {
                               case None => hashval_forall
                               case Some(true) => hashval_forall_fair
                               case Some(false) => hashval_forall_nfair}
      case Skip => hashval_skip
      case Abort => hashval_abort
      case Pblocked => hashval_pblocked
      case PatIpar(_,_,_,_) => hashval_ipar
      case PatIparl(_,_,_,_) => hashval_iparl
      case PatIparr(_,_,_,_) => hashval_iparr
      case PatIparlb(_,_,_,_) => hashval_iparlb
      case PatIparrb(_,_,_,_) => hashval_iparrb
      case PatNfipar(_,_,_,_) => hashval_nfipar
      case PatNfiparl(_,_,_,_) => hashval_nfiparl
      case PatNfiparr(_,_,_,_) => hashval_nfiparr
      case PatNfiparlb(_,_,_,_) => hashval_nfiparlb
      case PatNfiparrb(_,_,_,_) => hashval_nfiparrb
      case PatSpar(_,_) => hashval_spar
      case PatApar(_,_) => hashval_apar
      case PatRpar(_,_) => hashval_rpar
      case PatAwait(_) => hashval_await
      case PatPor(_,_) => hashval_por
      case PatItlpor(_,_) => hashval_itlpor
      case PatLoop(_,_) => hashval_loop
      case PatWhen(_) => hashval_when
      case PatAtomic(_,_,_) => hashval_atomic
      case PatPstar(_) => hashval_pstar
      case PatExprprog(_) => hashval_exprprog
      case PatThrow0(_,_) => hashval_throw
      case PatTryCatch(_,_) => hashval_try
      // PatBcall, PatParasg3 and program metavariables (Progmv) have no key and fail.
      case PatBcall(_,_,_) | PatWhen(_) => fail
      case PatParasg3(_,_,_) | Progmv(_) | Parasgmv(_) | PatLoop(_,_) => fail
  }
}

trait RewriteFctPatExpr {
  this: PatExpr =>
  /**
   * A variable pattern is keyed by its type string and an operation by its symbol name. An
   * equation application is keyed by the type of its first argument, so all equations over one
   * type share a key. Any other application recurses into its function. Example: for f(x) with
   * operation f, the key is f's name.
   */
  def rw_hash_string_patexpr : Hashval = if (xovp) new Hashval(typ.typestring)
  else if (opp) new Hashval(opsym.name)
  else if (patapp && patfct.eqopp) new Hashval(pattermlist.head.typ.typestring)
    else if (patapp) patfct.rw_hash_string_patexpr
      else fail

  /**
   * Known logical and temporal constructors get fixed keys. True and False are matched before the
   * generic PatAp cases.
   */
  def rw_hash_string_ext_patexpr : Hashval = this match {
      case FormulaPattern.True() => hashval_true
      case FormulaPattern.False() => hashval_false
      case PatAp(InstOp(GlobalSig.not_rop,_),_) => hashval_not
      case PatAp(InstOp(GlobalSig.and_rop,_),_) => hashval_con
      case PatAp(InstOp(GlobalSig.or_rop,_),_) => hashval_dis
      case PatAp(InstOp(GlobalSig.imp_rop,_),_) => hashval_imp
      case PatAp(InstOp(GlobalSig.equiv_rop,_),_) => hashval_equiv
      case PatAll(_,_) => hashval_all
      case PatEx(_,_) => hashval_ex
      case PatDiae(_,_,_) => hashval_dia
      case PatBoxe(_,_,_) => hashval_box
      case PatSdiae(_,_,_) => hashval_sdia
      // Expression, term and variable metavariables all map to hashval_none, as do the cases below
      // whose key computation fails.
      case Exprmv(_,_) => hashval_none
      case Termmv(_,_,_,_) => hashval_none
      case Xmv(_,_,_) => hashval_none
      case Laststep => hashval_last
      case LastExc(_) => hashval_lastexc
      case PatPrime(_) => hashval_prime
      case PatDprime(_) => hashval_dprime
      case PatAlw(_) => hashval_alw
      case PatEv(_) => hashval_ev
      case PatUntil(_,_) => hashval_until
      case PatUnless(_,_) => hashval_unless
      case PatSustains(_,_) => hashval_sustains
      case PatSnx(_) => hashval_snx
      case PatWnx(_) => hashval_wnx
      case PatPall(_) => hashval_pall
      case PatPex(_) => hashval_pex
      // The key is a fixed prefix plus the key of the program component, so rely-guarantee boxes
      // with programs of different shape land under different keys.
      case PatRgbox0(_,_,_,_,r,_,_) =>
        orl(new Hashval(StringFct.concat(List("RGB: ", r.rw_hash_string_patpexpr.hashval_string))), hashval_none)
      case PatRgdia0(_,_,_,_,_,r,_,_) =>
        orl(new Hashval(StringFct.concat(List("RGD: ", r.rw_hash_string_patpexpr.hashval_string))), hashval_none)
      case Blocked => hashval_blocked
      case PatVarprogexpr(_,p) =>
        orl(new Hashval(StringFct.concat(List("VL: ", p.rw_hash_string_patpexpr.hashval_string))), hashval_none)
      case PatTlprefix(_,_) => hashval_tlprefix
      case PatStar(_) => hashval_star
      // Any other pattern falls back to the head-based key of rw_hash_string_patexpr, and to
      // hashval_none if that fails.
      case _ => orl(rw_hash_string_patexpr,hashval_none)
    }

}

trait RewriteFctSysteminfo {
  this: Systeminfo =>

  /**
   * Rebuilds both tables from scratch out of the unit's lemma base, its recursive definitions and
   * the specification bases already stored in sysdatas.
   */
  def compute_context_rewrite_sysinfo(base:Lemmabase, toprecdefs:List[RecDef]) : Systeminfo =
    setSysdatas ( sysdatas.copy(rewritelemmas = RewriteFct.generate_rewrite_hashtable(base, sysdatas.speclemmabases)
                               ,unfoldlemmas  = RewriteFct.generate_unfold_hashtable (toprecdefs, sysdatas.speclemmabases)) )

  def adjust_context_rewrite_sysinfo(diffspecbases:List[(Speclemmabase,Speclemmabase)]) : Systeminfo = {
    val datas = sysdatas
    val ht = datas.rewritelemmas
    val uht = datas.unfoldlemmas
    // Diff pairs are applied in list order, each adjuster seeing the table produced by the
    // previous one. If two pairs name the same specification, the later pair replaces the entries
    // of the earlier.
    val newht  = diffspecbases.foldLeft(ht)( (ht1,diff_pair) => RewriteFct.adjust_context_rewrite_hashtable_specbase(ht1,diff_pair))
    val newuht = diffspecbases.foldLeft(uht)( (ht1,diff_pair) => RewriteFct.adjust_context_unfold_hashtable_specbase(ht1,diff_pair))
    setSysdatas (datas.copy(rewritelemmas = newht, unfoldlemmas = newuht) )
  }

  /**
   * Only the rewrite table is adjusted here; the unfold table stays as it is, even if recursive
   * definitions changed.
   */
  def adjust_context_rewrite_sysinfo_base(old_base:Lemmabase, new_base:Lemmabase) : Systeminfo = {
    val datas = sysdatas
    val ht = datas.rewritelemmas
    // The empty specification and instance names match those under which
    // generate_rewrite_hashtable stored the unit's own lemmas, so only those entries are replaced.
    val newht  = RewriteFct.adjust_context_rewrite_hashtable_base("","",old_base,new_base,ht)
    setSysdatas (datas.copy(rewritelemmas = newht))
  }


}
