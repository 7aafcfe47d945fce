package kiv.prog

import kiv.dataasm.refinement.DeterminizeApl
import kiv.expr._
import kiv.spec.{ApplyMappingApl, ApplyMorphismApl}
import kiv.util._

/**
 * Actual parameter list of a call: value parameters (program expressions), var and out
 * parameters (expressions that can be assigned, i.e. variables or applications of function
 * variables).
 */
case class Apl(avalueparams : List[PExpr], avarparams : List[Expr], aoutparams : List[Expr])
  extends KivType with DeterminizeApl with BoundApl with EqualmodACApl with EqualmodRenApl
  with RemnumexprApl with VariablesApl with VarsApl with DLTLprogpApl with PrecalltocallApl
  with ReadVarsApl with ApplyMappingApl with ApplyMorphismApl {

  /**
   * Argument types in order value, var, out; compared against Proc.procargtypes and
   * Fpl.procargtypes.
   */
  def procargtypes : (List[Type], List[Type], List[Type]) =
    (avalueparams.map(_.typ), avarparams.map(_.typ), aoutparams.map(_.typ))

  /**
   * Order value, var, out, as in procargtypes.
   */
  def allparams : List[PExpr] = avalueparams ++ avarparams ++ aoutparams

  /**
   * Value parameters must be expressions here; a program-valued one raises Typeerror.
   */
  def avalueparamsAsExprs : List[Expr] = avalueparams.map(_.toExpr)
  def allparamsAsExprs : List[Expr] = avalueparamsAsExprs ++ avarparams ++ aoutparams

  /**
   * The variables assigned through the var and out parameters (the top variable of f(t) is f).
   */
  def avarxovs : List[Xov] = avarparams.map(_.top_fctvar)
  def aoutxovs : List[Xov] = aoutparams.map(_.top_fctvar)

  def allvars : List[Xov] = Primitive.detunionmap_eq((x : PExpr) => x.allvars, allparams)
}
