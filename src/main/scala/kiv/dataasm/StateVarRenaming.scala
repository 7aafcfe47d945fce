package kiv.dataasm

import kiv.expr.{Expr, PExpr, Xov}
import kiv.spec.Varren

/**
 * (Cached) transformations that depend on the state var renamings
 * (currently just renaming of expressions/programs and mapping of state var to the renamed vars).
 */
case class StateVarRenaming(stateRens: List[Varren]) {
  /**
   * These values are computed on first use and then cached for this instance.
   */
  private lazy val stateRenPairs = stateRens map {vr => (vr.vari, vr.renvar)}
  private lazy val renamingMap: Map[Xov, Xov] = stateRenPairs.toMap

  /**
   * unzip keeps both lists index-aligned, so position i of renStateVars is the replacement for
   * position i of oldStateVars, as the pairwise replace calls require.
   */
  lazy val (oldStateVars, renStateVars): (List[Xov], List[Xov]) = stateRenPairs.unzip

  /**
   * A variable with no renaming maps to itself, so callers can apply this to any variable.
   */
  def getRenamed(stateVar: Xov): Xov = renamingMap.getOrElse(stateVar, stateVar)

  /**
   * Creates an expression where the occurrences of the state variables (specified in stateRen) are replaced
   * with their right-hand side (e.g. renamed version) in the expression rest.
   */
  def replaceInExpr(expr: Expr): Expr = expr.replace(oldStateVars, renStateVars, true)

  /**
   * Creates a program where the occurrences of the state variables (specified in stateRen) are replaced
   * with their right-hand side (e.g. renamed version) in the program.
   */
  def replaceInProg(prog: PExpr): PExpr = prog.replace_prog(oldStateVars, renStateVars, true)

}
