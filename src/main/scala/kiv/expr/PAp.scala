package kiv.expr

import kiv.dataasm.refinement.DeterminizePAp
import kiv.instantiation.Unify
import kiv.latex.LatexSequentPAp
import kiv.printer.{Prepenv, Prepobj}
import kiv.proofreuse.MakePolymorphicPAp
import kiv.prog._
import kiv.spec.ApplyMorphismPAp
import kiv.tl.{HasStepsPAp, TLFctPAp}
import kiv.util.ContextRewritePAp

/**
 * Application of a function to arguments of which at least one is a program (or the function
 * itself is one), e.g. f(x, p) where p is a program whose value is used. papexprs lists the
 * function followed by the arguments.
 */
case class PAp(pfct : PExpr, ptermlist : List[PExpr]) extends PExpr
  with DeterminizePAp with InstPAp with RemnumexprPAp with SubstTermPAp with TestsFctPAp with TypeSubstPAp
  with VariablesPAp with VarsPAp with LatexSequentPAp with CalledprocsPAp with CallstoChoosePAp
  with DLTLprogpPAp with PrecalltocallPAp with ProgFctPAp with ReadvarsPAp with RemoveAnnotationsPAp
  with ThrowsPAp with extractAnnotationsPAp with rmghostPAp with MakePolymorphicPAp with ApplyMorphismPAp
  with HasStepsPAp with TLFctPAp with ContextRewritePAp {

  def papexprs : List[PExpr] = pfct :: ptermlist

  override def papp : Boolean = true
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_pap(container, pos, this)

  /**
   * The result type of the function's type.
   */
  def typ : Type = pfct.typ.typ
  /**
   * Returns in the function or the arguments are unified into one return type.
   */
  def optreturntype : Option[Type] = Unify.unifyopttypes(papexprs.map(_.optreturntype), this)
}
