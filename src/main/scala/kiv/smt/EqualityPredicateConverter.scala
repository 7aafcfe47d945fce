/*
 * Replaces each equality operator in specification lemmas or goal formulas with a type-specific
 * '== predicate and adds an axiom stating that predicate is equivalent to equality. predicateSet
 * collects every predicate introduced during one whole run, while newPredicateSet holds only those
 * first met in the current base or goal, which decides which equivalence axioms are emitted there.
 * Both sets are shared mutable state, so the two apply methods clear them before starting and
 * calls must not overlap.
 */
package kiv.smt

import kiv.expr._
import kiv.lemmabase._
import kiv.lemmabase.SpeclemmabaseList._
import kiv.proof.TreeConstrs
import kiv.signature._
import scala.collection.mutable

object EqualityPredicateConverter {

  val predicateSet: mutable.Set[Op] = mutable.Set()
  val newPredicateSet: mutable.Set[Op] = mutable.Set()

  /**
   * Because predicateSet persists across bases, a type's axiom lands only in the first base that
   * uses its equality; afterwards all introduced predicates become uninterpreted ops.
   */
  def apply(spec: ExportSpec): ExportSpec = {
    predicateSet.clear()
    newPredicateSet.clear()
    val newSpecbases = spec.allspecbases.mapBases((b: Lemmabase) => replaceEqs(b))
    val newSpec: ExportSpec = spec.copy(specbases = newSpecbases)
    val finalSpec = newSpec
    val newUninterpretedOps = finalSpec.uninterpretedOps ++ predicateSet
    finalSpec.copy(uninterpretedOps = newUninterpretedOps)
  }

  /** Returns the set of all sorts for which an equality predicate was introduced.*/
  private def predicateSorts(): collection.Set[TyCo] = {
    predicateSet.map(_.typ.typelist(0).tyco)
  }

  private def replaceEqs(base: Lemmabase): Lemmabase = {
    newPredicateSet.clear()
    // Rewriting must come before generateEquiv, since the rewrite is what fills newPredicateSet.
    val newBase = base.mapBase(x => x.applySeqandSMTInfo(replaceEq))
    val finalBase = generateEquiv(newBase)
    newPredicateSet.clear() //we don't want the old ops.
    finalBase
  }

  private def generateEquiv(base: Lemmabase): Lemmabase = {
    val equivAxioms = newPredicateSet.map(generateEquivForPredicate)
    base.copy(thelemmas = equivAxioms.toList ::: base.thelemmas)
  }

  def apply(goalState: GoalTransformationState): GoalTransformationState = {
    // The goal gets its own copy of every predicate it uses, so the set is emptied here and the
    // spec-wide set restored afterwards.
    val oldPredicateSet = predicateSet.clone()
    predicateSet.clear()
    newPredicateSet.clear()
    val newSequent = goalState.goal.mapFmas(replaceEq)
    val newOps = goalState.ops ++ newPredicateSet
    val newAxioms = goalState.axioms ::: newPredicateSet.map(generateEquivForPredicate).toList
    predicateSet.clear()
    predicateSet ++=  oldPredicateSet
    newPredicateSet.clear()
    goalState.copy(goal = newSequent, ops = newOps, axioms = newAxioms)
  }

  private def equalityPred(typ: Type): InstOp = {
    new Op('==, typ, 5, None).toInstOp
  }

  private def equalityPredOp(typ: Type): Op = {
    new Op('==, typ, 5, None)
  }

  /**
   * For a predicate over type T this yields the lemma "predeq T" with the sequent ⊢ ==(f, g) <-> f
   * = g, built from the first argument type.
   */
  private def generateEquivForPredicate(op: Op): Lemmainfo0 = {
    val fXov = new Xov('f, op.typ.typelist(0), false)
    val gXov = new Xov('g, op.typ.typelist(0), false)
    val rhs: Expr = FormulaPattern.Eq(fXov,gXov)
    val lhs: Expr = ExprConstrs.mkopap(op, List(fXov,gXov))
    val succedent = FormulaPattern.Equiv(lhs,rhs);
    ToolBox.create_smt_linfo("predeq "+op.typ.typelist(0).toString, TreeConstrs.mkseq(Nil,List(succedent)))
  }

  def replaceEq(e: Expr): Expr = {
    // replaces every equality operator by a type specific predicate and records the new predicates
    def replaceFun: PartialFunction[Expr, Expr] = {
      case x: InstOp if (GlobalSig.eq_rop == x.rawop) => {
        val op = equalityPredOp(x.typ)
        // A predicate already known from an earlier base is reused without being marked new again,
        // so no duplicate axiom is produced.
        if (!predicateSet.contains(op)) {
          newPredicateSet.add(op)
          predicateSet.add(op)
        }
        op.toInstOp
      }
    }
    ToolBox.replaceHOL(e, replaceFun)
  }


}
