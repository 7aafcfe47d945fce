/*
 * Finds substitutions for a list of instantiation variables that make given formulas match
 * formulas already in a sequent or in "easy" rewrite rules, and ranks the candidate
 * instantiations. The FindInstsExpr methods run on one formula and match it by shape against one
 * comparison formula: equations, equivalences, predicates, boolean expressions, quantifiers and
 * diamonds or boxes, whose leading statements are matched as programs first. FindInsts lifts this
 * to lists, adds each clause formula to the growing results in add_fma_to_clause_match, and
 * completes partial substitutions by unification with reflexivity and easy rules.
 * FindInstsFssorted runs the clause loop over an operator-sorted sequent (find_instances_h →
 * clause_match → select_instances), looks up instantiated formulas in that sequent, and tries to
 * close each candidate.
 */
package kiv.instantiation

import kiv.expr._
import kiv.gui.DialogFct
import kiv.heuristic.{Heuinteractivetype, Heutype}
import kiv.instantiation.FindInstsBasic._
import kiv.instantiation.Substitutions._
import kiv.kivstate.Options
import kiv.proof.TreeConstrs
import kiv.rewrite.{ACIList, Simpllist}
import kiv.signature.DefNewSig
import kiv.signature.GlobalSig._
import kiv.simplifier._
import kiv.util.Basicfuns._
import kiv.util.Primitive._

import scala.annotation.tailrec

/**
 * Matching methods run with this as the formula to be instantiated; every method returns Instres
 * values pairing a substitution with the weighted formulas left unmatched and a flag for whether
 * the match closes the goal.
 */
trait FindInstsExpr {

  // The self type lets every method use the Expr accessors (term1, fma, negp, …) of the formula
  // being instantiated.
  this : Expr =>

  /* matches each side of this equation against each side of eq */
  def do_match_eq_oneside(vars : List[Xov], eq : Expr, acilist : ACIList) : List[Instlist] =
    // Tries all four pairings of a side of this equation with a side of eq; a failing match_term
    // contributes nothing, so the result holds zero to four instantiation lists.
    orl(List(FindInstsBasic.match_term(vars, term1, eq.term1, acilist)), Nil) :::
      orl(List(FindInstsBasic.match_term(vars, term1, eq.term2, acilist)), Nil) :::
      orl(List(FindInstsBasic.match_term(vars, term2, eq.term1, acilist)), Nil) :::
      orl(List(FindInstsBasic.match_term(vars, term2, eq.term2, acilist)), Nil)

  /**
   * Matches the whole equation, once as given and once with eq's sides swapped, so that a = b also
   * matches b = a; a result closes only if the caller says this formula stands alone and the match
   * itself closes.
   */
  def do_match_eq_bothsides(vars : List[Xov], eq : Expr, alonep : Boolean, acilist : ACIList) : List[Instres] = {
    val res = FindInstsBasic.acimatch_bxp(vars, this, eq, acilist) ::: FindInstsBasic.acimatch_bxp(vars, this, eq.rotatedEq, acilist)
    res.map { case (instli, closing) => new Instres(Nil, instli, alonep && closing, false) }
  }

  def do_match_equiv(vars : List[Xov], equiv : Expr, alonep : Boolean, fssorted : Fssorted, acilist : ACIList) : List[Instres] =
    // Equivalences are matched like equations on both sides; a negated equivalence matches only a
    // negated one, and any mix of polarity or shape gives no results.
    if (equivp && equiv.equivp) do_match_eq_bothsides(vars, equiv, alonep, acilist)
    else if (negp && equiv.negp) fma.do_match_eq_bothsides(vars, equiv.fma, alonep, acilist)
    else Nil

  def do_match_eq(vars : List[Xov], eq : Expr, alonep : Boolean, acilist : ACIList) : List[Instres] =
    // Types are compared by reference; an equation over another type can never match. Example:
    // with term1 of type nat, an eq whose term1 has type bool yields Nil before any matching.
    if (eqp && eq.eqp && (eq.term1.typ eq term1.typ)) {
      val res_bothsides = do_match_eq_bothsides(vars, eq, alonep, acilist)
      // A match on one side only does not make the equation hold, so those results keep this
      // formula as unmatched with weight 1; they are used only when no match on both sides exists.
      if (res_bothsides.isEmpty)
        orl(do_match_eq_oneside(vars, eq, acilist), Nil).map(x => new Instres(List((this, 1)), x, alonep, false))
      else res_bothsides
    } else if (negp && eq.negp && (eq.fma.term1.typ eq fma.term1.typ)) {
      // Negated equations are handled the same way on their bodies, with the negation itself
      // reported as the unmatched formula.
      val res_bothsides = fma.do_match_eq_bothsides(vars, eq.fma, alonep, acilist)
      if (res_bothsides.isEmpty)
        orl(fma.do_match_eq_oneside(vars, eq.fma, acilist), Nil).map(x => new Instres(List((this, 1)), x, alonep, false))
      else res_bothsides
    } else Nil

  def do_match_bxp(vars : List[Xov], cpbxp : Expr, alonep : Boolean, acilist : ACIList) : List[Instres] = {
    // Plain boolean expressions are matched as a whole with AC matching; each result closes only
    // if alonep is set and the match closes.
    val instliclosing_li = FindInstsBasic.acimatch_bxp(vars, this, cpbxp, acilist)
    instliclosing_li.map { case (instli, closing) => new Instres(Nil, instli, alonep && closing, false) }
  }

  /* matches this against pred, after rewriting pred with one of the complex equations */
  def do_match_pred_complexeqs(vars : List[Xov], pred : Expr, alonep : Boolean, complexeqs : List[(Expr,Expr)], acilist : ACIList) : List[Instres] =
    // For each pair in complexeqs, pred is rewritten with that pair and then this is matched
    // against the rewritten predicate; a pair whose failure is caught by orl adds nothing.
    complexeqs.flatMap(complexeq => orl({
      val xpred = pred.subst_term_not_in_prog(complexeq._2, complexeq._1, Simpllist.null_acilist)._1
      // An unchanged predicate was already matched directly in do_match_pred, so failing here
      // keeps duplicate results out.
      if (xpred == pred) fail
      val instliclosing_li = FindInstsBasic.acimatch_bxp(vars, this, xpred, acilist)
      instliclosing_li.map { case (instli, closing) => new Instres(Nil, instli, alonep && closing, false) }
    }, Nil))

  def do_match_pred(vars : List[Xov], pred : Expr, alonep : Boolean, complexeqs : List[(Expr,Expr)], acilist : ACIList) : List[Instres] =
    // Results of the direct match come before those found through the complex equations; negations
    // are stripped in step on both sides, and a mismatch of shape gives Nil.
    if (pred.predp && predp) {
      val res0 = FindInstsBasic.acimatch_bxp(vars, this, pred, acilist).map { case (instli, closing) => new Instres(Nil, instli, alonep && closing, false) }
      res0 ::: do_match_pred_complexeqs(vars, pred, alonep, complexeqs, acilist)
    } else if (pred.negp && negp) fma.do_match_pred(vars, pred.fma, alonep, complexeqs, acilist)
    else Nil

  /**
   * Negations are stripped in step; the rule applies only to equations whose left terms have the
   * same type, or to predicates with the same predicate symbol.
   */
  def do_match_easyrule(vars : List[Xov], easyrule : Expr, closingp : Boolean) : List[Instres] =
    if (negp && easyrule.negp) fma.do_match_easyrule(vars, easyrule.fma, closingp)
    else if ((eqp && easyrule.eqp && (term1.typ eq easyrule.term1.typ)) || (predp && easyrule.predp && prd == easyrule.prd))
      orl({
        // The rule's free variables are renamed to fresh ones outside this formula's variables, so
        // the rule's variables can never clash with the instance variables during unification.
        val vs = easyrule.free
        val thisvars = this.vars
        val nvs = DefNewSig.new_xov_list(vs, thisvars, thisvars, true)
        val reasyrule = easyrule.replace(vs, nvs, true)
        // Both the fresh rule variables and the instantiation variables may be bound; the unifier
        // is then cut down to bindings of non-fresh variables.
        val unisubst = unify(reasyrule, detunion_eq(nvs, vars))
        val ressubst = unisubst.filterNot(pa => nvs contains pa._1) // restrict unifier to original variables
        val codressubst = snds(ressubst)
        val freeres = FreeVars.free_exprlist(codressubst)
        // A binding whose term still mentions an instantiation variable or a fresh rule variable
        // would not be a ground instance, so such a unifier fails and orl turns it into Nil.
        if (disjoint_eq(vars ::: nvs, freeres))
          List(new Instres(Nil, new Instlist(ressubst.toMap, Map()), closingp, false))
        else fail
      }, Nil)
    else Nil

  /**
   * Treats this as an equation substvar = substterm found behind a diamond and compares it with
   * the equations eqlist of the other formula behind its diamond; easyrules and xvars are passed
   * in but not read here.
   */
  def do_match_eq_behind_dia[A,B](vars : List[Xov], eqlist : List[Expr], sorted : Fssorted, simpstuff : Datasimpstuff, options : Options,
          easyrules : A, contractcallp : Boolean, xvars : B, possiblyclosingp : Boolean, tysubst : Map[TyOv,Type]) : List[Instres] = {
    val substvar = term1
    val substterm = term2
    /* the terms that substvar is equal to in eqlist */
    val sigmali = mapremove((equ : Expr) => if (substvar == equ.term1) equ.term2 else if (substvar == equ.term2) equ.term1 else fail, eqlist)
    val acilist = simpstuff.dsimplist.acilist
    // When substterm holds no instantiation variable, nothing can be instantiated, and the
    // question is only whether the antecedent decides the equation.
    if (disjoint_eq(substterm.vars, vars))
      orl({
        // First, unless the comparison comes from a negated call, the antecedent is asked to imply
        // that substterm differs from every sigma; if that proof returns without failing, the
        // result list is empty, because no instance of this equation can match.
        if (contractcallp) fail
        PLSimplifier.testSeqImpliesPhi(TreeConstrs.mkseq(sorted.make_ant, Nil),
          FormulaFct.mk_disjunction(sigmali.map(sigma => Exprfuns.mkneg(Exprfuns.mkeq(sigma, substterm)))),
          simpstuff, options, Forwardsimpinfo.empty_forwardsimpinfo(simpstuff), false)
        Nil
      },
        List(new Instres(orl({
          // Otherwise one result without substitution is built; its unmatched list is empty only
          // if the antecedent implies some sigma = substterm (or, for a negated call, some sigma ≠
          // substterm); with no sigma at all, or when that proof fails, this stays unmatched with
          // weight 2.
          if (sigmali.isEmpty) List((this, 2))
          else {
            PLSimplifier.testSeqImpliesPhi(TreeConstrs.mkseq(sorted.make_ant, Nil),
              FormulaFct.mk_disjunction(sigmali.map(if (contractcallp) (sigma : Expr) => Exprfuns.mkneg(Exprfuns.mkeq(sigma, substterm))
                                                    else (sigma : Expr) => Exprfuns.mkeq(sigma, substterm))),
              simpstuff, options, Forwardsimpinfo.empty_forwardsimpinfo(simpstuff), false)
            Nil
          }
        }, List((this, 2))), new Instlist(Map(), tysubst), possiblyclosingp, false)))
    else {
      // With instantiation variables in substterm, a result leaving this unmatched with weight 2
      // comes first, then one result per sigma that substterm matches; under a negated call these
      // never count as closing.
      val instres = new Instres(List((this, 2)), new Instlist(Map(), tysubst), possiblyclosingp, false)
      instres :: mapremove((sigma : Expr) => new Instres(Nil, FindInstsBasic.match_term(vars, substterm, sigma, acilist),
                                                         possiblyclosingp && !contractcallp, false), sigmali)
    }
  }

  def do_match_quant(vars : List[Xov], cmpfma : Expr, alonep : Boolean, sorted : Fssorted, simpstuff : Datasimpstuff, options : Options,
          easyrules : (List[Expr],List[(Expr,Boolean)]), heuristictyp : Heutype, tysubst : Map[TyOv,Type]) : List[Instres] =
    // Quantifiers match only another quantifier of the same kind, with as many bound variables,
    // pairwise of the same type by reference, and such that renaming cannot capture a free
    // variable of the comparison body.
    if ((exp && cmpfma.exp) || (allp && cmpfma.allp)) {
      val substvars = vl
      val substfma = fma
      val cmpvars = cmpfma.vl
      val cmpfma0 = cmpfma.fma
      if (substvars.length == cmpvars.length && Forall2((v1 : Xov, v2 : Xov) => v1.typ eq v2.typ, substvars, cmpvars) &&
          disjoint_eq(detdifference_eq(substvars, cmpvars), cmpfma0.vars)) {
        /* a single natural number variable quantifying diamonds: match the diamonds after renaming */
        if (substvars.length == 1 && (substvars.head.typ eq nat_type) &&
            ((substfma.diap && cmpfma0.diap) || (substfma.sdiap && cmpfma0.sdiap)) &&
            disjoint_eq(detdifference_eq(cmpvars, substvars), substfma.vars))
          // Example: ex n. ⟨α⟩φ against ex m. ⟨β⟩ψ with n and m of type nat; n is renamed to m in
          // this body and the two diamonds are matched directly, so the bound counter lines up.
          substfma.replace(substvars, cmpvars, true).do_match_dia(vars, cmpfma0, alonep, sorted, simpstuff, options, easyrules, Nil, heuristictyp, tysubst)
        else {
          // The comparison's bound variables are renamed to this formula's own, so the two bodies
          // can be compared modulo renaming; no renaming gives Nil.
          val newcmpfma = cmpfma0.replace(cmpvars, substvars, true)
          val opt_rensr = substfma.equal_mod_renaming(newcmpfma, Simpllist.null_acilist)
          opt_rensr match {
            case None => Nil
            case Some(((substvs, renvs), _)) =>
              // The renaming found (variables of this body to their counterparts) becomes the
              // substitution; if matched_inst fails, orl returns Nil.
              orl(List(new Instres(Nil, FindInstsBasic.matched_inst(vars, new Instlist((substvs zip renvs).toMap, Map())), alonep, false)), Nil)
          }
        }
      } else Nil
    } else if (negp && cmpfma.negp)
      // Negated quantifiers match negated quantifiers by matching their bodies.
      fma.do_match_quant(vars, cmpfma.fma, alonep, sorted, simpstuff, options, easyrules, heuristictyp, tysubst)
    else Nil

  def do_match_dia(vars : List[Xov], cmpdia : Expr, alonep : Boolean, sorted : Fssorted, simpstuff : Datasimpstuff, options : Options,
          easyrules : (List[Expr],List[(Expr,Boolean)]), xvars : List[Xov], heuristictyp : Heutype, tysubst : Map[TyOv,Type]) : List[Instres] = {
    // Delegates to do_match_dia0 and returns its result unchanged.
    val res = do_match_dia0(vars, cmpdia, alonep, sorted, simpstuff, options, easyrules, xvars, heuristictyp, tysubst)
    res
  }

  def do_match_dia0(vars : List[Xov], cmpdia : Expr, alonep : Boolean, sorted : Fssorted, simpstuff : Datasimpstuff, options : Options,
          easyrules : (List[Expr],List[(Expr,Boolean)]), xvars : List[Xov], heuristictyp : Heutype, tysubst : Map[TyOv,Type]) : List[Instres] = {
    // acilist carries the AC information used by every term match below.
    val acilist = simpstuff.dsimplist.acilist
    // A match can close the goal only if this formula stands alone and it is not the case that
    // this is a diamond while the comparison is negated.
    val possiblyclosingp = alonep && ((!diap && !sdiap) || !cmpdia.negp)
    // contractcallp marks the case where this is negated while the comparison is a positive
    // diamond; it changes the weights and the direction of the proofs further down.
    val contractcallp = negp && (cmpdia.diap || cmpdia.sdiap)
    // The leading statement of each diamond is split off from the rest formula, with negations
    // stripped first; optx and opty are the split's optional result variables.
    val (substprog, optx, restsubstfma0) = FormulaFct.split_leading_stm((if (negp) fma else this).asInstanceOf[WPFma])
    val forbs = detunion_eq(allvars, cmpdia.allvars)
    // The comparison's split is given all variables of both formulas as forbidden names, so that
    // the variables it introduces are new to both sides.
    val (cmpprog, opty, restcmpfma) = FormulaFct.split_leading_stm((if (cmpdia.negp) cmpdia.fma else cmpdia).asInstanceOf[WPFma], Some(forbs))
    // When both splits name a result variable, this side's variable is renamed to the
    // comparison's, so that later matching of the rest formulas sees the same result variable.
    val restsubstfma = if (optx.nonEmpty && opty.nonEmpty) restsubstfma0.replace(List(optx.get), List(opty.get), true) else restsubstfma0
    orl({
      // The programs are matched first; do_match_prog yields the program substitution, the rest
      // formulas to compare next and an updated list of extra variables.
      val (proginst, substfma, cmpfma, newxvars) = substprog.do_match_prog(vars, cmpprog, this, cmpdia, restsubstfma, restcmpfma, xvars, acilist)
      val progsubstvars = proginst.instvarlist
      // Variables already bound by the program match are removed, so the rest formulas can only
      // instantiate the others.
      val restvars = detdifference_eq(vars, progsubstvars)
      // standard_casep is true when the rest formula of this diamond consists only of equations
      // for variables that are not instantiated.
      val (restinstreslist, standard_casep) = substfma.do_match_fma_behind_dia(restvars, cmpfma, possiblyclosingp, sorted, simpstuff, options,
                                                                               easyrules, contractcallp, newxvars, heuristictyp, proginst.tysubst)
      // A result with no unmatched formulas and a perfect substitution leaves nothing unmatched;
      // otherwise this diamond is unmatched with weight 7, or 8 for a negated call, in the
      // equation case, and 2, or 3, in the other case.
      restinstreslist.map(res => new Instres(
        if (res.notmatchedfmas.isEmpty && res.substresperfectp) Nil
        else List((this, if (standard_casep) (if (contractcallp) 8 else 7) else (if (contractcallp) 3 else 2))),
        new Instlist(res.instreslist.subst ++ proginst.subst, res.instreslist.tysubst ++ proginst.tysubst),
        res.notmatchedfmas.isEmpty && res.substresperfectp, false))
    }, Nil)
  }

  /* the boolean result tells whether the formula consists of equations for non-instantiated variables */
  def do_match_fma_behind_dia(vars : List[Xov], cmpfma : Expr, possiblyclosingp : Boolean, sorted : Fssorted, simpstuff : Datasimpstuff, options : Options,
          easyrules : (List[Expr],List[(Expr,Boolean)]), contractcallp : Boolean, xvars : List[Xov], heuristictyp : Heutype,
          tysubst : Map[TyOv,Type]) : (List[Instres], Boolean) = {
    // The rest formula is split into conjuncts; only the equations among the comparison's
    // conjuncts are used in the equation case.
    val substeqs = split_conjunction
    val cmpeqs = cmpfma.split_conjunction.filter(_.eqp)
    val acilist = simpstuff.dsimplist.acilist
    // Equation case: every conjunct is an equation whose left side is a variable outside vars;
    // each conjunct is matched against the comparison equations and the results are merged one
    // conjunct at a time with merge_fma_results, using 100 as its limit.
    if (substeqs.forall(x => x.eqp && x.term1.xovp && !vars.contains(x.term1)))
      (substeqs.tail.foldLeft(substeqs.head.do_match_eq_behind_dia(vars, cmpeqs, sorted, simpstuff, options, easyrules, contractcallp, xvars,
                                                                   possiblyclosingp, tysubst))(
        (results, substeq) => FindInstsBasic.merge_fma_results(vars, substeq.do_match_eq_behind_dia(vars, cmpeqs, sorted, simpstuff, options, easyrules,
                                                                                                   contractcallp, xvars, possiblyclosingp, tysubst),
                                                              results, 100)), true)
    else
      (orl({
        // Other cases strip negation for the shape tests only; this, not its positive form, is
        // passed on and reported as unmatched.
        val possubstfma = if (negp) fma else this
        val poscmpfma = if (cmpfma.negp) cmpfma.fma else cmpfma
        // For a negated call the comparison is negated before recursing, removing a negation
        // rather than doubling it.
        val ncmpfma = if (contractcallp) (if (cmpfma.negp) cmpfma.fma else Exprfuns.mkneg(cmpfma)) else cmpfma
        // Diamonds match diamonds, and boxes are turned into diamonds with box_to_dia; every match
        // is preceded by a result that leaves this unmatched with weight 1, so the caller always
        // has a fallback.
        if (possubstfma.diap || possubstfma.sdiap) {
          if (poscmpfma.diap || poscmpfma.sdiap)
            new Instres(List((this, 1)), new Instlist(Map(), tysubst), possiblyclosingp, false) ::
              do_match_dia(vars, ncmpfma, possiblyclosingp, sorted, simpstuff, options, easyrules, xvars, heuristictyp, tysubst)
          else if (poscmpfma.boxp)
            new Instres(List((this, 1)), new Instlist(Map(), tysubst), possiblyclosingp, false) ::
              do_match_dia(vars, ncmpfma.box_to_dia, possiblyclosingp, sorted, simpstuff, options, easyrules, xvars, heuristictyp, tysubst)
          else fail
        } else if (possubstfma.boxp) {
          if (poscmpfma.diap || poscmpfma.sdiap)
            new Instres(List((this, 1)), new Instlist(Map(), tysubst), possiblyclosingp, false) ::
              box_to_dia.do_match_dia(vars, ncmpfma, possiblyclosingp, sorted, simpstuff, options, easyrules, xvars, heuristictyp, tysubst)
          else if (poscmpfma.boxp)
            new Instres(List((this, 1)), new Instlist(Map(), tysubst), possiblyclosingp, false) ::
              box_to_dia.do_match_dia(vars, ncmpfma.box_to_dia, possiblyclosingp, sorted, simpstuff, options, easyrules, xvars, heuristictyp, tysubst)
          else fail
        } else if (possubstfma.allp || possubstfma.exp) {
          // Quantifiers go to do_match_quant; this fallback result is built with an empty type
          // substitution.
          if (poscmpfma.allp || poscmpfma.exp)
            new Instres(List((this, 1)), new Instlist(Map(), Map()), possiblyclosingp, false) ::
              do_match_quant(vars, ncmpfma, possiblyclosingp, sorted, simpstuff, options, easyrules, heuristictyp, tysubst)
          else fail
        } else if (bxpp && ncmpfma.bxpp) {
          // Boolean expressions are AC-matched; here the unmatched fallback comes last instead of
          // first.
          val instliclosing_li = FindInstsBasic.acimatch_bxp(vars, this, ncmpfma, acilist)
          instliclosing_li.map { case (instli, closing) => new Instres(Nil, instli, possiblyclosingp && closing, false) } :+
            new Instres(List((this, 1)), new Instlist(Map(), Map()), possiblyclosingp, false)
        } else fail
      }, List(new Instres(List((this, 1)), new Instlist(Map(), Map()), possiblyclosingp, false))), false)
  }
}

object FindInsts {

  /**
   * Splits a list of formulas into a structured sequent: negated formulas give their bodies to the
   * succedent and all others go to the antecedent; each side is split into equations, predicates,
   * propositional others and the remainder.
   */
  def fltostructseq(fml: List[Expr]): Structseq = {
    val negfmas = fml filter (_.negp)
    val sucfmas = negfmas map (_.fma)
    val antfmas = detdifference(fml, negfmas)
    val anteqs = antfmas filter (x => x.eqp)
    val antpreds = antfmas filter (_.predp)
    val suceqs = sucfmas filter (_.eqp)
    val sucpreds = sucfmas filter (_.predp)
    // What is neither an equation nor a predicate is further divided by plfmap: propositional
    // formulas go to the "others" part, everything else (dynamic formulas) to the last part.
    val antrest = detdifference(detdifference(antfmas, anteqs), antpreds)
    val sucrest = detdifference(detdifference(sucfmas, suceqs), sucpreds)
    val antothers = antrest filter (_.plfmap)
    val sucothers = sucrest filter (_.plfmap)
    val antdl = detdifference(antrest,antothers)
    val sucdl = detdifference(sucrest,sucothers)
    Structseq(anteqs, antpreds, antothers,antdl, suceqs, sucpreds, sucothers,sucdl)
  }

  /* ------------------- do_match_XXlist ----------------------------------------- */
  def do_match_eqlist(vars : List[Xov], substeq : (Expr,Int), eqlist : List[(Expr,Boolean)], acilist: ACIList) : List[Instres] =
    // The fold starts from a result that leaves substeq unmatched with its weight; the results of
    // each comparison equation are prepended, so later comparisons come first and the unmatched
    // result comes last.
    eqlist.foldLeft(List(new Instres(List(substeq), new Instlist(Map(),Map()), true,false)))((results, careqlist) => substeq._1.do_match_eq(vars, careqlist._1, careqlist._2, acilist ) ::: results)

  def do_match_equivlist(vars : List[Xov], substequiv : (Expr,Int), fssorted : Fssorted, easyrules : (List[Expr],List[(Expr,Boolean)]), heuristictyp : Heutype,
          simpstuff : Datasimpstuff, options : Options, complexeqs : List[(Expr,Expr)], acilist: ACIList) : List[Instres] = {
    // noinst is the fallback that leaves the equivalence unmatched with its full weight.
    val noinst = new Instres(List(substequiv), new Instlist(Map(),Map()), true,false)
    // Only equivalences, plain or negated, in the sorted equations are candidates for a match on
    // both sides.
    val equivlist = fssorted.fseqs filter (x => x._1.equivp || (x._1.negp && x._1.fma.equivp))
    val bothinsts = equivlist.foldLeft(Nil:List[Instres])((results, carequivlist) => substequiv._1.do_match_equiv(vars,carequivlist._1,
            carequivlist._2,fssorted, acilist) ::: results)
    val (phi, w) = substequiv
    // For partial matches the equivalence is split into atomic formulas, each matched on its own
    // by fma_match.
    val substcl = split_to_atomic (phi, w)
    // A partial match leaves the equivalence unmatched with a reduced weight w - w/2. Example: w =
    // 7 gives 7 - 3 = 4; w = 1 gives 1.
    val substequivred = (phi, w - w/2)
    // Negations are stripped from the sorted equations and predicates, so that atoms of either
    // polarity in the sequent can match the atoms of the equivalence.
    val denegfssorted = fssorted.copy(fseqs = fssorted.fseqs.map(x => if (x._1.negp) (x._1.fma,x._2) else x),
        fspreds = fssorted.fspreds.map(x => if (x._1.negp) (x._1.fma,x._2) else x))
    val partialinsts = substcl.flatMap(fma_match(vars,_,  denegfssorted, simpstuff,  options, easyrules, heuristictyp, complexeqs))
    // Order of results: full matches, then partial matches carrying the reduced equivalence as
    // unmatched, then noinst.
    bothinsts ::: partialinsts.map(x => x.copy(notmatchedfmas = List(substequivred))) ::: List(noinst)
  }

  def do_match_dialist(vars : List[Xov], substdia : (Expr,Int), dialist : List[(Expr,Boolean)], sorted : Fssorted, simpstuff : Datasimpstuff,
          options : Options, easyrules : (List[Expr],List[(Expr,Boolean)]), heuristictyp : Heutype) : List[Instres] =
    // Same fold as for equations: the fallback that leaves substdia unmatched comes last, and each
    // diamond match starts with no extra variables and an empty type substitution.
    dialist.foldLeft(List(new Instres(List(substdia), new Instlist(Map(),Map()), true,false)))((results, cardialist) =>
      substdia._1.do_match_dia(vars, cardialist._1, cardialist._2, sorted, simpstuff,  options, easyrules, Nil, heuristictyp, Map()) ::: results)

  def do_match_predlist(vars : List[Xov], substpred : (Expr,Int), predlist : List[(Expr,Boolean)], complexeqs : List[(Expr,Expr)], acilist: ACIList) : List[Instres] =
    // Same fold for predicates, passing complexeqs on so that each predicate match also tries
    // rewriting.
    predlist.foldLeft(List(new Instres(List(substpred), new Instlist(Map(),Map()), true,false)))((results, carpredlist) => substpred._1.do_match_pred(vars, carpredlist._1, carpredlist._2, complexeqs, acilist) ::: results)

  def do_match_easyeqs[A](vars : List[Xov], substeq : (Expr,A), easyeqs : List[Expr]) : List[Instres] =
    // Each easy equation is tried as given and with its sides swapped, keeping a negation outside
    // the swapped equation; all results count as closing, and no unmatched fallback is added here.
    easyeqs.foldLeft(Nil:List[Instres])((results, easyeq) => substeq._1.do_match_easyrule(vars, easyeq, true)  ::: substeq._1.do_match_easyrule(vars, if(easyeq.negp) FormulaPattern.Neg(easyeq.fma.rotatedEq) else easyeq.rotatedEq, true) ::: results)

  def do_match_easypreds[A](vars : List[Xov], substpred : (Expr,A), easypreds : List[(Expr,Boolean)]) : List[Instres] =
    // Easy predicates carry their own closing flag, passed on to do_match_easyrule.
    easypreds.foldLeft(Nil:List[Instres])((results, easypred) => substpred._1.do_match_easyrule(vars, easypred._1, easypred._2) ::: results)

  def do_match_bxplist(vars : List[Xov], substbxp : (Expr,Int), bxplist : List[(Expr,Boolean)], acilist: ACIList) : List[Instres] =
    // Boolean expressions: unmatched fallback last, then AC matches against each candidate.
    bxplist.foldLeft(List(new Instres(List(substbxp), new Instlist(Map(),Map()), true,false)))((results,carbxplist) => substbxp._1.do_match_bxp(vars,carbxplist._1, carbxplist._2, acilist ) ::: results)

  def do_match_quantlist(vars : List[Xov], substquant : (Expr,Int), restlist : List[(Expr,Boolean)], sorted : Fssorted, simpstuff : Datasimpstuff, options : Options,
          easyrules : (List[Expr],List[(Expr,Boolean)]), heuristictyp : Heutype) : List[Instres] =
    // Quantified formulas are compared with the rest list; each comparison starts with an empty
    // type substitution.
    restlist.foldLeft(List(new Instres(List(substquant), new Instlist(Map(),Map()), true,false)))((results, carrestlist) =>
        substquant._1.do_match_quant(vars, carrestlist._1, carrestlist._2, sorted, simpstuff, options, easyrules, heuristictyp, Map()) ::: results)
  /* ------------------- fma_match ----------------------------------------- */
  def fma_match(vars : List[Xov], substfma : (Expr,Int), sorted : Fssorted, simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr],List[(Expr,Boolean)]), heuristictyp : Heutype, complexeqs : List[(Expr,Expr)]) : List[Instres] = {
    // Dispatches on the top operator of the formula, after stripping a negation, to the matching
    // list function; every branch yields the candidate Instres list for this one formula.
    val formula = substfma._1
    val posfma = if(formula.negp) formula.fma else formula
    val acilist = simpstuff.dsimplist.acilist

    // Gives the user a chance to interrupt the search before each formula is processed.
    DialogFct.checkInterrupted();
    // With considerEquivalencesAsEquations set, equp admits equivalences too, and they are sent to
    // the equivalence handling.
    if (if (considerEquivalencesAsEquations) formula.equp else formula.eqp) {
      val leftterm = formula.term1
      val rightterm = formula.term2
      if (formula.equivp) do_match_equivlist (vars,substfma,sorted,easyrules,heuristictyp,simpstuff,options,complexeqs, acilist ) else {
        // When equivalences count as equations, fseqs also holds equivalences, so only equations
        // (plain or negated) are kept for the equation matches.
        val sortedeqs = if (considerEquivalencesAsEquations) sorted.fseqs filter (x => x._1.eqp || (x._1.negp && x._1.fma.eqp)) else sorted.fseqs
        // Besides sequent matches, a positive equation may hold by reflexivity: if the right side
        // has no instantiation variable, the left is matched onto it, otherwise the reverse; if
        // both fail there is no such result; easy equations come last.
        do_match_eqlist(vars, substfma, sortedeqs, acilist ) ::: orl (List(new Instres(Nil, orl ({if (disjoint_eq(vars, rightterm.vars)) match_term(vars, leftterm, rightterm, acilist ) else fail},
              {if (disjoint_eq(vars, leftterm.vars)) match_term(vars  ,rightterm, leftterm, acilist ) else fail}), true,false)), Nil) ::: do_match_easyeqs(vars, substfma, easyrules._1) }
      
    } else if (posfma.eqp) {
        // A negated equation cannot hold by reflexivity, so only sequent equations and easy
        // equations are tried.
        val sortedeqs = if (considerEquivalencesAsEquations) sorted.fseqs filter (x => x._1.eqp || (x._1.negp && x._1.fma.eqp)) else sorted.fseqs
        (do_match_eqlist(vars, substfma, sortedeqs, acilist ) ::: do_match_easyeqs (vars, substfma, easyrules._1))
   } else if (posfma.equivp && considerEquivalencesAsEquations)
           do_match_equivlist (vars,substfma,sorted,easyrules,heuristictyp,simpstuff,options, complexeqs, acilist)
    else if (posfma.predp) (do_match_predlist(vars, substfma, sorted.fspreds, complexeqs, acilist)
                         ::: do_match_easypreds(vars, substfma, easyrules._2))
    else if (posfma.bxpp) do_match_bxplist(vars,substfma,sorted.fsbxps, acilist )
         else if (posfma.diap || posfma.sdiap)
           // Diamonds are compared with the sorted diamonds; a box is first turned into a diamond,
           // keeping its weight.
           do_match_dialist(vars,substfma, sorted.fsdias, sorted, simpstuff, options, easyrules, heuristictyp)
         else if(posfma.boxp) do_match_dialist(vars,(formula.box_to_dia,substfma._2),sorted.fsdias,sorted,simpstuff,
                 options, easyrules, heuristictyp  )
           else if (!(posfma.allp || posfma.exp)) if(posfma.tl_dynp) do_match_bxplist(vars,substfma,sorted.fsrest, acilist) else
             // A formula of no other kind that is not temporal-dynamic (tl_dynp) cannot be
             // matched, so it is returned unmatched with its weight and marked closing.
             List(new Instres(List(substfma),new Instlist(Map(),Map()),true,false))
             else do_match_quantlist(vars,substfma,sorted.fsrest,sorted,simpstuff,options,easyrules,heuristictyp)
  }

  /* -------------- matching anycalls in do_match_fma_behind_dia ---------------------- */
  def equal_anycall(acall1 : PExpr, optresvar1 : Option[Xov], phi2 : Expr, psi0 : Expr) : Boolean =
   // True when psi0 starts with the same call as acall1 (same procedure by reference, same kind of
   // call, equal value and var parameters, and equal context for bcalls) and what follows equals
   // phi2 once the outputs are renamed.
   if(!psi0.WPFmap) false else {
    val psi = psi0.asInstanceOf[WPFma]
    val (acall21,optresvar21,psi21) = FormulaFct.split_leading_stm(psi)
    if(!acall21.anycallp || (acall1.proc ne acall21.proc) || acall1.callp != acall21.callp || acall1.apl.avalueparams != acall21.apl.avalueparams ||
            acall1.apl.avarparams != acall21.apl.avarparams ) false else {
      if(acall1.bcallp && (acall1.cxp != acall21.cxp)) false else {
          // The outputs are the result variable, if any, followed by the top function variables of
          // the out parameters; when acall1 has a result variable, the other call is assumed to
          // have one too.
          val (phioutputs,psioutputs) = if(optresvar1.nonEmpty) (optresvar1.get :: acall1.apl.aoutparams.map(_.top_fctvar),
                                                                 optresvar21.get :: acall21.apl.aoutparams.map(_.top_fctvar)) else
                                                                (acall1.apl.aoutparams.map(_.top_fctvar),
                                                                 acall21.apl.aoutparams.map(_.top_fctvar))
          // Fresh names avoid all variables of phi2, the first call and psi, so renaming the
          // outputs on both sides to the same fresh names cannot capture anything.
          val forbs = detunion_eq(detunion_eq(phi2.allvars, acall1.allvars), psi.allvars)
          val newvars = DefNewSig.new_xov_list(phioutputs, phioutputs, forbs, true)
          val phi2new = phi2.replace(phioutputs,newvars, false)
          val psi21new = psi21.replace(psioutputs,newvars,false)

        // Equality after renaming makes the two calls interchangeable even when their outputs have
        // different names.
        if(phi2new == psi21new) true else false
      }
    }
  }

  /* ------------------- add_fma_to_clause_match ----------------------------------------- */
  def add_fma_to_clause_match(vars : List[Xov], carsubstcl : (Expr,Int), prevresults : List[Instres], sorted : Fssorted, simpstuff : Datasimpstuff, options : Options,
          easyrules : (List[Expr],List[(Expr,Boolean)]), border : Int, heuristictyp : Heutype, fmaresno : Int, complexeqs : List[(Expr,Expr)]) : List[Instres] = {
      // vs is the set of instantiation variables that occur free in this clause formula;
      // carresults is computed once and shared by all previous results.
      val vs = detintersection_eq(vars, carsubstcl._1.free)
      val carresults = fma_match(vars, carsubstcl, sorted, simpstuff,  options, easyrules, heuristictyp, complexeqs)
      prevresults.foldLeft(Nil:List[Instres])(
        (results,prevresult) => {
           // Each previous result either decides this formula by lookup or is combined with the
           // formula's own matches; results are inserted into the accumulator with the fmaresno
           // limit.
           val instli = prevresult.instreslist
           val varli = instli.instvarlist
           if (subsetp_eq(vs,varli)) {         /* falls varli alle vars (auf die angewendet wird) enthaelt, so kann auf die constraints verzichtet werden */
               val eqvars = sorted.fsvarlist
               val eqreplvars = sorted.fsrepllist
               // Before the formula is instantiated, the terms of the substitution are rewritten
               // with the sorted sequent's variable replacement pairs (fsvarlist to fsrepllist).
               val replsu = instli.subst map (v_t => (v_t._1, v_t._2.repl(eqvars,eqreplvars,true)))
               val scarsubstcl = carsubstcl._1.inst(replsu,instli.tysubst,true,false)
               // If the instantiated formula is found in the sequent or via an easy rule, the
               // previous result is kept, and it stays perfect only if the entry found is closing.
               orl({val pa = sorted.find_fssorted(scarsubstcl, easyrules)
                    new Instres(prevresult.notmatchedfmas, instli, prevresult.substresperfectp&&pa._2, false).insert_result(results,fmaresno)},
                  {val notmfmas = carsubstcl :: prevresult.notmatchedfmas
                   if (FindInstsBasic.sum_values(notmfmas) >= border && !set_equal_eq(varli, vars)) results else
                        new Instres(notmfmas, instli, prevresult.substresperfectp, false).insert_result(results, fmaresno)})
                 }
              else
              // When the previous result does not bind all of vs, it is combined with each match
              // of this formula; combinations whose combine_fma_res fails are skipped.
              carresults.foldLeft(results)(
                (accresults,carresult) =>
                   orl(prevresult.combine_fma_res(vars,carresult,border).insert_result(accresults,fmaresno),accresults)
              )
          }
      )
  }
  /* ------------------- all_extensions_instres_by_refl_and_easyrules ----------------------------------------- */

  def unify_with_easyrule(substrule : Expr,easyrule : Expr, vars : List[Xov]) : List[(Xov,Expr)] = {
   // Renames the easy rule's free variables apart from substrule, unifies, and keeps only bindings
   // of non-fresh variables; it fails when a binding's term still contains an instantiation or
   // fresh variable.
   val vs = easyrule.free
   val nvs = DefNewSig.new_xov_list(vs,substrule.vars,substrule.vars,true)
   val reasyrule = easyrule.replace(vs,nvs,true)
   val uni = substrule.unify(reasyrule,detunion_eq(nvs,vars))
   val resuni = uni.filterNot(pa => nvs contains pa._1) // restrict unifier to original variables
   val codresuni = snds(resuni)   // codcomain of unifier
   val freeres = FreeVars.free_exprlist(codresuni)  // free variables in codcomain of unifier
   if(disjoint_eq(vars ::: nvs, freeres)) resuni
   else fail
  }

  def unify_by_refl_and_easyrules_all(phi : Expr,domvars : List[Xov],easyrules : (List[Expr],List[(Expr,Boolean)])) : List[(List[(Xov,Expr)],Boolean)] = {
     // Collects (unifier, closing) pairs for phi: a positive equation first by unifying its two
     // sides (reflexivity), then with easy equations of the same type; negated equations only with
     // negated easy equations; predicates with easy predicates of the same symbol, carrying the
     // rule's flag. Other shapes give Nil.
     DialogFct.checkInterrupted();
     if (phi.eqp) orl( List((phi.term1.unify(phi.term2,domvars),true)), Nil) ::: mapremove[Expr,(List[(Xov,Expr)],Boolean)](
             {(easyeq : Expr) => if(easyeq.eqp && (easyeq.term1.typ eq phi.term1.typ)) (unify_with_easyrule(phi,easyeq,domvars),true) else fail},easyrules._1) else
     if (phi.negp && phi.fma.eqp) mapremove[Expr,(List[(Xov,Expr)],Boolean)](
       {(easyeq : Expr) => if(easyeq.negp && easyeq.fma.eqp && (easyeq.fma.term1.typ eq phi.fma.term1.typ))
                             (unify_with_easyrule(phi.fma,easyeq.fma,domvars),true) else fail},easyrules._1) else
     if (phi.predp) mapremove[(Expr,Boolean),(List[(Xov,Expr)],Boolean)](
       {(easypredx:(Expr,Boolean)) => val easypred = easypredx._1
                                      if(easypred.predp && phi.prd == easypred.prd) (unify_with_easyrule(phi,easypred,domvars),easypredx._2) else fail},easyrules._2) else
     if (phi.negp && phi.fma.predp) mapremove[(Expr,Boolean),(List[(Xov,Expr)],Boolean)](
       {(easypredx:(Expr,Boolean)) => val easypred = easypredx._1
                                      if(easypred.negp && easypred.fma.predp && phi.fma.prd == easypred.fma.prd)
                                                           (unify_with_easyrule(phi.fma,easypred.fma,domvars),easypredx._2) else fail},easyrules._2) else Nil
   }

   def all_extensions_instres_by_refl_and_easyrules_h(nonmatchedfmas : List[(Expr,Int)], impossiblefmas : List[(Expr,Int)], instl : Instlist, addsubvars : List[Xov],
           addsubterms : List[Expr], nonmatchedvs : List[Xov], isperfectp : Boolean,
           easyrules : (List[Expr],List[(Expr,Boolean)])) : List[Instres] =
     // Recursive search over the unmatched formulas: each head is either used to bind variables
     // (res1i) or skipped and moved to impossiblefmas (res2i), so every subset of formulas is
     // explored in order; an empty list gives Nil.
     if (nonmatchedfmas.isEmpty) Nil else {
       val xcarnonmatchedfmas = nonmatchedfmas.head
       val carnonmatchedfmas = xcarnonmatchedfmas._1
       DialogFct.checkInterrupted();
       // Only variables that are still unbound and occur in the head formula may be bound by its
       // unifiers; with none, the head can only be skipped.
       val domvars = detintersection_eq(carnonmatchedfmas.vars, nonmatchedvs)
       val res1i = if (domvars.isEmpty) Nil else {
                     // Duplicate unifiers are removed, so each distinct extension is followed
                     // once.
                     val suclosing_list = unify_by_refl_and_easyrules_all(carnonmatchedfmas,domvars,easyrules).distinct
                        FlatMap(
                          (su0_closingp : (List[(Xov,Expr)],Boolean)) => {
                             val su0 = su0_closingp._1
                             val vsu = fsts(su0)
                             // New terms, and the terms already added, are instantiated with the
                             // base substitution, so the added bindings refer to base-substituted
                             // terms.
                             val tsu = snds(su0) map (tau => tau.inst(instl.subst,instl.tysubst,true, false))
                             var newnonmatchedvs = detdifference_eq(nonmatchedvs, vsu)
                             val newaddsubvars = vsu ::: addsubvars
                             val newaddsubterms = tsu ::: (addsubterms map (tau => tau.inst(instl.subst, instl.tysubst, true,false)))
                             newnonmatchedvs = detdifference_eq(nonmatchedvs, vsu)
                             // The extension stays perfect only if every unifier used was closing.
                             val newisperfectp = isperfectp && su0_closingp._2
                             // Once all variables are bound, one result is built; its unmatched
                             // list is the skipped formulas, in reverse, in front of the remaining
                             // formulas including the current head, and new bindings override base
                             // ones on the same variable.
                             if (newnonmatchedvs.isEmpty)
                               List(new Instres(impossiblefmas.foldLeft(nonmatchedfmas)((li,x) => x::li), new Instlist((instl.subst ++ (newaddsubvars zip newaddsubterms).toMap),instl.tysubst), newisperfectp,false))
                             else all_extensions_instres_by_refl_and_easyrules_h(nonmatchedfmas.tail, impossiblefmas,
                               instl,newaddsubvars, newaddsubterms,newnonmatchedvs, newisperfectp,
                                   easyrules)
                        },suclosing_list)
                      }
      // The branch that skips the head keeps the current bindings and flag and goes on with the
      // tail.
      val res2i = all_extensions_instres_by_refl_and_easyrules_h(nonmatchedfmas.tail, xcarnonmatchedfmas::impossiblefmas,
                                            instl,addsubvars,addsubterms,nonmatchedvs, isperfectp,easyrules)
      res1i ::: res2i
    }

  def all_extensions_instres_by_reflexivity_and_easyrules(instres : Instres,nonmatchedvs : List[Xov], easyrules : (List[Expr],List[(Expr,Boolean)])) : List[Instres] =
      // Starts the search with no skipped formulas and no added bindings, using the result's
      // unmatched formulas, substitution and perfect flag.
      all_extensions_instres_by_refl_and_easyrules_h(instres.notmatchedfmas, Nil, instres.instreslist, Nil, Nil, nonmatchedvs, instres.substresperfectp,
              easyrules)
   /* ------------------- select_completce_instances ----------------------------------------- */
  def select_complete_instances[A,B](vars : List[Xov], results : List[Instres],
          easyrules : (List[Expr],List[(Expr,Boolean)]), simpstuff : A,
          options : B) : List[Instres] =
    // Results that bind every variable are kept as they are; the others are replaced by all their
    // extensions through reflexivity and easy rules, possibly none.
    FlatMap((res:Instres) => {val vs = res.instreslist.instvarlist
                              val nonmatchedvs = detdifference_eq(vars, vs)
                              if(nonmatchedvs.isEmpty) List(res)
                              else { val res0 = all_extensions_instres_by_reflexivity_and_easyrules(res,nonmatchedvs,easyrules)
                                     res0 } },results)
  /* ------------------- close_instances ----------------------------------------- */

  @tailrec
  def get_closing_result(results : List[Instres]) : List[Instres] = results match {
    // Returns the first result with a perfect substitution as a one-element list, or Nil if there
    // is none.
    case Nil => Nil
    case res::rest => if(res.substresperfectp) List(res) else get_closing_result(rest)
  }
}

trait FindInstsFssorted {

  // Methods see the sorted sequent's parts (fseqs, fspreds, fsdias, fsbxps, fsrest) and make_ant
  // through this self type.
  this : Fssorted =>

  // Fssorted is a kind of optimization: it is a list, sorted by
  // the operator (equalities, predicates in the ante, fmas with top operator
  // diamond, etc.) Even if the instantiator only takes certain sublists, this
  // sort is optimized and processed by some methods in the instantiator.

  def find_fssorted(phi : Expr, easyrules : (List[Expr],List[(Expr,Boolean)])) = {
    // Looks phi up in the part that fits its shape and returns the matching (formula, flag) pair;
    // an equation not in the sequent may still be found through an easy equation it AC-matches,
    // and then the flag is true.
    DialogFct.checkInterrupted()
    // The first pair of orl looks for an exact entry; the second, tried only if the first fails,
    // searches the easy rules.
    if(phi.eqp || (phi.negp && phi.fma.eqp)) orl(find((pa : (Expr, Boolean)) => pa._1 == phi, fseqs),
                                                 ( tryf((easyeq:Expr) => {phi.acmatch_expr(easyeq, Simpllist.null_acilist); easyeq},easyrules._1),true))
    else if(phi.predp || (phi.negp && phi.fma.predp)) orl(find((pa : (Expr, Boolean)) => pa._1 == phi, fspreds),
                                                          tryf((easypred:(Expr,Boolean)) => {phi.acmatch_expr(easypred._1, Simpllist.null_acilist); easypred},easyrules._2))
    else if(phi.diap || phi.sdiap || (phi.negp && phi.fma.boxp)) {
      // Negated boxes are turned into diamonds so they can be compared with the sorted diamonds.
      val phi0 = if(phi.negp) phi.fma.box_to_dia else phi
      val (pro11,optresvar11,fma11) = FormulaFct.split_leading_stm(phi0.asInstanceOf[WPFma])
      // A leading anycall is compared by equal_anycall, which accepts a differently named result
      // or out variable; other diamonds must be exactly equal.
      if (pro11.anycallp)
        find((pa:(Expr,Boolean)) => ( (pa._1.diap || pa._1.sdiap) && FindInsts.equal_anycall(pro11,optresvar11,fma11,pa._1)), fsdias)
      else find((pa : (Expr,Boolean)) => phi == pa._1, fsdias)
      }
    else if(phi.negp && (phi.fma.diap || phi.fma.sdiap) ||phi.boxp) {
      // Negated diamonds and boxes are compared by their diamond body with the same anycall test.
      val phi0 = if(!phi.negp) phi.box_to_dia else phi.fma
      val (pro11,optresvar11,fma11) = FormulaFct.split_leading_stm(phi0.asInstanceOf[WPFma])
      if(pro11.anycallp) orl(find((pa:(Expr,Boolean)) => ((pa._1.diap || pa._1.sdiap) && FindInsts.equal_anycall(pro11,optresvar11,fma11,pa._1)), fsdias),
                          /* try more aggressive approach, for instance bp_anycall_dupvars */
                          {
                          // The fallback compares with the negated rest formula; it is tried only
                          // for deterministic procedures whose single output is a boolean, either
                          // as result or as the only var/out parameter.
                          if(!pro11.proc.determp) fail
                          if(pro11.proc.resulttype == unit_type) {                 /* so far: rule only applicable if out <= result */
                              if((pro11.proc.proctype.mvarparams:::pro11.proc.proctype.moutparams) != List(bool_type)) fail
                          } else if(pro11.proc.resulttype != bool_type ||
                              pro11.proc.proctype.mvarparams.nonEmpty ||
                              pro11.proc.proctype.moutparams.nonEmpty) fail
                          // Looks for a diamond whose call matches and whose rest formula is the
                          // negation of phi's rest.
                          find((pa:(Expr,Boolean)) => ((pa._1.diap || pa._1.sdiap) && FindInsts.equal_anycall(pro11,optresvar11,fma11.negate,pa._1)), fsdias)
                          }) else find((pa:(Expr,Boolean)) => phi == pa._1, fsdias)
               } else if(phi.bxpp) find((pa : (Expr,Boolean)) => pa._1 == phi, fsbxps)
                      else find((pa : (Expr,Boolean)) => pa._1 == phi, fsrest)
  }

  def clause_match(vars : List[Xov], substcl : List[(Expr,Int)], simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr],List[(Expr,Boolean)]),
          border : Int, heuristictyp : Heutype, resno : Int, initsubsts : List[Instres], complexeqs : List[(Expr,Expr)]) =
  {
    // fmaresno is the number of results kept after each formula. Example: resno 4, two variables,
    // two clause formulas gives 10+4+0+5 = 19; resno 4, twelve variables, seven formulas gives
    // 10+4+(-5-2)+(-3-2) = 2.
    val fmaresno = 10 + resno +
        (if(vars.length==1) 5 else if (vars.length < 4) 0 else (if (vars.length < 10) -3 else -5) - resno/2)  +
        (if (substcl.length < 3) 5 else if(substcl.length < 6) 0 else -3 - resno/2)
    // Formulas are added to the results one by one, starting from initsubsts; each step may prune
    // or combine earlier results.
    val ma_res = substcl.foldLeft(initsubsts)((oldresults, carsubstcl) => FindInsts.add_fma_to_clause_match(vars,carsubstcl,oldresults, this, simpstuff, options, easyrules, border, heuristictyp,fmaresno, complexeqs))
    // Only the first resno results of the clause are returned.
    val ret_res = ma_res.take(resno)
    ret_res
  }

  /* ------------------- close_instances ----------------------------------------- */
  def close_notmatchedp[A](notmatched: List[(Expr,A)], instl : Instlist, simpstuff : Datasimpstuff, options : Options) : Boolean = {
    // Succeeds only when every unmatched formula is a boolean expression whose instance simplifies
    // to true under the antecedent; a failing simplification counts as false. An empty unmatched
    // list succeeds.
    val nms = fsts(notmatched)
    val initialforwardinfo = Forwardsimpinfo(simpstuff.forwardrules,Nil)
    val allbxps = nms.forall(_.bxpp)
    allbxps &&
        nms.forall(
          (nm:Expr) =>
            orl(nm.inst(instl.subst,instl.tysubst,true,false).
                do_simplify_fma(false,
                  true,false,Nil,FindInsts.fltostructseq(make_ant),Nil,simpstuff,initialforwardinfo,options).sffma, false_op).truep)
  }

  /**
   * Goes through results from the last to the first; a perfect result whose unmatched formulas
   * simplify away becomes a closing result with nothing unmatched.
   */
  def close_instances(results : List[Instres], simpstuff : Datasimpstuff, options : Options, border : Int) : List[Instres] =
    if(results.isEmpty) Nil else
    {
    val restclose = close_instances(results.tail, simpstuff, options, border)
    val firstres = results.head
    val notmatched = firstres.notmatchedfmas
    // Other results keep a single placeholder true_op unmatched, weighted as a percentage of
    // border. Example: summed weight 30 with border 60 gives 30*100/60 = 50.
    val instl = firstres.instreslist
    (if(firstres.substresperfectp && close_notmatchedp(notmatched,instl,simpstuff,options))
                         Instres(Nil,instl,true, false)
     else Instres(List((true_op,FindInstsBasic.sum_values(notmatched) * 100/border)),instl,false,false)) :: restclose
    }

   /* ------------------- select_instances ----------------------------------------- */

    def select_instances(vars : List[Xov],results : List[Instres], easyrules : (List[Expr],List[(Expr,Boolean)]),
          simpstuff : Datasimpstuff, options : Options, border : Int) : List[Instres] = {
      // Completes partial substitutions, then tries to close each; all results are marked
      // problemp.
      val completesubsts = FindInsts.select_complete_instances(vars,results,easyrules, simpstuff, options)
      val goodresults0 = close_instances(completesubsts, simpstuff, options, border)
      val goodresults = goodresults0.map(_.copy(problemp = true))
      // A closing result is preferred alone; next all completed results; only if there are none
      // and partial matches are allowed are the original results returned, with problemp cleared.
      val closingresult = FindInsts.get_closing_result(goodresults)
      if(!closingresult.isEmpty) closingresult else
      if(!goodresults.isEmpty) goodresults else
      if(options.returnpartialmatchesp)
         results.filterNot(_.instreslist.instvarlist.isEmpty).map(_.copy(problemp = false))   /* at least one var is instantiated */
      else Nil
  }

  /* ------------------- find_instances_h ----------------------------------------- */

  def find_instances_h(vars : List[Xov], valuedclauses : List[List[(Expr,Int)]], simpstuff : Datasimpstuff,
          options : Options, easyrules : (List[Expr],List[(Expr,Boolean)]), border : Int, heuristictyp : Heutype, initsubsts : List[Instres]) : List[Instres] =
    // No clauses give no results.
    if(valuedclauses.isEmpty) Nil
    else { val clno = valuedclauses.length
           // resno grows when there are few clauses and doubles for the interactive heuristic.
           // Example: interactive with one clause gives 2*4 = 8; non-interactive with three
           // clauses gives 1.
           val resno = (if (heuristictyp == Heuinteractivetype) 2 else 1) *
              (if (clno==1) 4 else if (clno==2) 2 else 1)
           // complexeqs come from sequent equations flagged as standing alone, from which
           // sel_var_term selects a term pair; entries where that fails are dropped.
           val complexeqs = mapremove((phi_alone : (Expr,Boolean)) => {if(phi_alone._2) {val phi = phi_alone._1
                                                                                   if(phi.eqp) {val t1 = phi.term1
                                                                                                val t2 = phi.term2
                                                                                                FindInstsBasic.sel_var_term(t1,t2,simpstuff.selvt)}
                                                                                                    else fail} else fail},
                                     fseqs)
           // The first clause seeds the results; each further clause is matched and merged in with
           // merge_results, unless the leading result is already perfect with nothing unmatched,
           // in which case later clauses are skipped.
           val res = valuedclauses.tail.foldLeft( clause_match(vars, valuedclauses.head, simpstuff, options, easyrules, border, heuristictyp, resno, initsubsts, complexeqs))(
                   (results,clause) => if(results.nonEmpty && results.head.notmatchedfmas.isEmpty && results.head.substresperfectp) results
                                       else FindInstsBasic.merge_results(
                                               clause_match(vars, clause, simpstuff, options, easyrules, border, heuristictyp, resno,initsubsts, complexeqs),
                                               results, border,  heuristictyp, vars)
              )
           res
    }
}
