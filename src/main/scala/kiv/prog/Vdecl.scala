package kiv.prog

import kiv.dataasm.refinement.DeterminizeVdecl
import kiv.expr._
import kiv.latex.LatexSequentVdecl
import kiv.rule.EquationVdecl
import kiv.spec.{ApplyMappingVdecl, ApplyMorphismVdecl}
import kiv.tl.TLFctVdecl
import kiv.util._

/**
 * Declaration of a local variable of a let: Vardecl (with initial term) or Rvardecl (random
 * initial value).
 */
abstract class Vdecl extends KivType with DeterminizeVdecl with AllvarsVdecl with BoundVdecl with InstVdecl
  with RemnumexprVdecl with SubstTermVdecl with TypeSubstVdecl with VariablesVdecl with VarsVdecl
  with LatexSequentVdecl with CallstoChooseVdecl with DLTLprogpVdecl with DetermVdecl with PrecalltocallVdecl
  with rmghostVdecl with EquationVdecl with ApplyMappingVdecl with ApplyMorphismVdecl with TLFctVdecl {

  def vardeclp : Boolean = false
  def rvardeclp : Boolean = false

  /**
   * The declared variable.
   */
  def vari : Xov

  /**
   * The initial term; only Vardecl has one, so check vardeclp (or !rvardeclp) first.
   */
  def term : PExpr = throw Typeerror(List(simpleClassName + ".term undefined"))

  /**
   * The initial term as an expression; only Vardecl supplies it.
   */
  def termAsExpr : Expr = throw Typeerror(List(simpleClassName + ".termAsExpr undefined"))

  /**
   * Whether the declared variable becomes a new local ghost variable: every variable declared in a
   * ghost statement does, and so does one whose initial term reads ghost variables.
   */
  def declaresNewLocalGhostvarp(ghostvars : List[Xov], inGhostStatementp : Boolean) : Boolean =
    inGhostStatementp || (vardeclp && !Primitive.disjoint_eq(term.vars, ghostvars))
}
