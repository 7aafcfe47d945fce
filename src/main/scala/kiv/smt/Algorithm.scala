/*
 * Prepares a specification and a goal for an SMT solver, runs the solver, and maps its answer back
 * to specification lemmas. Algorithm.initialize pushes an exported specification through a fixed
 * chain of converters, checks that the result is first-order, and stores each converter's state in
 * a new Algorithm. checkValidity and checkSatisfiability then push a goal through the matching
 * goal-side converters, reusing those stored states. They gather the goal's and the
 * specification's axioms under KIVLemmaName keys, can write an SMT-LIB debug file, and call the
 * solver. The lemmas the solver reports as used are rewritten so that generated lemmas are
 * replaced by their dependencies.
 */
package kiv.smt;

import kiv.config
import kiv.util.Primitive._
import kiv.util._
import kiv.util.ScalaExtensions._
import scala.collection.mutable.{Map => MutableMap}
import kiv.expr._
import kiv.proof._
import kiv.lemmabase._
import kiv.smt.SMTSolver.RuntimeOptions
import kiv.project.Devgraph
import kiv.lemmabase
import kiv.printer.Prettyprint
import kiv.signature.GlobalSig
import kiv.expr.FormulaPattern.{Eq, Equal, Equiv, Imp}
import kiv.smt.ToolBox.isFOL

case class SpecNode(spec: String)

case class SpecEdge(override val source: SpecNode, override val target: SpecNode) extends GenericEdge[SpecNode]

/**
 * Holds the converted specification and the state left by each specification converter in
 * initialize. applySMTSolver hands each state to the goal converter of the same kind, so the goal
 * is translated consistently with the specification.
 */
class Algorithm(
  private val solver: SMTSolver,
  val spec: ExportSpec,
  val lambdaState : LambdaLifter.State,
  private val arrayState : ArrayConverter.State,
  private val opMap : MutableMap[Op, (Op, Op)],
  private val folTransformerState : FOLTransformer.State,
  private val nonfreeDatatypeConverterState : NonfreeDatatypeConverter.State,
  private val natConverterState : NatConverter.State,
  private val patternState: PatternInference.State,
  private val devgraph : Devgraph)
{
  def checkValidity(solvername : String, sequent : Seq, goalname : String, cyclicLemmas : List[String],
                    debugfile : Option[String], runtimeOptions : Set[RuntimeOptions.Type], timeout : Int = 0) =
    // Passes no extra variables, which the assert in applySMTSolver requires whenever checkSAT is
    // false.
    applySMTSolver(solvername, sequent, goalname, cyclicLemmas, debugfile, checkSAT = false, runtimeOptions, Set(), timeout)

  /**
   * Wraps e as a sequent with an empty antecedent and e as the only succedent formula. Each
   * variable in vars is later added to the goal as a trivial equation.
   */
  def checkSatisfiability(solvername : String, e : Expr, goalname: String, cyclicLemmas : List[String],
                          runtimeOptions : Set[RuntimeOptions.Type], vars : Set[Xov] = Set(), timeout : Int = 0) =
    applySMTSolver(solvername, TreeConstrs.mkseq(List(), List(e)), goalname, cyclicLemmas, None, checkSAT = true, runtimeOptions, vars, timeout)

  /**
   * Returns a list of zero or one element so that callers can flatMap over a lemma list. Only
   * dependencies in spec_name are compared with cyclicLemmas. For example, with cyclicLemmas =
   * List("a"), a lemma depending on lemma a of the same spec is dropped with a warning. A
   * dependency named a in another spec is ignored.
   */
  private def filterCyclic(linfo : Lemmainfo0, spec_name : String, cyclicLemmas : List[String]) : List[Lemmainfo0] = {
    if (cyclicLemmas.contains(linfo.lemmaname)) /* if linfo is cyclic remove it*/
      List()
    else {
      if(linfo.smtinfos.isEmpty) /* no dependencies -> fine */
        List(linfo)
      else {
        val otherdeps = linfo.smtinfos.get.otherDependencies.filter(_.specname == spec_name).map(_.lemmaname)
        if (disjoint(otherdeps, cyclicLemmas)) /* no cyclic dependencies -> fine */
          List(linfo)
        else {
          System.err.println("Warning: Filtering interal lemma " + linfo.lemmaname + " due to cyclic dependencies (should this happen???)")
          List()
        }
      }
    }
  }

  /**
   * Returns the solver's text output, the rewritten solver output, and the axioms, datatypes,
   * sorts and operations that were sent to the solver.
   */
  private def applySMTSolver(solvername : String, goalsequent : Seq, goalname: String, cyclicLemmas : List[String],
                             debugfile : Option[String], checkSAT : Boolean, runtimeOptions : Set[RuntimeOptions.Type],
                             vars: Set[Xov], timeout : Int) = {
    // goal transformation
    val goalState0 = {
      // An equation x = x is always true, so it leaves the goal's meaning unchanged while making
      // each variable in vars occur in the sequent.
      val newVarsEq = vars.map(xov => Eq(xov, xov)).toList
      val newSequent = TreeConstrs.mkseq(goalsequent.ant ::: newVarsEq, goalsequent.suc)
      new GoalTransformationState(newSequent)
    }
    val goalState1 = FunctionModificationConverter(goalState0)
    val goalState2 = LambdaLifter(goalState1, lambdaState)
    // Array conversion runs only when the solver reports the UnconstrainedArrays feature;
    // otherwise the goal passes through unchanged.
    val goalState3 = if (!solver.features.contains(SMTSolver.Features.UnconstrainedArrays))
      goalState2
    else
      ArrayConverter(goalState2, arrayState)
    val goalState4 = ListConverter(goalState3)
    val goalState5 =
      if (solver.features.contains(SMTSolver.Features.Sets))
        SetConverter(goalState4, opMap)
    else
      goalState4
    val goalState6 =
      if (config.smt.expandFunctionEquality)
        ExtensionalityReplacer(goalState5)
      else
        goalState5
    // The configuration flags used in this chain are the same ones initialize consults, so the
    // goal and the specification take the same optional branches.
    val goalState7 = FOLTransformer(goalState6, folTransformerState)
    val goalState8 = NonfreeDatatypeConverter(goalState7, nonfreeDatatypeConverterState)
    val goalState9 =
      if (config.smt.useNewNatConverter)
        NatConverter2(goalState8, natConverterState)
      else
        NatConverter(goalState8, natConverterState)
    val goalState10 = IntConverter(goalState9, solver)
    val goalState11 =
      if (config.smt.equalityPredicateConversion)
        EqualityPredicateConverter(goalState10)
      else
        goalState10
    val goalState = PatternInference(goalState11, patternState)

    // Every axiom generated from the goal must be an SMT lemma with no dependencies and a name
    // containing a space; anything else is an internal error. Such axioms are keyed under the spec
    // name "the goal" with an empty instance name.
    val goalStateaxioms = goalState.axioms.map(linfo => {
      if (linfo.lemmatype != lemmabase.SMTlemma)
        throw Typeerror("Internal error: Non-SMT-Lemma generated from goal")
      if (linfo.otherDependencies != Nil)
        throw Typeerror("Internal error: Goal generated Dependencies")
      if (!linfo.lemmaname.contains(' '))
        throw Typeerror("Internal error: Goal creates external lemmaname")
      (KIVLemmaName("the goal", "", linfo.lemmaname), linfo)
    })

    // Sorts and operations introduced while converting the goal are added to the specification's
    // own uninterpreted symbols.
    val filteredUninterpretedSorts = spec.uninterpretedSorts ++ goalState.sorts
    val filteredUninterpretedOps = spec.uninterpretedOps ++ goalState.ops
    // Lemmas are filtered for cyclic dependencies only in the first instance base of the first
    // spec base. All later spec bases are passed on unchanged.
    val specaxioms = {
      val topspecbase = spec.allspecbases.head
      val specname = topspecbase.speclbname
      val topinstbase = topspecbase.speclbbases.head
      val topbase = topinstbase.instlbbase
      val filteredtopbase = topbase.copy(thelemmas = topbase.thelemmas.flatMap(filterCyclic(_, specname, cyclicLemmas)))
      val instlemmabase = topinstbase.copy(instlbbase = filteredtopbase)
      // The further instance bases of the top spec are kept as they are.
      val filteredtopspecbase = topspecbase.copy(speclbbases = instlemmabase :: topspecbase.speclbbases.tail)
      val filteredspecbases = filteredtopspecbase :: spec.allspecbases.tail
      // Each lemma is paired with a key built from its spec name, instance name and lemma name.
      // The solver's used lemmas are later looked up by this key.
      SpeclemmabaseList.toSpeclemmabaseList(filteredspecbases).extract((linfo : Lemmainfo0, specname : String, instname : String) =>
        (KIVLemmaName(specname, instname, linfo.lemmaname), linfo))
    }
    val filteredAxioms = goalStateaxioms ++ specaxioms

    val filteredDataTypes = spec.dataTypes
    val filteredUnconstrainedArrayInstances = spec.unconstrainedArrayInstances
    val filteredListInstances = spec.listInstances
    val filteredSetInstances = spec.setInstances

    debugfile match {
      case Some(filename) =>
        // The debug file receives the specification axioms and the goal axioms as separate
        // arguments, before the FOL check below. A goal that is then rejected still leaves a file
        // behind.
        SMTlib.createSMTlibFile(solvername, filename, filteredUninterpretedSorts.toList, filteredUninterpretedOps,
          filteredDataTypes, filteredUnconstrainedArrayInstances, filteredListInstances, filteredSetInstances,
          specaxioms, goalState.axioms, goalState.goal, solver.features.contains(SMTSolver.Features.Sequences))
      case None => ()
    }

    if (!isFOL(goalState.goal))
      throw Usererror("Goal is not FOL: " + Prettyprint.xpp(goalState.goal))

   val (stringOutput, solverOutput) = {
     if (checkSAT)
       // A satisfiability check needs a single formula, so the converted goal sequent is turned
       // into one with seq_to_fma.
       solver.checkSatisfiability(goalState.goal.seq_to_fma(List()), goalname, filteredUninterpretedSorts, filteredUninterpretedOps,
         filteredAxioms, filteredDataTypes, filteredUnconstrainedArrayInstances, filteredListInstances, filteredSetInstances, runtimeOptions, timeout)
     else {
       assert(vars.isEmpty)
       solver.checkValidity(goalState.goal, goalname, filteredUninterpretedSorts, filteredUninterpretedOps,
         filteredAxioms, filteredDataTypes, filteredUnconstrainedArrayInstances, filteredListInstances, filteredSetInstances, runtimeOptions, timeout)
     }
   }

    // Goal axioms and anonymous axioms (empty lemma name) contribute nothing. A name containing a
    // space marks a generated lemma, which is replaced by its recorded dependencies. For example,
    // a used lemma "x y" whose otherDependencies list lemma a becomes lemma a. Any other lemma
    // name is kept as it is.
    val newUnsatCoreParts : Set[SMTSolver.UnsatCorePart] = solverOutput.usedLemmas.flatMap(_ match {
      case k@KIVLemmaName(specname, _, lemmaname) =>
        if (specname == "the goal")
          List()
        else if (lemmaname == "") /* anonymous axiom */
          List()
        else if (lemmaname.contains(' ')) /* generated lemma: use its dependencies */
          filteredAxioms.find(_._1 == k).get._2.otherDependencies
        else /* lemma from the current specification */
          List(k)
      case _ => throw Typeerror("Property returned by UnsatCore is not a used lemma")
    })
    val newSolverOutput = solverOutput.copy(usedLemmas = newUnsatCoreParts)
    (stringOutput, newSolverOutput, filteredAxioms, filteredDataTypes, filteredUninterpretedSorts, filteredUninterpretedOps)
  }
}

object Algorithm {

  /**
   * Array instances are checked first. After that only the first failing category is reported, in
   * this order: operations, axioms, datatype operations.
   */
  def checkFOL(spec : ExportSpec) = {
    if (!spec.arrayInstances.isEmpty)
      throw Usererror("checkFOL finds Array instances: " + spec.arrayInstances)
    val onlyFOLSorts = spec.uninterpretedOps.find(op => !isFOL(op.typ))
    val nonFOLAxioms = SpeclemmabaseList.toSpeclemmabaseList(spec.allspecbases).
      extract((x,specname,instname) => if (isFOL(x.thelemma)) List() else List(x.thelemma)).flatten.distinct
    val nonFOLDataTypes = spec.dataTypes.flatMap(_.getOps).find(op => !isFOL(op.typ))

    if (!onlyFOLSorts.isEmpty)
      throw Usererror("checkFOL finds:Operation is not FOL: " + onlyFOLSorts.get + ":" + onlyFOLSorts.get.typ.pp_type)
    else if (!nonFOLAxioms.isEmpty)
      throw Usererror("checkFOL finds " + nonFOLAxioms.length + " axioms that are not FOL. First is : " + Prettyprint.xpp(nonFOLAxioms(0)))
    else if (!nonFOLDataTypes.isEmpty)
      throw Usererror("checkFOL finds Data type: " + nonFOLDataTypes.get)
  }

  /**
   * The specification chain runs in a fixed order. Stateful steps return their state, which is
   * later passed to the goal-side step of the same kind.
   */
  def initialize(devinfo : kiv.kivstate.Devinfo, solver : SMTSolver, devgraph : Devgraph, specname : String, topspec : kiv.spec.Spec, base : Lemmabase, speclemmabases : List[Speclemmabase]) : Algorithm = {
    val exportSpec = ExportSpec(specname, topspec, base, speclemmabases, devgraph)
    val spec = RelevanceFilter(exportSpec, solver)
    val spec1 = FunctionModificationConverter(spec)
    val (spec2, lambdaState) = LambdaLifter(spec1)
    val (spec3, arrayState) = ArrayConverter(spec2, solver)
    val spec4 = ListConverter(spec3, solver)
    val (spec5, opMap) = SetConverter(spec4, solver)

    val spec6 = if(config.smt.expandFunctionEquality)
      ExtensionalityReplacer(spec5)
    else
      spec5

    val (spec7, holState) = FOLTransformer(spec6)
    // The datatype edges produced here are passed to the natural-number converter, which returns
    // the edge list it builds from them.
    val (spec8, nonfreeDatatypeConverterState, newDatatypeEdges) = NonfreeDatatypeConverter(spec7, config.smt.nonfreeToFreeDatatypes, config.smt.equalityPredicateConversion)
    val (spec9, natConverterState, datatypeEdges) = if (config.smt.useNewNatConverter)
      NatConverter2(spec8, solver, newDatatypeEdges)
    else
      NatConverter(spec8, solver, newDatatypeEdges)

    val spec10 = IntConverter(spec9, solver)
    // FreeDatatypeConverter appears only in this chain; applySMTSolver has no goal-side
    // counterpart.
    val spec11 = FreeDatatypeConverter(spec10, solver.features.contains(SMTSolver.Features.FreeDatatypes))
    val spec12  = if (config.smt.equalityPredicateConversion)
      EqualityPredicateConverter.apply(spec11)
    else
      spec11

    val (spec13, patternState) = PatternInference(spec12)

    // Final check: All operations and axioms are FOL
    this.checkFOL(spec13)

    new Algorithm (solver, spec13, lambdaState, arrayState, opMap, holState, nonfreeDatatypeConverterState, natConverterState, patternState, devgraph)
  }

  // collects the sorts and ops reachable in the graph from the goal's ops
  private def filterSortsOps (goalOps : Set[Op], sortOpGraph : MultiGraph[SortOpNode, SortOpEdge]) = {
    // Boolean connectives are not used as starting points, and goal operations that are not nodes
    // of the graph are dropped before the search.
    val initialNodes = (goalOps -- excludedBooleanOps).map(OpNode(_)).filter(sortOpGraph.getNodes().contains(_))
    val reachableNodes = sortOpGraph.reachableNodes(initialNodes)
    (
       reachableNodes.filterType[SortNode].map(_.sort),
       reachableNodes.filterType[OpNode].map(_.op)
      )
  }

  /**
   * Matches a sequent with exactly one succedent formula that is an equation, an equivalence, or
   * an application of the non-free datatype equality operator, optionally as the conclusion of an
   * implication. On a match it returns the operations of the left side, and separately the
   * operations of the antecedent, the precondition and the right side. For example, antecedent
   * p(x) and succedent q(x) -> f(x) = g(x) give {f} and {p, q, g}.
   */
  object WeakRewriteRuleEq {
    def unapply(sequent : Seq) : Option[(Set[Op], Set[Op])] = {
      if (sequent.suc.size != 1)
        return None

      val (sucprecond, rewrite) = sequent.suc.head match {
        case Imp(pre, rew) => (pre, rew)
        case x => (GlobalSig.true_op, x)
      }

      val sides : Option[(Expr, Expr)] = rewrite match {
        case Equal(e0, e1) => Some((e0, e1))
        case Equiv(e0, e1) => Some((e0, e1))
        case kiv.expr.Ap(InstOp(o : Op, _), List(e0, e1)) if NonfreeDatatypeConverter.eqOpSymbol == o.opsym =>
          Some((e0, e1))
        case _ => None
      }

      if (sides.isEmpty)
        return None

      val (e0, e1) = sides.get
      val lhsOps = getOps(e0)
      val rhsOps = getOps(e1)

      Some((lhsOps, sequent.ant.flatMap(getOps(_)).toSet ++ getOps(sucprecond) ++ rhsOps))
    }
  }

  /**
   * Returns the union of the operations of every antecedent and succedent formula.
   */
  private def getOps(seq : Seq) : Set[Op] = {
    var ops : Set[Op] = Set()
    for (x <- seq.ant ++ seq.suc)
      ops = ops ++ getOps(x)
    ops
  }

  private def getOps(expr : Expr) : Set[Op] = {
    // Uses the same connectives as excludedBooleanOps, so connectives never appear in the result.
    val boolOps = List(GlobalSig.true_rop, GlobalSig.false_rop, GlobalSig.and_rop, GlobalSig.or_rop, GlobalSig.equiv_rop, GlobalSig.imp_rop, GlobalSig.not_rop, GlobalSig.ite_rop, GlobalSig.eq_rop)
    getOpsWithBool(expr) -- boolOps
  }

  /**
   * Collects each operation that appears as an InstOp, descending through applications and through
   * universal and existential quantifiers. Every other kind of expression, including a variable,
   * contributes the empty set.
   */
  def getOpsWithBool(expr : Expr) : Set[Op] = expr match {
    case kiv.expr.Ap(expr, params) =>
      getOpsWithBool(expr) ++ params.flatMap(getOpsWithBool)
    case InstOp(op : Op, _) =>
      Set(op)
    case InstOp(_, _) =>
      Set()
    case kiv.expr.All(_, f) =>
      getOpsWithBool(f)
    case kiv.expr.Ex(_, f) =>
      getOpsWithBool(f)
    case e =>
      Set()
  }

  private val excludedBooleanOps = Set[Op] (
    GlobalSig.true_rop,
    GlobalSig.false_rop,
    GlobalSig.and_rop,
    GlobalSig.or_rop,
    GlobalSig.equiv_rop,
    GlobalSig.imp_rop,
    GlobalSig.not_rop,
    GlobalSig.ite_rop,
    GlobalSig.eq_rop
  )

  /**
   * Nodes of the graph searched by filterSortsOps; each node wraps either an operation or a sort.
   */
  private class SortOpNode
  private case class OpNode(op : Op) extends SortOpNode
  private case class SortNode(sort : TyCo) extends SortOpNode
  private case class SortOpEdge(
                                 override val source: SortOpNode,
                                 override val target: SortOpNode)
    extends GenericEdge[SortOpNode]
}
