/*
 * Flattens a formula into literal lists by recursion over its connectives. fma_to_cl lists
 * conjuncts that all hold, and negfma_to_cl lists disjuncts of which one holds; on a negation,
 * each calls the other and negates the result. fma_to_clauses returns alternatives, each a
 * conjunct list, while negfma_to_clauses returns disjunct lists that all hold. Both split one
 * connective deep before falling back to the flat functions.
 */
package kiv.instantiation

import kiv.expr.Expr
import kiv.instantiation.Substitutions._

trait SubstitutionsExpr { self : Expr =>
  def fma_to_cl: List[Expr] =
   if(negp) negate_cl(fma.negfma_to_cl)
   else if(conp) fma1.fma_to_cl ::: fma2.fma_to_cl
   else List(natint_normalize(self))
  def negfma_to_cl : List[Expr]=
   if(negp) negate_cl(fma.fma_to_cl)
   else if(impp) negate_cl(fma1.fma_to_cl):::fma2.negfma_to_cl
   else if(disp) fma1.negfma_to_cl:::fma2.negfma_to_cl
   else List(natint_normalize(self))

  /* just trying to be slightly clever with &, -> */
  def fma_to_clauses : List[List[Expr]] =
   if(negp) negate_clauses(fma.negfma_to_clauses)
   else if(conp) List(fma1.fma_to_cl ::: fma2.fma_to_cl)
   else if(impp) negate_clauses(fma1.negfma_to_clauses) ::: fma2.fma_to_clauses
   else if(disp) fma1.fma_to_clauses ::: fma2.fma_to_clauses
   else if(equivp && !considerEquivalencesAsEquations)
        List(fma1.fma_to_cl:::fma2.fma_to_cl,
             negate_cl(fma1.negfma_to_cl):::negate_cl(fma2.negfma_to_cl))
   else List(List(natint_normalize(self)))
  def negfma_to_clauses : List[List[Expr]]=
   if(negp) negate_clauses(fma.fma_to_clauses)
   else if(conp) fma1.negfma_to_clauses:::fma2.negfma_to_clauses
   else if(impp) List(negate_cl(fma1.fma_to_cl):::fma2.negfma_to_cl)
   else if(disp) List(fma1.negfma_to_cl:::fma2.negfma_to_cl)
   else if(equivp && !considerEquivalencesAsEquations)
        List(negate_cl(fma1.fma_to_cl):::fma2.negfma_to_cl,
             negate_cl(fma2.fma_to_cl):::fma1.negfma_to_cl)
   else List(List(natint_normalize(self)))

  /* sum of the values of both sides of an equivalence, 0 otherwise */
  def calc_equiv : Int = if (equivp) fma1.calc_value + fma2.calc_value else 0
}
