/*
 * Implements the constructor cut rule: it tests whether the rule applies, lets the user choose a
 * cut term and a generated-by clause, and builds the premises. constructor_cut_rule asks the user
 * through read_constructor_cut_term. When several clauses fit the term's type, it also asks which
 * clause to use, packs the choice into a Rulearg and passes it to constructor_cut_rule_arg. Most
 * methods collect the generated-by clauses from the spec lemma bases and the current base. The
 * argument version instead goes through Basicfuns.orl, with the constructor cut heuristic info
 * first and those bases second. Each case formula returned by mk_constructor_cut becomes one
 * premise.
 */
package kiv.rule

import kiv.expr.{Expr, Xov}
import kiv.gui.Edit.read_genterm_plus
import kiv.gui.OutputFunctions
import kiv.heuristic.Cntexheuinfo
import kiv.kivstate.Devinfo
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.printer.Prettyprint.pp
import kiv.proof.{Goalinfo, Seq, Text, TreeConstrs}
import kiv.simplifier.Csimpgen
import kiv.util.{Basicfuns, Usererror}
import kiv.util.Primitive.{fsts, mk_union_eq, subsetp_eq}
import ConstructorCutFct.mk_constructor_cut

object ConstructorCutRule {
  def constructor_cut_test(seq: Seq, info: Goalinfo, devinfo: Devinfo): Testresult = {
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val spbases = sysinfo.sysdatas.speclemmabases

    val gens = spbases.get_all_gens_from_specbases ::: base.get_all_gens_from_base

    // The rule counts as applicable as soon as any generated-by clause is known, and the sequent
    // itself is not inspected.
    if(gens.isEmpty) Notestres
    else Oktestres
  }

  def constructor_cut_test_arg(seq: Seq, info: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = {
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val spbases = sysinfo.sysdatas.speclemmabases

    val gens = spbases.get_all_gens_from_specbases ::: base.get_all_gens_from_base

    val the_term =
      if (arg.varargp)
        arg.thevar
      else if (arg.termargp || arg.termgenargp)
        arg.theterm
      else return Notestres

    // The term may only use variables that are free in the goal, so a term with foreign variables
    // is rejected.
    if(! subsetp_eq(the_term.vars, seq.free)) return Notestres

    // Tuple types are cut without any generated-by clause, so they pass before any clause is
    // checked.
    if(the_term.typ.tupletypep) return Oktestres

    if(arg.termgenargp) {
      //User gave explicit term + generating clause, should work
      if(gens.contains(arg.thegen)) return Oktestres

      return Notestres
    }
    else {
      //User only gave term, check types
      val all_gen_sorts = mk_union_eq(gens.map(_.gensortlist): _*)
      // A non-empty match_type result means the term's type is an instance of one of the generated
      // sorts.
      if(all_gen_sorts.exists(polysort => polysort.match_type(the_term.typ).nonEmpty))
        Oktestres
      else
        Notestres
    }
  }

  def read_constructor_cut_term(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Expr = {
    // obtain the currently known generated-bys and their types
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val dataspec = sysinfo.sysdatas.dataspec
    val spbases = sysinfo.sysdatas.speclemmabases
    val gens = spbases.get_all_gens_from_specbases ::: base.get_all_gens_from_base
    val all_gen_sorts = mk_union_eq(gens.map(_.gensortlist): _*)

    // find all variables in the sequent matching the generated-by type
    val fvs      = seq.free
    val constr_vars  = fvs.filter((x:Xov) =>
      (x.typ.tupletypep || all_gen_sorts.exists(polysort => polysort.match_type(x.typ).nonEmpty)))

    // get the variables and an option: "Constructor Cut for which variable"
    val fvsstr = OutputFunctions.format_fmas(constr_vars)
    // Buttons are numbered from 1, and the extra last button means "type a term". With candidates
    // x and y, choosing 2 yields y and choosing 3 opens the input dialog. With no candidates, res
    // is 1, which exceeds the length 0, so the user must type a term.
    val res = if (!constr_vars.isEmpty) OutputFunctions.print_buttonlist("Constructor Cut",
                              "Constructor cut for which variable?",
                              fvsstr :+ "constructor cut for term" )._1
                            else 1

    if (res > constr_vars.length) {
      // user needs to type
      val csig = devinfo.get_unitinfo.unitinfocursig
      read_genterm_plus("Constructor cut","Enter the term for constructor cut.", sysinfo,
        seq.vars, csig, all_gen_sorts)
    } else {
      // user has selected a variable
      constr_vars(res-1)
    }
  }

  def constructor_cut_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    // obtain the currently known generated-bys and their types
    // Get info from specbases and base devinfo
    val sysinfo = devinfo.devinfosysinfo

    val gens = Basicfuns.orl({
        val gheuinfo = sysinfo.get_heuristic_info("constructor cut").asInstanceOf[Cntexheuinfo]
        gheuinfo.free_gens ::: fsts(gheuinfo.notfree_gens)
      }, {
        val spbases = sysinfo.sysdatas.speclemmabases
        val base = devinfo.devinfobase
        spbases.get_all_gens_from_specbases ::: base.get_all_gens_from_base
      })

    // Every argument form supplies the cut term, but only TermGenarg fixes a particular clause.
    val (argterm, optgen0) =  arg match {
      case Vararg(theVar) => (theVar, None)
      case Termarg(theTerm) => (theTerm, None)
      case TermGenarg(theTerm, theGen) => (theTerm, Some(theGen))
      case _ => throw Usererror("Internal error in constructor cut: Unexpected rule argument")
    }
    val gensrestricted = optgen0 match {
      case None => gens
      case Some(gen) =>
        // An explicitly given clause must be one of the known clauses, and the search is then
        // restricted to that clause alone.
        if (!gens.contains(gen)) throw Usererror("Internal error in constructor cut: rule argument generated by clause not defined")
        gen :: Nil
    }
    val (fmaboolli1, optgen1) = mk_constructor_cut(argterm, seq, goalinfo, gensrestricted, sysinfo)

    val fmali = fsts(fmaboolli1)

    val gamma = seq.ant
    val delta = seq.suc
    // Each case formula produces one premise, with the formula added to the antecedent and the
    // succedent left unchanged.
    val prli = fmali.map(phi => Seq(phi::gamma,delta))
    val res_tree = TreeConstrs.mkvtree(seq, prli, Text("constructor cut"))

    // The full formula/flag pairs are kept as counterexample restart information, while only the
    // formulas reach the proof tree.
    val cntexrestarg = Cntexrestarg(fmaboolli1)

    // When mk_constructor_cut reports the clause it used, that clause is passed on to the
    // simplifier.
    val simplifierarg = optgen1 match {
      case None => Nil
      case Some(gen) => List(Csimpgen(gen))
    }
    Ruleresult("constructor cut", res_tree, Refineredtype, arg, cntexrestarg, Simplifierresult(simplifierarg))
  }

  def constructor_cut_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    // User gets to choose term / var for constructor cut
    val cut_var = read_constructor_cut_term(seq, goalinfo, testres, devinfo)
    val indvar_typ = cut_var.typ

    // Get info from specbases and base devinfo
    val sysinfo = devinfo.devinfosysinfo
    val spbases = sysinfo.sysdatas.speclemmabases
    val base = devinfo.devinfobase
    val gens = spbases.get_all_gens_from_specbases ::: base.get_all_gens_from_base

    // select the applicable generated-by clauses
    val the_gens = if (indvar_typ.tupletypep) Nil
    else gens.filter(x => x.gensortlist.exists(polysort => polysort.match_type(indvar_typ).nonEmpty))

    // When exactly one clause matches, the result is None, so constructor_cut_rule_arg gets the
    // plain term and selects among all clauses itself. The user is asked only when two or more
    // clauses match.
    val opt_selgen = if (indvar_typ.tupletypep) None
    else if (the_gens.isEmpty) throw Usererror(List("Internal error: Cannot find generated-by clause for type " + indvar_typ.pp_type))
    else if (the_gens.tail.isEmpty) None
    else {
      val ix = OutputFunctions.print_buttonlist("Constructor cut",
          "Select the induction principle for constructor_cut",
            the_gens.map(pp))._1
      Some(the_gens(ix - 1))
    }

    // cut_var is the term the user chose, opt_selgen is (if it exists) the generator for the term's type
    val rulearg =
      // A chosen variable becomes a Vararg, and any other term becomes a Termarg.
      if (opt_selgen.nonEmpty) TermGenarg(cut_var, opt_selgen.get)
      else cut_var match {
        case x: Xov => Vararg(x)
        case _ => Termarg(cut_var)
    }

    constructor_cut_rule_arg(seq, goalinfo, testres, devinfo, rulearg)
  }

}
