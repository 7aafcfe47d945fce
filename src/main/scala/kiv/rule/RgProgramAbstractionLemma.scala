/*
 * Derives each abstraction part by substituting into the lemma: the antecedent becomes the
 * precondition conjunction, and the other parts come from the first succedent formula, which must
 * exist and be a PExpr or construction throws.
 */
package kiv.rule

import kiv.instantiation.Substlist
import kiv.expr._
import kiv.proof._
import kiv.signature._

/* Abstraction read off a lemma whose succedent is a rely-guarantee formula, instantiated with subst */
case class RgProgramAbstractionLemma(lemma: Seq, name: String, specinst: Option[(String,String)], subst: Substlist) extends RgProgramAbstraction {
  def subst(e: Expr): Expr = {e.subst(subst.suvarlist, subst.sutermlist, true, false)}

  override val pre = FormulaFct.mk_t_f_conjunction(lemma.ant.map(subst))
  val rely = subst(lemma.suc.head.asInstanceOf[PExpr].rely)
  val guar = subst(lemma.suc.head.asInstanceOf[PExpr].guar)
  val inv = subst(lemma.suc.head.asInstanceOf[PExpr].inv)
  /**
   * The run formula is taken only when rgdiap holds; otherwise run is true.
   */
  val run = if(lemma.suc.head.asInstanceOf[PExpr].rgdiap)
                        subst(lemma.suc.head.asInstanceOf[PExpr].run)
                    else
                      GlobalSig.true_op
  val post = subst(lemma.suc.head.asInstanceOf[PExpr].fma)
  /**
   * Exceptions keep their kind and operator, and only their formulas are substituted.
   */
  val exceptions: List[ExceptionSpecification] = lemma.suc.head.asInstanceOf[PExpr].exceptions map {
    case e:OpExceptionSpecification => OpExceptionSpecification(e.op, subst(e.fma))
    case e:DefaultExceptionSpecification => DefaultExceptionSpecification(subst(e.fma))
  }
}
