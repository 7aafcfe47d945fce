/*
 * Trims the lemma bases of an SMT export specification before they are sent to a solver. `apply`
 * builds a set of spec names from the solver's features and composes several filters over
 * `allspecbases`. The filters are a spec-name test, a datatype-axiom test, a sequent-goal test, a
 * test for which lemmas may be used, and a HOL test. The predicate helpers defined here are the
 * building blocks of those filters. `KIVLemmaName` and `SMTInfo` hold lemma identities and pattern
 * data used by the SMT side.
 */
package kiv.smt

import kiv.expr.{Expr, TyCo, Op}

import kiv.project.Devgraph
import kiv.proof._
import kiv.lemmabase.{Speclemmabase, Seqgoal, Lemmainfo0, Axiomlemma}
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList

import kiv.spec.{ComplexSpec4, BasicdataSpec4, GendataSpec5}

import kiv.smt.SMTSolver.Features
import kiv.util.KivType
import kiv.config

import ToolBox._


case class KIVLemmaName(specname : String, instname : String, lemmaname : String) extends KivType with SMTSolver.UnsatCorePart {
  /* unique identifier of the lemma; names containing blanks are marked internal and lose their blanks */
  def LemmaId : Option[String] = {
    // An empty lemma name has no identifier. For example, ("nat", "i", "my lemma") yields
    // INTERNAL-nat-i-mylemma, and ("nat", "i", "lem") yields nat-i-lem.
    if (lemmaname == "")
      None
    else if (lemmaname.contains(' '))
      Some("INTERNAL-" + specname + "-" + instname + "-" + lemmaname.filterNot(_ == ' '))
    else
      Some(specname + "-" + instname + "-" + lemmaname)
  }
}

/**
 * Stores the trigger patterns and non-patterns for a lemma, plus the other lemmas it depends on.
 * All three default to empty.
 */
case class SMTInfo(pattern : List[Expr] = Nil, nopattern : List[Expr] = Nil, otherDependencies : List[KIVLemmaName] = Nil) extends KivType {
  /* applies f to all patterns and nopatterns */
  def apply(f : Expr => Expr) : SMTInfo = copy(pattern = pattern.map(f), nopattern = nopattern.map(f))
}

/**
 * Carries a goal sequent together with the operations, axioms and sorts gathered for it. All of
 * these start empty.
 */
case class GoalTransformationState(goal : Seq, ops : Set[Op] = Set(), axioms : List[Lemmainfo0] = Nil, sorts : Set[TyCo] = Set())


object RelevanceFilter {
  /* removes the disj/sel/inj/case axioms of data type specifications */
  private def isDataspecAxiom(dvg : Devgraph) (lemma : Lemmainfo0, specname : String, Instname : String) = {
    val the_spec = dvg.get_spec_dvg(specname)
    val is_datatype_spec = (the_spec.isInstanceOf[GendataSpec5] || the_spec.isInstanceOf[BasicdataSpec4] || the_spec.isInstanceOf[ComplexSpec4])
    if (!is_datatype_spec)
      true
    else {
      val name = lemma.lemmaname
      lemma.lemmatype != Axiomlemma || (!name.startsWith("disj") && !name.startsWith("sel") && !name.startsWith("inj") && !name.startsWith("case"))
    }
  }

  /**
   * These lift negation, disjunction and conjunction to lemma predicates. `or2` also passes the
   * spec list to its first predicate.
   */
  private def not(pred : Lemmainfo0 => Boolean) : Lemmainfo0 => Boolean = { (x) => !pred(x)}

  private def or(pred0 : Lemmainfo0 => Boolean, pred1 : Lemmainfo0 => Boolean)(lemmainfo : Lemmainfo0) = {
    pred0(lemmainfo) || pred1(lemmainfo)}

  private def and(pred0 : Lemmainfo0 => Boolean, pred1 : Lemmainfo0 => Boolean)(lemmainfo : Lemmainfo0) = {
    pred0(lemmainfo) && pred1(lemmainfo)}

  private def or2(pred0 : (Lemmainfo0, List[Speclemmabase]) => Boolean, pred1 : Lemmainfo0 => Boolean)(lemmainfo : Lemmainfo0, speclist : List[Speclemmabase]) = {
    pred0(lemmainfo, speclist) || pred1(lemmainfo)
  }

  def isProven(lemmainfo : Lemmainfo0) = lemmainfo.provedp
  def isAxiom(lemmainfo : Lemmainfo0) = lemmainfo.lemmatype == Axiomlemma
  def isUsedForSMT(lemmainfo : Lemmainfo0) = lemmainfo.simpfeatures.contains("smt")
  def isUsedForNoSMT(lemmainfo : Lemmainfo0) = lemmainfo.simpfeatures.contains("nosmt")
  def isSeqgoal(lemmainfo : Lemmainfo0) = lemmainfo.lemmagoal.isInstanceOf[Seqgoal]
  /**
   * This casts to Seqgoal, so it throws ClassCastException for any other goal type. In the filter
   * chains it comes after the isSeqgoal filter.
   */
  def isHOL(lemmainfo : Lemmainfo0) = ToolBox.isHOL(lemmainfo.lemmagoal.asInstanceOf[Seqgoal].goalseq)

  def isRewrite(lemmainfo : Lemmainfo0) = {
    import kiv.expr.FormulaPattern.{Imp, Eq}

    if (isSeqgoal(lemmainfo)) {
      val seq = lemmainfo.lemmagoal.goalseq

      // Matches a succedent holding exactly one formula that is either an equation or an
      // implication whose conclusion is an equation.
      if (seq.suc.size == 1  && (seq.suc.head match { case Imp(_, Eq(_)) | Eq(_) => true case _  => false}))
        true
      else
        false
    } else
      false
  }



  def apply(exportSpec : ExportSpec, solver : SMTSolver) : ExportSpec = {
    // The set grows with each feature the solver has. A solver with only LinearArithmetic gives
    // the seven nat/int names, and adding UnconstrainedArrays also adds array.
    val removeSpecNames : Set[String] =
      (if (solver.features contains Features.LinearArithmetic)
        Set("nat-basic1", "nat-basic2", "nat-basic", "nat", "int-basic1", "int-basic2", "int-abs")
      else
        Set()) ++
        (if (solver.features contains Features.NonlinearArithmetic)
          Set("nat-mult", "nat-div", "int-mult", "int-div")
        else
          Set()) ++
        (if (solver.features contains Features.UnconstrainedArrays)
          Set("array")
        else
          Set())

    val allbasesFilter =
      // Both branches run the same chain. The only difference is the lemma-use test: the second
      // branch also accepts lemmas that isInductivelyProven reports for their lemma directory,
      // spec and instance.
      if (!config.smt.inductivelyProvenCheck) {
        compose[List[Speclemmabase]](
          _.filterBases {
            case (specname, instname) => removeSpecNames.contains(specname) },
          _.filterLinfos((l: Lemmainfo0, s: String, i: String) => isDataspecAxiom(exportSpec.dvg)(l, s, i)),
          _.filterLinfos((l: Lemmainfo0) => isSeqgoal(l)),
          _.filterLinfos((l: Lemmainfo0) => or(isAxiom, isUsedForSMT)(l)),
          _.filterLinfos((l: Lemmainfo0) => isHOL(l)))
      } else {
        compose[List[Speclemmabase]](
          _.filterBases {
            case (specname, instname) => removeSpecNames.contains(specname) },
          _.filterLinfos((l: Lemmainfo0, s: String, i: String) => isDataspecAxiom(exportSpec.dvg)(l, s, i)),
          _.filterLinfos((l: Lemmainfo0) => isSeqgoal(l)),
          _.filterLinfos2({case (lemmadir, li, spn, instn) => li.isInductivelyProven(lemmadir, spn, instn) || isAxiom(li) || isUsedForSMT(li)}),
          _.filterLinfos((l: Lemmainfo0) => isHOL(l)))
      }

    // Only allspecbases changes. Every other field of the export spec is copied unchanged.
    val newSpecbases = allbasesFilter(exportSpec.allspecbases)
    exportSpec.copy(allspecbases = newSpecbases)
  }
}
