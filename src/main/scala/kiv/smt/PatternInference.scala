/*
 * Attaches SMT trigger patterns to lemmas, first over all lemma bases of an exported spec and
 * later over the axioms of a goal. The spec-level apply builds the set of theory operators and
 * returns it in a State, which the goal-level apply must receive to use the same filter. For each
 * lemma, a non-empty pattern list already stored in its SMTInfo is kept. Otherwise, a weak rewrite
 * rule yields its left-hand side as the single pattern when that side qualifies, and every other
 * lemma yields none. The result is written back as a fresh SMTInfo.
 */
package kiv.smt

import kiv.expr._
import kiv.lemmabase.{Lemmabase, Lemmainfo0}
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.signature.GlobalSig.{and_rop, equiv_rop, eq_rop, false_rop, ite_rop, int_add_rop, int_greatereq_rop, int_greater_rop, int_lesseq_rop, int_less_rop, int_mult_rop, int_pdiv_rop, int_pmod_rop, int_sub_rop, int_unary_sub_rop, imp_rop, not_rop, or_rop, true_rop}
import kiv.util.Usererror
import kiv.printer.Prettyprint

import kiv.proof._

object PatternInference {
  /**
   * Carries the theory operator set from spec processing to goal processing.
   */
  case class State(theoryOps : Set[Op])
  def apply(spec : ExportSpec) : (ExportSpec, State) = {
    val theoryOps = getTheoryOps(spec)
    val addPatternFun = addPattern(theoryOps) _
    val inferSpecbases = spec.allspecbases.mapBases(addPatternFun)
    (spec.copy(allspecbases = inferSpecbases), State(theoryOps))
  }

  /**
   * Goal axioms belong to no spec or instance, so empty names are passed for both.
   */
  def apply(goalState : GoalTransformationState, state : State) : GoalTransformationState = {
    val newAxioms: List[Lemmainfo0] = goalState.axioms.map(addPattern(_, "", "", state.theoryOps))
    goalState.copy(axioms = newAxioms)
  }

  def addPattern(theoryOps : Set[Op])(base: Lemmabase, specname: String, instname: String): Lemmabase =
    base.mapBase(addPattern(_, specname, instname, theoryOps))

  private def addPattern(linfo: Lemmainfo0, specname: String, instname: String, theoryOps: Set[Op]) : Lemmainfo0 = {
    val patterns = inferPattern(linfo, specname, instname, theoryOps)
    val nopatterns = Nil
    val intersect = patterns.intersect(nopatterns)
    if (intersect.nonEmpty) {
      throw Usererror("smt: infered pattern and nopattern " + intersect.mkString("{",", ","}"))
    }
    // Dependencies already recorded in the lemma's SMTInfo are carried over, and a lemma without
    // SMTInfo starts with none.
    val smtinfo = SMTInfo(patterns, nopatterns, if (linfo.smtinfos.isEmpty) Nil else linfo.smtinfos.get.otherDependencies)
    linfo.copy(smtinfos = Some(smtinfo))
  }

  private def inferPattern(linfo: Lemmainfo0, specname: String, instname: String, theoryOps: Set[Op]) : List[Expr] = {
    //return existing patterns unchanged
    if (linfo.smtinfos.nonEmpty && linfo.smtinfos.get.pattern != Nil)
      linfo.smtinfos.get.pattern
    else {
      val smtname = KIVLemmaName(specname, instname, linfo.lemmaname)
      inferPattern(smtname, linfo.thelemma, theoryOps)
    }
  }

  private def inferPattern(name : KIVLemmaName, seq : Seq, theoryOps : Set[Op]) : List[Expr] =
    seq match {
      case FormulaPattern.WeakRewriteRule(_, _, lhs, _) => lhs match {
        //top-level xov are no interesting patterns
        case xov: Xov => Nil
        case expr =>
          val freeLhs = expr.free.toSet
          val freeSeq = seq.free.toSet
          // The left-hand side must bind every free variable of the whole sequent and use no
          // theory operator. For example, lhs f(x) in a lemma with free x and y gives Nil, and so
          // does lhs x + y.
          if (freeLhs == freeSeq
            && Algorithm.getOpsWithBool(expr).intersect(theoryOps).isEmpty) {
            List(expr)
          }
          else {
            Nil
          }
      }
      case _ =>
        // Unnamed lemmas, such as goal axioms without a name, are identified by their
        // pretty-printed sequent instead.
        if (name.lemmaname == "")
          println(Prettyprint.xpp(seq) + ": not a rewrite rule")
        else
          println(name.lemmaname + ": not a rewrite rule")
        Nil
    }

  /**
   * Returns a fixed set of boolean connectives, equality, if-then-else and integer arithmetic and
   * comparison operators, whatever spec is passed.
   */
  private def getTheoryOps (spec : ExportSpec) : Set[Op] =
    {
      val boolTheory : Set[Op] = Set[Op](true_rop,false_rop,and_rop, or_rop, equiv_rop, imp_rop,
        not_rop, ite_rop, eq_rop)
      val intTheory : Set[Op] = Set(int_pdiv_rop, int_greater_rop, int_greatereq_rop, int_less_rop,
        int_lesseq_rop, int_sub_rop, int_pmod_rop, int_mult_rop, int_add_rop, int_unary_sub_rop)
      boolTheory ++ intTheory
    }
}
