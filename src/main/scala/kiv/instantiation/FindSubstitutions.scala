/*
 * Finds substitutions for a list of variables so that the formulas of weighted clauses match
 * formulas of a sequent, which are sorted by kind into an Fssorted. find_substs starts the search
 * and find_substitutions_h folds over the clauses with clause_match_subst. That calls
 * add_fma_to_clause_match for each formula, and fma_match sends the formula by kind to a
 * do_match_*list routine, which calls the per-formula do_match_*_subst methods of the Expr trait.
 * select_substitutions then completes the results by reflexivity and easy rules and closes
 * leftovers with the simplifier. A failed match is signalled by fail and caught by orl, which runs
 * its second function instead, so a failing candidate adds nothing.
 */
package kiv.instantiation

import kiv.expr._
import kiv.gui.DialogFct
import kiv.heuristic.{Heutype, Heuinteractivetype}
import kiv.kivstate.Options
import kiv.proof.{Seq, TreeConstrs}
import kiv.prog.Prog
import kiv.rewrite.ACIList
import kiv.rewrite.Simpllist
import kiv.signature._
import kiv.simplifier.{Datasimpstuff, Forwardsimpinfo, PLSimplifier}
import kiv.util._
import scala.annotation.tailrec

/**
 * Mixed into Expr: `this` is the clause formula being instantiated, so term1, term2, fma, vl, negp
 * and similar refer to it. The argument is the sequent formula being compared against.
 */
trait FindSubstitutionsExpr { this: Expr =>

  import Basicfuns.{orl, fail}
  import FindSubstsBasic.{match_term, match_bxp, merge_fma_results}
  import Primitive.{mapremove, detunion_eq, disjoint_eq, fsts, snds, detdifference_eq, Forall2}
  import TreeConstrs.mkseq
  import FormulaFct.{split_leading_stm, mk_disjunction}
  import Exprfuns.{mkeq, mkneg}
  import Simpllist.null_acilist

  /**
   * Tries all four pairings of this equation's sides with the sides of eq: term1/term1,
   * term1/term2, term2/term1, term2/term2. A pairing whose match_term fails adds nothing, so the
   * result holds zero to four substitution lists. For this = f(x)=y, eq = f(a)=b and vars [x],
   * only the pairing of f(x) with f(a) yields a match, x↦a.
   */
  def do_match_eq_oneside_subst(vars : List[Xov], eq : Expr, acilist : ACIList) : List[Substlist] =
    // The four orl calls run independently, so one failed pairing does not stop the others.
    orl(()=> FindSubstsBasic.match_term(vars,term1,eq.term1,acilist)::Nil,()=>Nil) :::
    orl(()=> FindSubstsBasic.match_term(vars,term1,eq.term2,acilist)::Nil,()=>Nil) :::
    orl(()=> FindSubstsBasic.match_term(vars,term2,eq.term1,acilist)::Nil,()=>Nil) :::
    orl(()=> FindSubstsBasic.match_term(vars,term2,eq.term2,acilist)::Nil,()=>Nil)

  /* Input: terms of quant. formula and equation for substitution
            list of variables to be instantiated, closing-flag
     Output: List of all results where
              1) substitution is applied to quantified formula and yields equation
                  (either side directly or up to renaming of quant. variables)
              2) all quant. variables are instantiated */
  def do_match_eq_bothsides_subst(vars : List[Xov], eq : Expr, alonep : Boolean, acilist : ACIList) : List[Substres] =
    // Matches the whole equation as a boolean expression, then again against the rotated equation,
    // so a=b also matches b=a. The closing flag holds only when alonep is true and match_bxp
    // reports closing. No formula is left unmatched.
    orl(() => {val (substli, closing) = match_bxp(vars, this, eq, acilist); Substres(Nil, substli, alonep && closing, false) :: Nil},
      () => Nil) :::
    orl(() => {val (substli, closing) = match_bxp(vars, this, eq.rotatedEq, acilist); Substres(Nil, substli, alonep && closing, false) :: Nil},
      () => Nil)

  /**
   * Equivalences are matched only against equivalences, and negated ones only against negated
   * ones; any other combination gives Nil.
   */
  def do_match_equiv_subst(vars : List[Xov], equiv : Expr, alonep : Boolean, fssorted: Fssorted, acilist : ACIList) : List[Substres] =
    if (equivp && equiv.equivp)
      do_match_eq_bothsides_subst(vars, equiv, alonep, acilist)
    else if(negp && equiv.negp)
      // Both sides are negated, so the inner equivalences are matched and the negation is not part
      // of the substitution.
      fma.do_match_eq_bothsides_subst(vars, equiv.fma, alonep, acilist)
    else
      Nil

   // Left-hand term types must be the identical object (eq), not just equal. Full matches are
   // preferred; one-sided matches are used only when there is no full match.
   def do_match_eq_subst(vars: List[Xov],equation: Expr,alonep: Boolean,acilist : ACIList): List[Substres] =
    // CAVEAT: We do not allow quantified formulas to match quantifier-free equations
    if (eqp && equation.eqp && (equation.term1.typ eq term1.typ)) {
      val res_bothsides = do_match_eq_bothsides_subst(vars, equation, alonep, acilist)
      // A one-sided match leaves the equation itself unproven, so each such result lists (this, 1)
      // as unmatched with weight 1.
      if (!res_bothsides.isEmpty) res_bothsides else {
        val res0 = orl(() => do_match_eq_oneside_subst(vars, equation, acilist),() => Nil)
        res0.map(x => Substres((this, 1) :: Nil, x, alonep, false))
      }
    } else if(negp && equation.negp && (equation.fma.term1.typ eq fma.term1.typ)) {
      // Same as the positive case one level down, but the unmatched entry still records the
      // negated formula this.
      val res_bothsides = fma.do_match_eq_bothsides_subst(vars, equation.fma, alonep,acilist)
      if (!res_bothsides.isEmpty) res_bothsides else {
        val res0 = orl(() => fma.do_match_eq_oneside_subst(vars, equation.fma, acilist),() => Nil)
        res0.map(x => Substres((this, 1) :: Nil, x, alonep, false))
      }
    }
    else Nil

  /**
   * A single attempt; a failure in match_bxp gives Nil instead of an exception.
   */
  def do_match_bxp_subst(vars: List[Xov],cpbxp: Expr,alonep: Boolean,acilist : ACIList): List[Substres] =
    orl(()=> {
      val (substli, closing) = match_bxp(vars,this,cpbxp,acilist)
      Substres(Nil,substli,alonep && closing,false)::Nil
    },()=>Nil)

  /**
   * For each complex equation, rewrites pred using the equation's two terms and matches this
   * against the rewritten predicate. mapremove drops a pair whose function fails, so a pair that
   * leaves pred unchanged, or whose match fails, gives no result.
   */
  def do_match_pred_complexeqs_subst(vars: List[Xov], pred: Expr, alonep: Boolean,
        complexeqs :List[(Expr,Expr)], acilist : ACIList): List[Substres]=
    mapremove({complexeq:(Expr,Expr)=>
        val xpred = pred.subst_term_not_in_prog(complexeq._2,complexeq._1, null_acilist)._1
        // An unchanged predicate would only repeat the direct match in do_match_pred_subst, so it
        // is skipped.
        if (xpred == pred) fail
        val (substli, closing) = match_bxp(vars,this,xpred,acilist)
        Substres(Nil,substli,alonep && closing,false)}, complexeqs)

  def do_match_pred_subst(vars: List[Xov],pred: Expr,alonep: Boolean,
    complexeqs :List[(Expr,Expr)], acilist : ACIList): List[Substres] =
    // Only predicates are matched here. Results of the direct match come first, then results found
    // through the complex equations.
    if (pred.predp && predp) {
      val res0 = orl(()=> {
        val (substli, closing) = match_bxp(vars,this,pred,acilist)
        Substres(Nil,substli,alonep && closing,false)::Nil
      },()=>Nil)
      res0:::do_match_pred_complexeqs_subst(vars,pred,alonep,complexeqs,acilist)
    }
    else if (pred.negp && negp)
      fma.do_match_pred_subst(vars,pred.fma,alonep,complexeqs, acilist)
    else Nil

  /**
   * Matches against an easy rule, an equation or predicate whose free variables are open. The
   * rule's free variables are renamed apart and unified with this, and bindings of the fresh
   * variables are dropped. The match is kept only if no resulting term still contains a fresh
   * variable or one of vars. Because && binds tighter than ||, the condition reads: same-typed
   * equations, or predicates with the same predicate symbol.
   */
  def do_match_easyrule_subst(vars: List[Xov], easyrule: Expr, closingp: Boolean): List[Substres] =
    if(negp && easyrule.negp) fma.do_match_easyrule_subst(vars, easyrule.fma, closingp)
    else if (eqp && easyrule.eqp && (term1.typ eq easyrule.term1.typ) || predp && easyrule.predp && prd==easyrule.prd) orl( () => {
      val vs = easyrule.free
      // Fresh names avoid this.vars, so the rule's variables cannot clash with the formula's own.
      val nvs = DefNewSig.new_xov_list(vs,this.vars,this.vars,true)
      val reasyrule = easyrule.replace(vs,nvs,true)
      // Both the fresh names and vars may be bound by unification; the fresh bindings are only
      // helpers and are removed on the next line.
      val uni = unify(reasyrule,detunion_eq(nvs,vars))
      val ressubst = uni.filterNot(pa => nvs.contains(pa._1))
      val codressubst = snds(ressubst); val freeres = FreeVars.free_exprlist(codressubst)
      // If a term still mentions a fresh or to-be-instantiated variable, the substitution would be
      // circular or incomplete, so the whole attempt fails and orl returns Nil.
      if (disjoint_eq(nvs:::vars,freeres))
        Substres(Nil,Substlist(fsts(ressubst),snds(ressubst)), closingp, false)::Nil
      else fail}, ()=>Nil)
    else Nil

  /**
   * Handles one conjunct of the form var = term that sits behind a diamond, called from
   * do_match_fma_behind_dia_subst only in its one-point-rule case. eqlist holds only equations
   * from the compared formula. easyrules and xvars are not used here.
   */
  def do_match_eq_behind_dia_subst[A, B](vars : List[Xov], eqlist : List[Expr], sorted : Fssorted,
      simpstuff : Datasimpstuff, options : Options, easyrules : A,
      contractcallp: Boolean, xvars: B, possiblyclosingp: Boolean): List[Substres] = {
	/**
	 * substvar is the left-hand variable; do_match_fma_behind_dia_subst checks that it is not one
	 * of vars.
	 */
	val substvar = term1; val substterm = term2 //an equation of the form substvar=substterm
    // sigmali collects the other side of every compared equation that has substvar on one side.
    // For substvar y and eqlist [y=a, b=y, c=d], sigmali = [a, b].
    val sigmali = mapremove({equ:Expr => if (substvar == equ.term1) equ.term2 else if (substvar == equ.term2) equ.term1 else fail}, eqlist)
    val acilist = simpstuff.dsimplist.acilist
    // If substterm holds none of vars, matching cannot bind anything, so only the empty
    // substitution is produced. The unmatched entry then depends on what the simplifier can show.
    if (disjoint_eq(substterm.vars,vars))
      // Outside the contract case, testSeqImpliesPhi is run on the antecedent and the disjunction
      // of all sigma ≠ substterm. The branch yields Nil unless that call fails; the fallback below
      // runs when contractcallp holds or the call fails.
      orl(()=> if(contractcallp) fail else {
        /* Perhaps the contract substitution is not even necessary (e.g., equations unsatisfiable)? */
        PLSimplifier.testSeqImpliesPhi(mkseq(sorted.make_ant,Nil),
            mk_disjunction(for(sigma<-sigmali) yield mkneg(mkeq(sigma,substterm))),
            simpstuff,options,Forwardsimpinfo.empty_forwardsimpinfo(simpstuff),false)
        // Returning Nil means no substitution result is reported for this conjunct.
        Nil
        },
        ()=>Substres(orl(()=>
          if (sigmali.isEmpty) (this,2)::Nil else {
          // If the antecedent implies the disjunction (negated equations in the contract case,
          // plain equations otherwise), nothing is left unmatched. If the call fails, (this, 2) is
          // recorded. An empty sigmali gives (this, 2) at once.
          PLSimplifier.testSeqImpliesPhi(mkseq(sorted.make_ant,Nil),
                           mk_disjunction(for(sigma<-sigmali) yield
                             if(contractcallp) mkneg(mkeq(sigma,substterm))
                             else mkeq(sigma,substterm)),
                           simpstuff,options,Forwardsimpinfo.empty_forwardsimpinfo(simpstuff),false)
          // Nil here is the unmatched list of the resulting Substres, not the result list.
          Nil},
          ()=>(this,2)::Nil), Substlist(Nil,Nil), possiblyclosingp, false)::Nil)
    else Substres((this,2)::Nil,Substlist(Nil,Nil), possiblyclosingp, false)::
          mapremove((sigma: Expr) => Substres(Nil,match_term(vars,substterm,sigma,acilist),possiblyclosingp && !contractcallp, false),
                    sigmali)
  }

  // Quantifiers must agree, both ∃ or both ∀; negated pairs recurse on the inner formulas. A
  // quantified formula is never matched against a quantifier-free one.
  def do_match_quant_subst(vars : List[Xov],cmpfma : Expr,alonep: Boolean, sorted : Fssorted,
    simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr,Boolean)]),
    heuristictyp : Heutype): List[Substres] =
   if (exp && cmpfma.exp || allp && cmpfma.allp) {
    val substvars = vl; val substfma = fma; val cmpvars = cmpfma.vl; val cmpfma0 = cmpfma.fma
    // Rejects bound-variable lists of different length or with a type that differs at some
    // position. It also rejects the case where a bound variable of this that is not bound in
    // cmpfma occurs in cmpfma's body, since renaming would then capture it.
    if(substvars.length!=cmpvars.length || !Forall2((v1: Xov, v2: Xov) => v1.typ eq v2.typ, substvars, cmpvars)
       || !disjoint_eq(detdifference_eq(substvars,cmpvars), cmpfma0.vars)) Nil else
    // Special case: a single nat-typed bound variable over two diamonds (or two strong diamonds)
    // of the same kind. The bound variables are identified and the bodies are matched as diamond
    // formulas.
    if (substvars.length==1 && (substvars.head.typ eq GlobalSig.nat_type) && (substfma.diap && cmpfma0.diap || substfma.sdiap && cmpfma0.sdiap)
        && disjoint_eq(detdifference_eq(cmpvars,substvars), substfma.vars))
      substfma.replace(substvars,cmpvars,true).do_match_dia_subst(vars, cmpfma0, alonep, sorted,
        simpstuff, options, easyrules, Nil, heuristictyp)
    else {
      // Renames the compared body to this formula's bound names, so the bodies can be compared up
      // to renaming of the remaining variables.
      val newcmpfma = cmpfma0.replace(cmpvars,substvars,true)
      // None means the bodies differ beyond renaming. Otherwise the renaming pairs become a
      // substitution via matched_subst; if that fails, the result is Nil.
      substfma.equal_mod_renaming(newcmpfma, null_acilist) match {
        case None => Nil
        case Some(((substvs,renvs), _)) =>
          orl(()=>Substres(Nil, FindSubstsBasic.matched_subst(vars,substvs,renvs), alonep, false)::Nil, ()=>Nil)}}}
   else if (negp && cmpfma.negp)
     fma.do_match_quant_subst(vars,cmpfma.fma,alonep, sorted, simpstuff, options, easyrules, heuristictyp)
   else Nil  /* CAVEAT: We only foresee matching between formulas starting with compatible quantifiers and
                 NOT between quantified and quantifier-free formulas */

  /* match this===(|prog|) substfma against (|cmpprog|) cmpfma. If successful, return a list of
   * Substres whose substitution consists of the substitution matching the remaining
   * formulas followed by the substitution matching the programs. */
  def do_match_dia_subst(vars : List[Xov], cmpdia : Expr, alonep: Boolean, sorted : Fssorted,
    simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr,Boolean)]),
    xvars: List[Xov], heuristictyp : Heutype): List[Substres] = {
	/**
	 * Delegates unchanged to do_match_dia0_subst.
	 */
	val res = do_match_dia0_subst(vars, cmpdia, alonep, sorted, simpstuff, options, easyrules, xvars, heuristictyp);
	res
  }

  // Matches this leading-statement formula, possibly negated, against cmpdia. It splits off both
  // leading statements, matches the programs first, then matches the remaining formulas with the
  // variables the program match left unbound. Any failure in the program match gives Nil.
  def do_match_dia0_subst(vars : List[Xov], cmpdia : Expr, alonep: Boolean, sorted : Fssorted,
    simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr,Boolean)]),
    xvars: List[Xov], heuristictyp : Heutype): List[Substres] = {
 val acilist = simpstuff.dsimplist.acilist
 /**
  * With alonep set, closing is possible unless this is an unnegated (strong) diamond and cmpdia is
  * negated. For this = ¬⟨p⟩φ and cmpdia = ⟨q⟩ψ it is true; for this = ⟨p⟩φ and cmpdia = ¬⟨q⟩ψ it
  * is false.
  */
 val possiblyclosingp = alonep && (!diap && !sdiap || !cmpdia.negp)  /* if alonep and closing=false then Substres cannot have closing=true */
 /**
  * The contract case: this is negated and cmpdia is an unnegated (strong) diamond, as in ¬⟨p⟩φ
  * against ⟨q⟩ψ. It changes result weights and how the rest is compared.
  */
 val contractcallp = negp && (cmpdia.diap || cmpdia.sdiap)
 val (substprog, optx, restsubstfma0) =
   // After stripping one negation the formula must be a WPFma, otherwise this cast throws outside
   // the orl.
   split_leading_stm((if (negp) fma else this).asInstanceOf[WPFma])
 val (cmpprog, opty, restcmpfma) =
   // The compared split also receives the union of both formulas' variables.
   split_leading_stm((if (cmpdia.negp) cmpdia.fma else cmpdia).asInstanceOf[WPFma],
                     Some(detunion_eq(allvars,cmpdia.allvars)))
  //rename the variable split off from this to the one split off from cmpdia:
  val restsubstfma = (optx,opty) match {
    // When both splits introduce a variable, this formula's variable is renamed to cmpdia's, so
    // the rest formulas refer to the same name.
    case (Some(x),Some(y)) => restsubstfma0.replace(x::Nil,y::Nil,true)
    case _ => restsubstfma0}
  orl(() =>
  substprog.do_match_prog_subst(vars, cmpprog, this, cmpdia,
                  restsubstfma, restcmpfma, xvars, acilist) match {
   case (progsubst, substfma, cmpfma, newxvars) =>
    val progsubstvars = progsubst.suvarlist;  val progsubstterms = progsubst.sutermlist;
    // Variables already bound by the program match are removed, so the rest matching cannot rebind
    // them.
    val restvars = detdifference_eq(vars,progsubstvars)
    // standard_casep is true when the rest matching used the one-point-rule branch.
    val (restsubstreslist, standard_casep) =
      substfma.do_match_fma_behind_dia_subst(restvars, cmpfma,
                       possiblyclosingp, sorted, simpstuff, options, easyrules,
                       contractcallp, newxvars, heuristictyp)
   /*concatenate the results of "restsubst-matching" with those of progsubst-matching*/
    restsubstreslist.map(res =>
      Substres(if(res.notmatchedfmas.isEmpty && res.substresperfectp) Nil // if leading-dia-matching is perfect then do not store in the notmatchedfmas
               else (this,if (standard_casep) (if (contractcallp) 8 else 7) else (if (contractcallp) 3 else 2))::Nil,
        Substlist(res.substreslist.suvarlist:::progsubstvars, res.substreslist.sutermlist:::progsubstterms),
               res.notmatchedfmas.isEmpty && res.substresperfectp,false))
  }, () => Nil) }

  /* match the formula behind the leading diamond against cmpfma.
     The boolean result is true iff all conjuncts of this formula are equations
     with a variable not in vars on the left side (one-point rule case). */
  def do_match_fma_behind_dia_subst(vars : List[Xov], cmpfma : Expr, possiblyclosingp : Boolean,
      sorted : Fssorted, simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr,Boolean)]),
      contractcallp : Boolean, xvars : List[Xov], heuristictyp : Heutype) : (List[Substres], Boolean) = {
    // Only equations among cmpfma's conjuncts are candidates. If every conjunct of this is var =
    // term with var not in vars, each conjunct is matched with do_match_eq_behind_dia_subst. The
    // per-conjunct results are then combined one after another with merge_fma_results, which is
    // passed 100, and the Boolean is true. Otherwise the case analysis below runs and the Boolean
    // is false.
    val substeqs    = this.split_conjunction; val cmpeqs      = cmpfma.split_conjunction.filter(_.eqp)
    // The AC information comes from the simplifier data and is passed to every match below.
    val acilist = simpstuff.dsimplist.acilist
    //test for one-point rule cases first:
    if (substeqs.forall(x => x.eqp && x.term1.xovp && !vars.contains(x.term1)))
      (substeqs.tail.foldLeft(substeqs.head.do_match_eq_behind_dia_subst(vars,cmpeqs,sorted,simpstuff,
                                                options,easyrules,contractcallp, xvars, possiblyclosingp))
               ((results,substeq) =>
                 merge_fma_results(vars,
                   substeq.do_match_eq_behind_dia_subst(vars,cmpeqs,sorted,simpstuff,
                                                options,easyrules,contractcallp, xvars, possiblyclosingp), results, 100)), true)
    else {
    /* Possibility 1: match substfma against tt */
    (orl(()=>{
        // Negation is stripped from both sides for the kind tests. In the contract case the
        // compared formula is negated, or un-negated if already negated, before it is matched.
        val (possubstfma,poscmpfma,ncmpfma) = {
          val possubstfma = if (negp) fma else this; val poscmpfma = if (cmpfma.negp) cmpfma.fma else cmpfma
          (possubstfma,poscmpfma,if (contractcallp) (if(cmpfma.negp) cmpfma.fma else mkneg(cmpfma)) else cmpfma)}
        // Case analysis on the source (this) and target (cmpfma). Every successful branch starts
        // with a result that leaves this unmatched with weight 1 and an empty substitution. Any
        // fail in the branches, including inside match_bxp, falls back to that result alone.
        if(!possubstfma.diap && !possubstfma.sdiap)
          // A source box is compared after box_to_dia conversion; a target that is neither box nor
          // diamond is ruled out.
          if (possubstfma.boxp)
            if(!poscmpfma.diap && !poscmpfma.sdiap)
              if(poscmpfma.boxp)
                Substres((this,1)::Nil,Substlist(Nil,Nil),possiblyclosingp,false) ::   //#1a
                box_to_dia.do_match_dia_subst(vars,ncmpfma.box_to_dia,possiblyclosingp, sorted, simpstuff, options,
                                             easyrules, xvars, heuristictyp)
              else fail /* src=|:box:| vs tgt=neither box nor dia -> rule out */
   	        else  /* tgt=ordinary dia */
              Substres((this,1)::Nil,Substlist(Nil,Nil),possiblyclosingp,false) ::
              box_to_dia.do_match_dia_subst(vars, ncmpfma, possiblyclosingp, sorted, simpstuff,
                                            options, easyrules, xvars, heuristictyp)
          else if (!possubstfma.allp && !possubstfma.exp) { //#1c src=ordinary atom
            // The atomic source case works only when this and the (possibly negated) target are
            // both boolean expressions.
            if (bxpp && ncmpfma.bxpp){
              val (substli,closing) = match_bxp(vars,this,ncmpfma,acilist)
              Substres((this,1)::Nil,Substlist(Nil,Nil),possiblyclosingp,false)::    //#1b
              Substres(Nil,substli,possiblyclosingp && closing,false)::Nil
            }
            else fail}
          else if (!poscmpfma.allp && !poscmpfma.exp) fail  /* src=quant. formula, but not tgt ->fail*/
          else
            // A quantified source is matched only against a quantified target, via
            // do_match_quant_subst.
            Substres((this,1)::Nil,Substlist(Nil,Nil),possiblyclosingp,false) ::
            do_match_quant_subst(vars,ncmpfma,possiblyclosingp,sorted,
                                 simpstuff,options,easyrules,heuristictyp)
        else
        // A diamond source accepts a box target after converting it with box_to_dia, and rejects
        // an atom or quantifier target.
        if (!poscmpfma.diap && !poscmpfma.sdiap)
          if (poscmpfma.boxp)
            Substres((this,1)::Nil,Substlist(Nil,Nil),possiblyclosingp,false) ::
            do_match_dia_subst(vars,ncmpfma.box_to_dia,possiblyclosingp,sorted,
                                 simpstuff,options,easyrules,xvars, heuristictyp)
          else fail /* src=dia-fma, tgt=atom or quant. -> fail*/
        else /* src=tgt=dia-literal */
          Substres((this,1)::Nil,Substlist(Nil,Nil),possiblyclosingp,false) ::
          do_match_dia_subst(vars, ncmpfma, possiblyclosingp, sorted, simpstuff, options,
                             easyrules, xvars, heuristictyp)},
        ()=>Substres((this,1)::Nil,Substlist(Nil,Nil),possiblyclosingp,false)::Nil),
    false)}
} /* def do_match_fma_behind_dia_subst*/
}

/**
 * List-level matching: each do_match_*list folds a clause formula over the candidate sequent
 * formulas of one kind. fma_match chooses the kind, and the other members extend and close
 * finished results.
 */
object FindSubstitutions {
    import Basicfuns.{orl, fail}
    import FindSubstsBasic.match_term
    import FindInstsBasic.{split_to_atomic, sum_values}
    import Primitive._
    import Exprfuns.mkneg

    /**
     * The fold starts with a default result that leaves substeq unmatched with its weight. Each
     * candidate's matches are prepended, so the default ends up last and later candidates' results
     * come first.
     */
    def do_match_eqlist(vars : List[Xov], substeq : (Expr,Int), eqlist : List[(Expr,Boolean)],
                        acilist : ACIList) : List[Substres] =
        eqlist.foldLeft(Substres(substeq::Nil,Substlist(Nil,Nil),true,false)::Nil)(
            (results,careqlist) =>
            substeq._1.do_match_eq_subst(vars,careqlist._1,careqlist._2,acilist):::results)

    /**
     * Tries to match the equivalence whole against the (possibly negated) equivalences in fseqs.
     * It also splits it into atomic parts and matches each part against the sequent with negations
     * stripped from fseqs and fspreds. Results are ordered: whole matches, part matches, then the
     * default.
     */
    def do_match_equivlist(vars : List[Xov], substequiv : (Expr,Int), fssorted : Fssorted,
                           easyrules : (List[Expr], List[(Expr,Boolean)]), heuristictyp : Heutype,
                           simpstuff : Datasimpstuff, options : Options, complexeqs : List[(Expr,Expr)], acilist : ACIList) : List[Substres] = {
        val nosubst           = Substres(substequiv::Nil,Substlist(Nil,Nil),true,false)
        val equivlist         = fssorted.fseqs.filter(x=>x._1.equivp || x._1.negp && x._1.fma.equivp)
        val bothsubsts        = equivlist.foldLeft(List[Substres]())((results,carequivlist) =>
                                  substequiv._1.do_match_equiv_subst(vars,carequivlist._1,carequivlist._2,fssorted, acilist):::results)
        // A partial result records the equivalence as unmatched with weight w - w/2, the
        // rounded-up half: 5 becomes 3 and 1 stays 1.
        val (substcl,substequivred)= {val substcl = split_to_atomic(substequiv._1,substequiv._2)
                                      (substcl,(substequiv._1, substequiv._2 - substequiv._2/2))}
        // Negations are removed so that an atomic part can match a sequent formula whatever its
        // polarity inside the equivalence.
        val denegfssorted     = fssorted.copy(fseqs = fssorted.fseqs.map(x=>if(x._1.negp) (x._1.fma,x._2) else x),
                                              fspreds = fssorted.fspreds.map(x => if(x._1.negp) (x._1.fma,x._2) else x))
        val partialsubsts     = substcl.flatMap(substfma =>
                                  fma_match(vars, substfma, denegfssorted,simpstuff,options,easyrules,heuristictyp,complexeqs))
        bothsubsts:::partialsubsts.map(_.copy(notmatchedfmas=substequivred::Nil)):::nosubst::Nil
    }

    /**
     * Same fold as do_match_eqlist, over diamond candidates, with an empty xvars list.
     */
    def do_match_dialist(vars : List[Xov], substdia : (Expr,Int), dialist : List[(Expr,Boolean)], sorted : Fssorted,
                         simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr,Boolean)]),
                         heuristictyp : Heutype) : List[Substres] =
        dialist.foldLeft(Substres(substdia::Nil,Substlist(Nil,Nil),true,false)::Nil)((results,cardialist) =>
            substdia._1.do_match_dia_subst(vars,cardialist._1,cardialist._2,sorted,simpstuff,
                               options,easyrules,Nil,heuristictyp):::results)

    /**
     * Same fold over predicate candidates; the complex equations allow matching after rewriting.
     */
    def do_match_predlist(vars :List[Xov], substpred : (Expr,Int), predlist : List[(Expr,Boolean)], complexeqs : List[(Expr,Expr)], acilist : ACIList) : List[Substres] =
        predlist.foldLeft(Substres(substpred::Nil,Substlist(Nil,Nil),true,false)::Nil)((results,carpredlist) =>
          substpred._1.do_match_pred_subst(vars,carpredlist._1,carpredlist._2, complexeqs, acilist):::results)

    /**
     * Each easy equation is tried as given and rotated; a negated one is rotated inside its
     * negation. Results are marked closing. There is no default entry, so with no easy equations
     * the result is Nil.
     */
    def do_match_easyeqs[A](vars :List[Xov], substeq : (Expr,A), easyeqs : List[Expr]) : List[Substres] =
        easyeqs.foldLeft(List[Substres]())((results,easyeq) =>
           substeq._1.do_match_easyrule_subst(vars,easyeq,true):::
           substeq._1.do_match_easyrule_subst(vars,
                 if (easyeq.negp) mkneg(easyeq.fma.rotatedEq) else easyeq.rotatedEq,true):::results)
    /**
     * The closing flag of each result comes from the Boolean stored with the easy predicate.
     */
    def do_match_easypreds[A](vars : List[Xov], substpred : (Expr,A),
        easypreds : List[(Expr,Boolean)]) : List[Substres] =
        easypreds.foldLeft(List[Substres]())((results,easypred) =>
           substpred._1.do_match_easyrule_subst(vars,easypred._1,easypred._2):::results)

    /**
     * Same fold over boolean-expression candidates.
     */
    def do_match_bxplist(vars : List[Xov], substbxp : (Expr,Int), bxplist : List[(Expr,Boolean)], acilist : ACIList) : List[Substres] =
        bxplist.foldLeft(Substres(substbxp::Nil,Substlist(Nil,Nil),true,false)::Nil)((results,carbxplist) =>
            substbxp._1.do_match_bxp_subst(vars,carbxplist._1,carbxplist._2, acilist):::results)

    /**
     * Same fold over the sequent's remaining formulas, which do_match_quant_subst restricts to
     * matching quantifiers.
     */
    def do_match_quantlist(vars : List[Xov], substquant : (Expr,Int), restlist : List[(Expr,Boolean)],
      sorted : Fssorted, simpstuff : Datasimpstuff, options : Options,
      easyrules : (List[Expr], List[(Expr,Boolean)]), heuristictyp : Heutype) : List[Substres] =
      restlist.foldLeft(Substres(substquant::Nil,Substlist(Nil,Nil),true,false)::Nil)((results,carrestlist) =>
        substquant._1.do_match_quant_subst(vars, carrestlist._1, carrestlist._2,
                             sorted, simpstuff, options, easyrules, heuristictyp):::results)

    /* The main substitution matching algorithm. Takes
     * a formula with a multiplicity, and other stuff.
     * Result: list of substitutions making substfma closed */
    def fma_match(vars : List[Xov], substfma : (Expr,Int), sorted : Fssorted,
      simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr,Boolean)]),
      heuristictyp : Heutype, complexeqs : List[(Expr,Expr)]) : List[Substres] = {
        // The weight is used only when passed on as part of substfma.
        val (phi, _) = substfma
        val posfma = if (phi.negp) phi.fma else phi
        val acilist = simpstuff.dsimplist.acilist
        // Checked at every formula so a long search can be interrupted from the GUI.
        DialogFct.checkInterrupted()
        // When considerEquivalencesAsEquations is set, the test uses equp and equivalences are
        // sent on to do_match_equivlist; otherwise only eqp equations enter this branch.
        if (if (Substitutions.considerEquivalencesAsEquations) phi.equp else phi.eqp) {
          /* If phi is an equation, then
              first of all test if the left term can be made to match the right one
              with the given substitution
              Only if this fails, then we will turn around the equation
              and start from the other end. */
          val leftterm  = phi.term1
          // For a positive equation three sources are joined: compared equations, reflexivity
          // (making both sides equal), and easy equations.
          val rightterm = phi.term2
          if (phi.equivp) do_match_equivlist(vars, substfma, sorted, easyrules, heuristictyp, simpstuff, options, complexeqs, acilist)
          else {
            // With the flag set, fseqs can contain equivalences, so only (negated) equations are
            // kept for equation matching.
            val sortedeqs=
              if (Substitutions.considerEquivalencesAsEquations) sorted.fseqs.filter(x=>x._1.eqp || x._1.negp && x._1.fma.eqp)
              else  sorted.fseqs
            val list11 =do_match_eqlist(vars, substfma, sortedeqs,acilist);
            // Reflexivity: the left term is matched against the right when the right holds none of
            // vars, else the reverse. The result is marked closing. For f(x) = f(a) with vars [x]
            // it yields x↦a; if both sides contain vars, nothing is produced.
            val list1 = orl(() => Substres(Nil, 
                                           orl(() => if(disjoint_eq(vars,rightterm.vars))
                                                       match_term(vars,leftterm,rightterm,acilist)
                                                     else fail, 
                                               () => if(disjoint_eq(vars,leftterm.vars))
                                                       match_term(vars,rightterm,leftterm,acilist)
                                                     else fail), 
                                           true, false) :: Nil, 
                            () => Nil);
            val list2 = do_match_easyeqs(vars,substfma,easyrules._1) 
            list11:::list1:::list2
          }
        } else
        // Negated equations cannot close by reflexivity, so only compared equations and easy
        // equations are tried.
        if (posfma.eqp) {
          val sortedeqs=
              if (Substitutions.considerEquivalencesAsEquations) sorted.fseqs.filter(x=>x._1.eqp || x._1.negp && x._1.fma.eqp)
              else  sorted.fseqs
          do_match_eqlist(vars, substfma, sortedeqs, acilist):::do_match_easyeqs(vars,substfma,easyrules._1)
        } else
        if (posfma.equivp && Substitutions.considerEquivalencesAsEquations)
          do_match_equivlist(vars, substfma, sorted, easyrules, heuristictyp, simpstuff, options, complexeqs, acilist)
        else
        // Kinds are tested on the un-negated formula, so a negated predicate also goes to
        // predicate matching.
        if (posfma.predp)
            do_match_predlist(vars, substfma, sorted.fspreds,complexeqs,acilist):::do_match_easypreds(vars,substfma,easyrules._2)
        else
        if (posfma.bxpp)
            do_match_bxplist(vars, substfma, sorted.fsbxps, acilist)
        else
       	if (posfma.diap || posfma.sdiap)
            do_match_dialist((vars), substfma, sorted.fsdias,
                             sorted, simpstuff, options, easyrules, heuristictyp)
        else if (!(posfma.boxp)) {
          if (posfma.exp || posfma.allp)
            do_match_quantlist(vars, substfma, sorted.fsrest,
                               sorted, simpstuff, options, easyrules, heuristictyp)
          else
          if (posfma.tl_dynp)
            do_match_bxplist(vars, substfma, sorted.fsrest, acilist)
          else Substres(substfma::Nil,Substlist(Nil,Nil),true,false)::Nil
        }
	   else //it's a box formula: match it as a diamond formula
            // A box formula is converted with box_to_dia, keeps its weight, and is matched against
            // the diamond candidates.
            do_match_dialist((vars), (phi.box_to_dia, substfma._2), sorted.fsdias,
                             sorted, simpstuff, options, easyrules, heuristictyp)
    	}

    /**
     * True if psi's leading statement calls the same procedure object with equal value parameters,
     * and phi equals psi's rest formula once psi's variable parameters are renamed to acall's.
     */
    def equal_call(acall : Prog, phi : Expr, psi0 : Expr) = {
      val psi=psi0.asInstanceOf[WPFma]
      val (acall2,fma) = (psi.leading_seq_stm_phi, psi.repl_leading_stm_wpfma(None));
      acall2.callp && (acall.proc eq acall2.proc) && acall.apl.avalueparams==acall2.apl.avalueparams &&
      phi == fma.replace(acall2.apl.avarparams.map(_.top_fctvar), acall.apl.avarparams.map(_.top_fctvar), false)
    }
    /**
     * Like equal_call for bcall statements, except the cxp value is compared along with the value
     * parameters.
     */
    def equal_bcall(acall : Prog, phi : Expr, psi0 : Expr) = {
      val psi=psi0.asInstanceOf[WPFma]
      val (acall2,fma) = (psi.leading_seq_stm_phi, psi.repl_leading_stm_wpfma(None));
      acall2.bcallp && (acall.proc eq acall2.proc) && (acall.cxp::acall.apl.avalueparams)==(acall2.cxp::acall2.apl.avalueparams) &&
      phi == fma.replace(acall2.apl.avarparams.map(_.top_fctvar), acall.apl.avarparams.map(_.top_fctvar), false)
    }

    /**
     * Adds one clause formula to every previous result. If the result already binds all of the
     * formula's relevant variables, the instantiated formula is looked up directly. Otherwise the
     * result is combined with the formula's own matches. Every new result goes through
     * insert_result with the bound fmaresno.
     */
    def add_fma_to_clause_match(vars : List[Xov], carsubstcl : (Expr,Int),
            prevresults : List[Substres], sorted : Fssorted,
            simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr,Boolean)]),
            border : Int, heuristictyp : Heutype, fmaresno : Int, complexeqs : List[(Expr,Expr)])
            : List[Substres] = {
        // vs are the variables to instantiate that occur free in this formula; only these decide
        // whether a previous result already covers it.
        val vs          = detintersection_eq(vars,carsubstcl._1.free)
        // The formula's own matches are computed once and reused for every previous result that
        // does not cover vs.
        val carresults  = fma_match(vars,carsubstcl,sorted,simpstuff,options,easyrules,heuristictyp,complexeqs)
        prevresults.foldLeft(List[Substres]())((newresults,prevresult) => {
          val substli   = prevresult.substreslist
          val varli     = substli.suvarlist
          if (subsetp_eq(vs, varli)) {
            val termli    = substli.sutermlist
            val eqvars    = sorted.fsvarlist
            val eqreplvars = sorted.fsrepllist
            // The terms are first rewritten with the sequent's variable replacement lists and then
            // applied to the formula. For prevresult x↦a and formula p(x), the lookup is for p(a).
            val termli1    =  termli.map(_.subst(eqvars, eqreplvars, true, false))
            val scarsubstcl= carsubstcl._1.subst(varli, termli1, true, false)
            // A successful lookup keeps the previous result; it stays perfect only if it was
            // perfect and the lookup's flag holds.
            orl(()=>{val pa=sorted.find_fssorted(scarsubstcl,easyrules)
                     Substres(prevresult.notmatchedfmas, substli, prevresult.substresperfectp && pa._2, false)
                        .insert_result(newresults,fmaresno)},
                ()=>{val notmfmas = carsubstcl::prevresult.notmatchedfmas
                     // A failed lookup adds the formula to the unmatched list. The result is kept
                     // only if the total unmatched weight stays below border or every variable is
                     // already bound; otherwise it is dropped.
                     if(sum_values(notmfmas) < border || set_equal_eq(varli,vars))
                       Substres(notmfmas, substli, prevresult.substresperfectp, false)
                        .insert_result(newresults,fmaresno)
                     else newresults})}
          else
            // Each combination that combine_fma_res cannot make is skipped, and the accumulated
            // list is kept.
            carresults.foldLeft(newresults)((accresults,carresult) =>
                orl(()=>{
                     prevresult.combine_fma_res(vars,carresult,border)
                             .insert_result(accresults,fmaresno)},
                   ()=>accresults))})
    }

    /**
     * Renames the easy rule's free variables apart and unifies; this is the pair-list form of
     * do_match_easyrule_subst. It fails when a resulting term still contains a fresh variable or
     * one of vars.
     */
    def unify_with_easyrule(substrule : Expr, easyrule : Expr, vars : List[Xov]) : List[(Xov,Expr)] = {
      val vs=easyrule.free; val nvs = DefNewSig.new_xov_list(vs,substrule.vars,substrule.vars,true)
      val reasyrule = easyrule.replace(vs,nvs,true)
      val uni = substrule.unify(reasyrule,detunion_eq(nvs,vars))
      val resuni = uni.filterNot(pa => nvs.contains(pa._1))
      val codresuni=snds(resuni); val freeres=FreeVars.free_exprlist(codresuni)
      if (disjoint_eq(nvs:::vars,freeres)) resuni else fail }
    /* For an equation e1=e2 returns the unifier of e1 and e2 (if there is one)
     * and the unifiers with the (renamed) easy equations; for a (negated)
     * predicate the unifiers with the (renamed) easy predicates.
     * All possibilities are given as pairs (subst,closingp).
     * closingp indicates whether the matching of pred or <(-easy_eq-)>false are ok,
     * closingp==true means yes, otherwise it must be mentioned in notmatched part*/
    def unify_by_refl_and_easyrules_all(phi : Expr, domvars : List[Xov], easyrules : (List[Expr], List[(Expr,Boolean)])) : List[(List[(Xov,Expr)],Boolean)] = {
      DialogFct.checkInterrupted()
      if (phi.eqp)
        orl(()=>(phi.term1.unify(phi.term2,domvars),true)::Nil,
            ()=>Nil):::
        // Easy equations are used only when their term type is the identical object; unsuitable or
        // failing ones are dropped by mapremove.
        mapremove({easyeq : Expr => if (easyeq.eqp && (easyeq.term1.typ eq phi.term1.typ))
                            (unify_with_easyrule(phi,easyeq,domvars),true)
                       else fail},easyrules._1)
      else
      // A negated equation cannot close by reflexivity, so only negated easy equations are tried.
      if (phi.negp && phi.fma.eqp)
        mapremove({easyeq : Expr => if (easyeq.negp && easyeq.fma.eqp && (easyeq.fma.term1.typ eq phi.fma.term1.typ))
                                      (unify_with_easyrule(phi.fma,easyeq.fma,domvars),true)
                    else fail},easyrules._1)
      else
        if (phi.predp)
          mapremove({easypredx : (Expr,Boolean) => val easypred=easypredx._1
                     if (easypred.predp && phi.prd==easypred.prd)
                       (unify_with_easyrule(phi,easypred,domvars),easypredx._2)
                       else fail},easyrules._2)
        else
        if (phi.negp && phi.fma.predp)
          mapremove({easypredx : (Expr,Boolean) => val easypred=easypredx._1
                     if (easypred.negp && easypred.fma.predp && phi.fma.prd==easypred.fma.prd)
                       (unify_with_easyrule(phi.fma,easypred.fma,domvars),easypredx._2)
                       else fail},easyrules._2)
        else Nil
      }

    /**
     * Walks the unmatched formulas to bind nonmatchedvs by unifying formulas through reflexivity
     * or easy rules. Each formula is both tried and, separately, skipped into impossiblefmas, so
     * every choice of formulas to use is explored. This costs time exponential in the number of
     * formulas. Returns Nil once the list is exhausted.
     */
    def all_extensions_substres_by_refl_and_easyrules_h(nonmatchedfmas : List[(Expr,Int)], impossiblefmas : List[(Expr,Int)],
                                                  subvars : List[Xov], subterms : List[Expr],
                                                  addsubvars : List[Xov], addsubterms : List[Expr],
                                                  nonmatchedvs : List[Xov], isperfectp : Boolean,
                                                  easyrules : (List[Expr], List[(Expr,Boolean)])) : List[Substres] =
    if(nonmatchedfmas.isEmpty) Nil else {
      val xcarnonmatchedfmas@(carnonmatchedfmas,_)=nonmatchedfmas.head
      DialogFct.checkInterrupted()
      // Only variables that occur in this formula and are still unbound can be fixed by it; if
      // there are none, the formula can only be skipped.
      val domvars = detintersection_eq(carnonmatchedfmas.vars,nonmatchedvs);
      {
      if (domvars.isEmpty) Nil else {
      // Duplicate unifiers are removed so they do not yield duplicate results.
      val suclosing_list=unify_by_refl_and_easyrules_all(carnonmatchedfmas,domvars,easyrules).distinct
      Primitive.FlatMap((su0_closingp : (List[(Xov,Expr)],Boolean)) => {
        val su0    = su0_closingp._1
        // New binding terms get the base substitution applied, so they do not refer to variables
        // it already binds. For base x↦a and unifier y↦f(x), the added binding is y↦f(a).
        val vsu    = fsts(su0); val tsu=snds(su0).map(tau=>tau.subst(subvars,subterms,true,false))
        var newnonmatchedvs = detdifference_eq(nonmatchedvs,vsu)
        val newaddsubvars     = vsu:::addsubvars; val newaddsubterms = tsu:::addsubterms.map(tau=>tau.subst(subvars,subterms,true,false));
        newnonmatchedvs     = detdifference_eq(nonmatchedvs,vsu);
        val newisperfectp   = isperfectp && su0_closingp._2
        // Once every variable is bound, a finished result is produced. Its unmatched list is the
        // skipped formulas prepended to the full current list, and it is perfect only if every
        // unifier used was closing.
        if(newnonmatchedvs.isEmpty)
          Substres(impossiblefmas.foldLeft(nonmatchedfmas)((li,x)=>x::li),
                   Substlist(subvars:::newaddsubvars, subterms:::newaddsubterms),
                   newisperfectp,false)::Nil
        else
          all_extensions_substres_by_refl_and_easyrules_h(nonmatchedfmas.tail, impossiblefmas,
                  subvars, subterms, newaddsubvars, newaddsubterms,
                  newnonmatchedvs, newisperfectp, easyrules)},
        suclosing_list)}}:::
      // The other branch: this formula is not used and is moved to impossiblefmas.
      all_extensions_substres_by_refl_and_easyrules_h(nonmatchedfmas.tail, xcarnonmatchedfmas::impossiblefmas,
                                                      subvars, subterms, addsubvars, addsubterms,
                                                      nonmatchedvs, isperfectp, easyrules)}

    /* extends subres to the variables nonmatchedvs by unifying its nonmatched
       formulas by reflexivity and with the easy rules */
    def all_extensions_substres_by_reflexivity_and_easyrules(subres : Substres, nonmatchedvs : List[Xov],
    				   easyrules : (List[Expr], List[(Expr,Boolean)])) : List[Substres] =
      // Starts the walk with no additional bindings and no skipped formulas.
      all_extensions_substres_by_refl_and_easyrules_h( subres.notmatchedfmas, Nil,
                             subres.substreslist.suvarlist, subres.substreslist.sutermlist, Nil, Nil,
                             nonmatchedvs, subres.substresperfectp, easyrules)

    /**
     * Results that bind every variable in vars pass unchanged. Others are replaced by their
     * extensions, and are lost if none exists. simpstuff and options are not used.
     */
    def select_complete_substitutions[A,B](vars : List[Xov], results : List[Substres],
                                 easyrules : (List[Expr], List[(Expr,Boolean)]),
                                 simpstuff : A, options : B) : List[Substres] =
      Primitive.FlatMap((res : Substres) => {
        val vs        = res.substreslist.suvarlist;
        val nonmatchedvs = detdifference_eq(vars,vs)
        if (nonmatchedvs.isEmpty)
          res::Nil
        else
          all_extensions_substres_by_reflexivity_and_easyrules(res, nonmatchedvs, easyrules)},results)

    /**
     * Returns the first perfect result as a singleton, or Nil if none is perfect.
     */
    @tailrec
    def get_closing_result(results : List[Substres]) : List[Substres] =
      results match {
        case Nil => Nil
        case h::t => if(h.substresperfectp) h::Nil else get_closing_result(t) }
}

/**
 * Mixed into Fssorted: `this` is the sorted set of sequent formulas the clauses are matched
 * against.
 */
trait FindSubstitutionsFssorted{ this : Fssorted =>

        import Basicfuns.{orl, fail}
        import Primitive.mapremove
        import FindInsts.fltostructseq
    /* matches the formulas of the clause substcl one after the other
       and keeps the best resno results */
    def clause_match_subst(vars : List[Xov], substcl : List[(Expr,Int)],
                   simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr,Boolean)]),
                   border : Int, heuristictyp : Heutype, resno : Int,
                   initsubsts : List[Substres], complexeqs : List[(Expr,Expr)]) : List[Substres] = {
        // Performance hack. Reduce the number of matching results. Chose the
        // fmaresno higher if there are only very few vars or fmas.
        val fmaresno =
          // Bound per formula step, grown for few variables or formulas and shrunk for many. For
          // vars 1, clause length 2, resno 4: 10+4+5+5 = 24. For vars 12, length 8, resno 2:
          // 10+2-6-4 = 2. For resno 1, 2, 4 or 8 it is never below 2.
          10 + resno +
          (if(vars.length==1) 5 else if (vars.length<4) 0 else (if (vars.length<10) -3 else -5) - resno/2) +
          (if (substcl.length<3) 5 else if (substcl.length<6) 0 else -3 -resno/2);
        // Each formula of the clause is added to every result so far, starting from initsubsts.
        val ma_res = substcl.foldLeft(initsubsts)(
            (oldresults,carsubstcl) => FindSubstitutions.add_fma_to_clause_match(vars,carsubstcl,oldresults,
                         this,simpstuff,options,easyrules,border,heuristictyp,fmaresno, complexeqs))
        // Only the first resno results are returned.
        val ret_res = ma_res.take(resno)
        ret_res
        }

    /**
     * True only if every unmatched formula is a boolean expression that, with the substitution
     * applied, simplifies to true under this sequent's antecedent. A simplifier failure counts as
     * false, and an empty list gives true.
     */
    def close_notmatchedp_subst[A](notmatched : List[(Expr,A)], substl : Substlist,
                            simpstuff : Datasimpstuff, options : Options) : Boolean = {
           val nms = for(a<-notmatched) yield a._1
           val initialforwardinfo = new Forwardsimpinfo(simpstuff.forwardrules,Nil)
           nms.forall(_.bxpp) && nms.forall( nm => orl(()=>
        	(nm.subst(substl.suvarlist, substl.sutermlist, true, false).do_simplify_fma
              (false, true, false, List(), fltostructseq(this.make_ant),
              List(), simpstuff, initialforwardinfo , options)).sffma,
        () => GlobalSig.false_op).truep)

           }
    /**
     * Each result that is perfect and whose unmatched formulas all close becomes a closing result
     * with nothing unmatched. Every other result gets one entry (true, weight×100/border), its
     * unmatched weight as a percentage of border: weight 3 with border 12 gives 25. Order is kept.
     */
    def close_substitutions_subst(results : List[Substres], simpstuff : Datasimpstuff,
                           options : Options, border : Int) : List[Substres] = {
      if (results.isEmpty) Nil else {
      // The tail is processed first by plain recursion, one stack frame per result.
      val restclose = close_substitutions_subst(results.tail, simpstuff, options, border)
      val firstres      = results.head;
      val notmatched    = firstres.notmatchedfmas
      val substl        = firstres.substreslist

      if (firstres.substresperfectp && close_notmatchedp_subst(notmatched,substl,simpstuff,options))
	      Substres(Nil, substl, true,false)::restclose
      else Substres((GlobalSig.true_op,
                              (FindInstsBasic.sum_values(notmatched)*100)/border)::Nil, substl, false,false)::restclose
	    }
    }

    /* completes and closes the found substitutions and selects the best ones */
    def select_substitutions(vars : List[Xov], results : List[Substres],
                      easyrules : (List[Expr], List[(Expr,Boolean)]), simpstuff : Datasimpstuff,
                      options : Options, border : Int) : List[Substres] = {
        // completesubsts contains only results that bind every variable in vars.
        val completesubsts = FindSubstitutions.select_complete_substitutions(vars,results,easyrules,simpstuff,options)
        val goodresults0  = close_substitutions_subst(completesubsts, simpstuff,options, border)
        // Every result that survives completion and closing is marked complete.
        val goodresults   = goodresults0.map(_.copy(substrescompletep=true))
        val closingresult = FindSubstitutions.get_closing_result(goodresults)
        // A single closing result replaces all others; otherwise all complete results are
        // returned.
        if(!closingresult.isEmpty) closingresult
	    else
	    if(!goodresults.isEmpty) goodresults
      else
      // With returnpartialmatchesp, the raw results that bind at least one variable are returned,
      // marked incomplete.
      if (options.returnpartialmatchesp)
        for (res <- results; if !res.substreslist.suvarlist.isEmpty)
          yield res.copy(substrescompletep=false)
      else Nil
    }

    def find_substitutions_h(vars : List[Xov], valuedclauses : List[List[(Expr,Int)]],
               simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr,Boolean)]),
               border : Int, heuristictyp : Heutype, initsubsts : List[Substres]) : List[Substres] =
    // Matches clause by clause and merges the results; there is nothing to match when there are no
    // clauses.
    if (valuedclauses.isEmpty) Nil else {
      val clno  = (valuedclauses.length)
      // resno doubles in the interactive heuristic and is 4, 2 or 1 for one, two or more clauses;
      // interactive with two clauses gives 4.
      val resno = (if(heuristictyp==Heuinteractivetype) 2 else 1)*
                  (if(clno==1) 4 else if (clno==2) 2 else 1)

      // Complex equations come from positive equations marked as standing alone in fseqs; each
      // becomes a pair when sel_var_term succeeds on its two sides.
      val complexeqs  = mapremove({(phi_alone : (Expr,Boolean))=>
              if(!phi_alone._2) fail else {val phi=phi_alone._1 //positive eq only
           if (phi.eqp) {
          val (t1, t2)= (phi.term1, phi.term2);
         FindInstsBasic.sel_var_term(t1,t2,simpstuff.selvt)
          } else fail}},this.fseqs)

      // Each clause starts from initsubsts, not from earlier clauses' results. The fold stops
      // adding clauses once the best result so far has nothing unmatched and is perfect; otherwise
      // the new clause's results are merged in with merge_results.
      valuedclauses.tail.foldLeft(clause_match_subst(vars,valuedclauses.head,simpstuff,options,easyrules,border,
      				     heuristictyp,resno,initsubsts, complexeqs))(
          (results,clause) =>
          if (!results.isEmpty && results.head.notmatchedfmas.isEmpty && results.head.substresperfectp) results else
             FindSubstsBasic.merge_results(clause_match_subst(vars,clause,simpstuff,options,easyrules,border,
                                           heuristictyp,resno, initsubsts, complexeqs),results,border,heuristictyp,vars))}
}

/**
 * Mixed into Seq: `this` is the sequent whose terms and free variables supply trivial bindings.
 */
trait FindSubstitutionsSeq{ this : Seq =>

        import Basicfuns.fail
        import FindSubstsBasic.{make_valued_clauses, distinct_fmalists, calc_border}
        import Primitive.{detunion, mapremove, fsts, snds}

  /**
   * Builds the weighted clauses, the sorted comparison formulas and the weight bound border. It
   * then runs the clause search and the selection step. The Int in substclauses is passed to
   * calc_border.
   */
  def find_substs_plus(vars : List[Xov], substclauses : (List[List[Expr]],Int),
  	  	         tocompare : List[(Expr,Boolean)], opt_initial_substres : Option[Substres],
                 simpstuff : Datasimpstuff, options : Options,
                 easyrules : (List[Expr],List[(Expr,Boolean)]),
                 heuristictyp : Heutype, quantp : Boolean) : List[Substres] = {
    val valuedclauses     = make_valued_clauses(substclauses._1,heuristictyp)
    val sorted            = distinct_fmalists(tocompare)
    val border            = calc_border(valuedclauses,sorted.fsdias.isEmpty,heuristictyp,this,sorted,substclauses._2)
    // All terms and free variables of the sequent, used to find variables with exactly one
    // candidate of their type.
    val seqterms          = detunion(terms_of_seq(false,false),free)
    // Binds a variable when exactly one sequent term has its type. A flexible variable needs that
    // term to be a flexible variable, and any other variable needs it to satisfy rigidplfmap. With
    // one term c of type T in the sequent, x : T is bound to c.
    val triv_pairs        = mapremove({ v:Xov => val so=v.typ
                                  val seqts = seqterms.filter(_.typ eq so);
                                  if(seqts.length == 1 && (if (v.flexiblep) seqts.head.xovp && seqts.head.flexiblep
                        /*flexible var*/ else seqts.head.rigidplfmap
                                                                         /*rigid plain function term*/ ))
                                       {(v, seqts.head)}
                                else fail},vars)

    val initsubsts = if (!opt_initial_substres.isDefined) {
                       val substres = Substres(Nil,Substlist(fsts(triv_pairs),snds(triv_pairs)), true,false)
                       // With quantp set and some trivial bindings found, an empty start is added
                       // as well, so the search does not depend on those bindings.
                       if (quantp && !triv_pairs.isEmpty) substres::Substres(Nil, Substlist(Nil,Nil), true, false)::Nil else substres::Nil
                   } else opt_initial_substres.get::Nil //assume that the initial subst result has correct arguments (vars,tocompare etc.)

    val res0= sorted.find_substitutions_h(vars, valuedclauses, simpstuff, options, easyrules, border, heuristictyp, initsubsts)
    val res1= sorted.select_substitutions(vars, res0, easyrules, simpstuff, options, border)
    res1
    }
    // Same as find_substs_plus without an initial result, so the search starts from the trivial
    // bindings.
    def find_substs(vars : List[Xov], substclauses : (List[List[Expr]],Int),
                    tocompare : List[(Expr,Boolean)], simpstuff : Datasimpstuff, options : Options,
                    easyrules : (List[Expr],List[(Expr,Boolean)]),
                    heuristictyp : Heutype, quantp : Boolean) : List[Substres] =
    find_substs_plus(vars, substclauses, tocompare, None, simpstuff, options, easyrules, heuristictyp, quantp)
}
