package kiv.prog

import kiv.dataasm.checkGhostcodeAssign
import kiv.dataasm.refinement.DeterminizeAssign
import kiv.expr._
import kiv.latex.LatexSequentAssign
import kiv.rule.EquationAssign
import kiv.spec.{ApplyMappingAssign, ApplyMorphismAssign}
import kiv.util._

/**
 * One assignment of a parallel assignment (Parasg1): Asg (x := t), Casg (x := a value chosen by
 * the predicate chooseterm) or Rasg (x := an arbitrary value).
 */
abstract class Assign extends KivType with checkGhostcodeAssign with DeterminizeAssign with AllvarsAssign
  with BoundAssign with EqualmodACAssign with EqualmodRenAssign with InstAssign with RemnumexprAssign
  with SubstTermAssign with TypeSubstAssign with VariablesAssign with VarsAssign with LatexSequentAssign
  with CallstoChooseAssign with DLTLprogpAssign with DetermAssign with PrecalltocallAssign
  with rmghostAssign with EquationAssign with ApplyMappingAssign with ApplyMorphismAssign {

  def asgp : Boolean = false
  def rasgp() : Boolean = false
  def casgp : Boolean = false

  /**
   * The assigned variable.
   */
  def vari : Xov

  /**
   * The right-hand side: the term of an Asg, the choice predicate of a Casg. A Rasg has none and
   * throws Typeerror, so check rasgp first.
   */
  def term : PExpr = throw Typeerror(List(simpleClassName + ".term undefined"))

  /**
   * Only Casg supplies this; check casgp first.
   */
  def chooseterm : Expr = throw Typeerror(List(simpleClassName + ".chooseterm undefined"))

  /**
   * The right-hand side as an expression; one that is not an expression raises Typeerror instead
   * of being cast.
   */
  def termAsExpr : Expr =
    if (!term.exprp) throw Typeerror("right hand side of assignment which is not an expression not supported")
    else term.asInstanceOf[Expr]
}
