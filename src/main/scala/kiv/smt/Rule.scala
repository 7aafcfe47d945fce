/*
 * Defines six fixed Rule singletons, three for Z3 and three for CVC4, each built from a display
 * name, a SolverType and three boolean flags.
 */
package kiv.smt

import kiv.smt.SMTSolver._

object Z3RuleSMT extends Rule("Z3", SolverType.Z3, false, false, false)

/**
 * This debug rule also sets the first flag, which the CVC4 debug rule leaves false.
 */
object Z3RuleDebug extends Rule("Z3 (Debug)", SolverType.Z3, true, false, true)

object Z3RuleQE extends Rule("Z3 (QE)", SolverType.Z3, false, true, false)

object CVC4RuleSMT extends Rule("CVC4", SolverType.CVC4, false, false, false)

object CVC4RuleDebug extends Rule("CVC4 (Debug)", SolverType.CVC4, false, false, true)

object CVC4RuleQE extends Rule("CVC4 (QE)", SolverType.CVC4, false, true, false)
