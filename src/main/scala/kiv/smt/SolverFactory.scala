/*
 * Turns a solver type into its backend singleton after checking that its native library can be
 * found. If the check fails, a Usererror is raised that names the environment variable to set;
 * available can be used to test this beforehand without an exception.
 */
package kiv.smt

import kiv.util.Usererror
import kiv.config
import kiv.smt.solver.{CVC4Java, Z3Java}

object SolverFactory {
  def apply(solverType: SMTSolver.SolverType.Value): SMTSolver = {
    if (!available(solverType)) {
      val envVar = solverType match {
        case SMTSolver.SolverType.Z3 => config.environment.KIV_LIBZ3JAVA_PATH.toString
        case SMTSolver.SolverType.CVC4 => config.environment.KIV_LIBCVC4JAVA_PATH.toString
      }
      // The message uses the environment variable's string form, so the user sees which setting to
      // change.
      throw new Usererror(List("Could not find " + solverType.toString + ". Set environment variable " + envVar))
    }

    solverType match {
      case SMTSolver.SolverType.Z3 => Z3Java
      case SMTSolver.SolverType.CVC4 => CVC4Java
    }
  }

  def available(solverType: SMTSolver.SolverType.Value): Boolean = solverType match {
    case SMTSolver.SolverType.Z3 => Z3Java.checkAvailability
    case SMTSolver.SolverType.CVC4 => CVC4Java.checkAvailability
  }
}
