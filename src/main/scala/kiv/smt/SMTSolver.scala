/*
 * Defines the common interface for SMT backends and the types they share. checkValidity negates
 * the sequent's closed formula and hands it to checkSatisfiability, which each concrete solver
 * implements. The companion object holds enumerations for solver kinds, capability flags, runtime
 * options and result statuses. It also holds the result types: a model, quantifier instance data,
 * and Output, which bundles the status, the process result, the parts of an unsat core and an
 * optional model.
 */
package kiv.smt

import kiv.expr._
import kiv.expr.ExprConstrs.OpAp
import kiv.lemmabase.Lemmainfo0
import kiv.printer.Prettyprint.xpp
import kiv.proof.Seq

abstract class SMTSolver {
  def features: Set[SMTSolver.Features.Type]

  def checkValidity(goal: Seq, goalname: String,
                    uninterpretedSorts: Set[TyCo],
                    uninterpretedOps: Set[Op],
                    axioms: List[(KIVLemmaName, Lemmainfo0)],
                    dataTypes: List[OldDatatype],
                    unconstrainedArrayInstances: List[UnconstrainedArrayInstance],
                    listInstances: List[ListInstance],
                    setInstances: List[SetInstance],
                    runtimeOptions: Set[SMTSolver.RuntimeOptions.Type],
                    timeout: Int): (String, SMTSolver.Output) = {
    // Validity is reduced to unsatisfiability: the sequent holds exactly when the negation of its
    // closed formula has no model. Every other argument is passed on unchanged.
    checkSatisfiability(FormulaPattern.Neg(goal.seq_to_closedfma), goalname, uninterpretedSorts, uninterpretedOps,
      axioms, dataTypes, unconstrainedArrayInstances, listInstances, setInstances, runtimeOptions, timeout)
  }

  /**
   * Abstract; each concrete solver supplies this, and checkValidity relies on it for every
   * validity check.
   */
  def checkSatisfiability(goal: Expr, goalname: String,
                          uninterpretedSorts: Set[TyCo],
                          uninterpretedOps: Set[Op],
                          axioms: List[(KIVLemmaName, Lemmainfo0)],
                          dataTypes: List[OldDatatype],
                          unconstrainedArrayInstances: List[UnconstrainedArrayInstance],
                          listInstances: List[ListInstance],
                          setInstances: List[SetInstance],
                          runtimeOptions: Set[SMTSolver.RuntimeOptions.Type],
                          timeout: Int): (String, SMTSolver.Output)
}

object SMTSolver {

  object SolverType extends Enumeration {
    val Z3, CVC4 = Value
    type SolverType = Value
  }

  object Features extends Enumeration {
    type Type = Value
    val FreeDatatypes, LinearArithmetic, NonlinearArithmetic, UnconstrainedArrays, Lists, Sets, Sequences, UnsatCore, Model = Value
  }

  object RuntimeOptions extends Enumeration {
    type Type = Value
    val QuantifierElimination, AssumeSatisfiable, TraceQI = Value
  }

  object ReturnStatus extends Enumeration {
    type Type = Value
    val RequiresFullCheck, Incomplete, RessourceOut, MemOut, Interrupted, NoStatus, Unsupported, Other, Unknown, Timeout, Error, Proved, ProvedWithoutProof, Counterexample, Inconsistent = Value
  }

  /**
   * Marker for entries of an unsat core; Goal stands for the checked goal itself, so it can appear
   * in usedLemmas alongside other parts.
   */
  trait UnsatCorePart
  case object Goal extends UnsatCorePart

  case class Model(ops: Map[Op, (List[Xov], Expr)], xovs: Map[Xov, Expr], datatypes: List[OldDatatype]) {
    /**
     * Prints variables and then operations, one "name = value" per line; each operation is shown
     * applied to its parameter variables. The datatypes field is not printed.
     */
    override def toString(): String = {
      "variables:\n" +
      (xovs map {case (xov, value) => xpp(xov) + " = " + xpp(value)}).mkString("\n") + "\n" +
      "operations:\n" +
      (ops map {case (op, (params, definition)) => xpp(OpAp(op, params)) + " = " + xpp(definition)}).mkString("\n") + "\n"
    }
  }

  case class QuantifierInstance(quantifier: SMTSolver.Quantifier, binding: List[String])

  class Quantifier(val formula: String, val name: Option[String], val patterns: List[String])

  /**
   * usedLemmas defaults to empty and model to None, so results with no unsat core or model can
   * leave them out.
   */
  case class Output(status: ReturnStatus.Value, processStatus: ProcessResult, quantifierInfo: List[QuantifierInstance],
                    usedLemmas: Set[UnsatCorePart] = Set(), model: Option[Model] = None)
}
