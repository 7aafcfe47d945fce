package kiv.expr

import kiv.dataasm.refinement.DeterminizePAp
import kiv.instantiation.Unify
import kiv.latex.LatexSequentPAp
import kiv.printer.{Prepenv, Prepobj}
import kiv.proofreuse.MakePolymorphicPAp
import kiv.rule.EquationPAp
import kiv.prog._
import kiv.spec.ApplyMorphismPAp
import kiv.tl.{HasStepsPAp, TLFctPAp}
import kiv.util.ContextRewritePAp

/**
 * Application of a function to arguments of which at least one is a program (or the function
 * itself is one), e.g. f(x, p) where p is a program whose value is used. papexprs lists the
 * function followed by the arguments.
 */
case class PAp(override val pfct : PExpr, override val ptermlist : List[PExpr]) extends PExpr
  with DeterminizePAp with InstPAp with RemnumexprPAp with SubstTermPAp with TestsFctPAp with TypeSubstPAp
  with VariablesPAp with VarsPAp with LatexSequentPAp with CalledprocsPAp with CallstoChoosePAp
  with DLTLprogpPAp with PrecalltocallPAp with ProgFctPAp with ReadvarsPAp with RemoveAnnotationsPAp
  with ThrowsPAp with extractAnnotationsPAp with rmghostPAp with MakePolymorphicPAp with ApplyMorphismPAp
  with HasStepsPAp with TLFctPAp with ContextRewritePAp with AllvarsPAp
  with EqualmodAssertionsPAp with EquationPAp {

  override def papexprs : List[PExpr] = pfct :: ptermlist

  override def papp : Boolean = true

  /** The function is the logical connective rop (at any type) and there are arity arguments. */
  private def pconnectivep(rop : NumOp, arity : Int) : Boolean = (pfct match {
    case InstOp(op, _) => op == rop
    case _ => false
  }) && ptermlist.length == arity
  /** A negation, equivalence, implication, disjunction or conjunction of program expressions. */
  def pnegp : Boolean = pconnectivep(kiv.signature.GlobalSig.not_rop, 1)
  def pequivp : Boolean = pconnectivep(kiv.signature.GlobalSig.equiv_rop, 2)
  def pimpp : Boolean = pconnectivep(kiv.signature.GlobalSig.imp_rop, 2)
  def pdisp : Boolean = pconnectivep(kiv.signature.GlobalSig.or_rop, 2)
  def pconp : Boolean = pconnectivep(kiv.signature.GlobalSig.and_rop, 2)

  /**
   * The candidate terms of the function and the arguments, in this order.
   */
  def terms_of_pexpr(elimrulep : Boolean, elimheup : Boolean) : List[Expr] =
    papexprs.flatMap(_.terms_of_pexpr(elimrulep, elimheup))

  /**
   * Renames the variables vars to newvars in the function and the arguments.
   */
  def replace_prog(vars : List[Xov], newvars : List[Xov], allp : Boolean) : PExpr = {
    val spapexprs = kiv.util.Primitive.smapcar((x : PExpr) => x.replace_prog(vars, newvars, allp), papexprs)
    if ((spapexprs.head eq pfct) && (spapexprs.tail eq ptermlist)) this else PAp(spapexprs.head, spapexprs.tail)
  }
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
