/*
 * Models an operation contract as pre, guarantee, post, atomic guards and exception
 * specifications. Contract0 stores these directly. IncrementalContract0 stores an established part
 * and a strengthened part for each condition and derives pre, guar and post by joining the two
 * with mk_t_f_con. increment turns any contract into an incremental one: the current conditions
 * become the established parts and the given additions become the strengthened parts.
 */
package kiv.prog

import kiv.dataasm.rmghostContract
import kiv.expr.{FormulaFct, Expr, OpExceptionSpecification, Xov}
import kiv.signature.GlobalSig.{true_op}
import kiv.spec.{ApplyMappingOperationContract, ApplyMorphismOperationContract}
import kiv.util._

/**
  *
  * Contract of an operation, two kinds:
  * -incremental   with establishedPre : Expr, establishedGuar : Expr, establishedPost : Expr, strengthenedPre : Expr, strengthenedGuar : Expr, strengthenedPost : Expr, pre, guar, post computed
  * -non-incremental with pre : Expr, guar : Expr, post : Expr
  * */

abstract class OperationContract extends rmghostContract with ApplyMappingOperationContract with ApplyMorphismOperationContract {
   def pre : Expr
   def guar : Expr
   def post : Expr
  
   def atomicGuards : List[Expr]

   def throws: List[OpExceptionSpecification]
 
   /**
    * Joins, with detunion_eq, the variables of pre, guar, every atomic guard, post and the formula
    * of every exception specification; vars does the same with vars in place of allvars.
    */
   def allvars  : List[Xov] = Primitive.detunion_eq(Primitive.detunion_eq(Primitive.detunion_eq(pre.allvars, guar.allvars), Primitive.detunionmap_eq[Expr, Xov](_.allvars, atomicGuards)), Primitive.detunion_eq(post.allvars,Primitive.detunionmap_eq[OpExceptionSpecification,Xov](_.fma.allvars, throws)))
   def vars     : List[Xov] = Primitive.detunion_eq(Primitive.detunion_eq(Primitive.detunion_eq(pre.vars, guar.vars), Primitive.detunionmap_eq[Expr, Xov](_.vars, atomicGuards)), Primitive.detunion_eq(post.vars,Primitive.detunionmap_eq[OpExceptionSpecification,Xov](_.fma.vars, throws)))

        
   /**
    * With these defaults, a plain contract reads as one where nothing is established and
    * everything is strengthened.
    */
   def establishedPre: Expr = true_op
   def establishedGuar: Expr = true_op
   def establishedPost: Expr = true_op
   def strengthenedPre: Expr = pre 
   def strengthenedGuar: Expr = guar
   def strengthenedPost: Expr = post

   /**
    * The old pre, guar and post become the established parts and throws is kept. Existing atomic
    * guards are not carried over: only additionalAtomicGuards remain. For example, the new pre is
    * mk_t_f_con(old pre, additionalPre).
    */
   def increment
    (additionalPre: Expr, additionalGuar: Expr, additionalAtomicGuards: List[Expr], additionalPost: Expr): OperationContract =
    IncrementalContract0(pre,
      guar,
      post,
      additionalPre,
      additionalGuar,
      additionalPost,
      additionalAtomicGuards,
      throws
    )

   /**
    * With every addition set to true_op and no atomic guards, the strengthened parts are all
    * true_op.
    */
   def increment: OperationContract = increment(true_op, true_op, List(), true_op)
}
 
case class 
Contract0(override val pre : Expr, override val guar : Expr, override val atomicGuards : List[Expr], override val post : Expr, override val throws : List[OpExceptionSpecification]) extends OperationContract

case class
IncrementalContract0(override val establishedPre : Expr, override val establishedGuar : Expr, override val establishedPost : Expr, 
                     override val strengthenedPre : Expr, override val strengthenedGuar : Expr, override val strengthenedPost : Expr, 
                     override val atomicGuards : List[Expr], 
                     override val throws: List[OpExceptionSpecification]) extends OperationContract {

   // Each val is computed once, at construction, from its established and strengthened parts.
   override val pre : Expr = FormulaFct.mk_t_f_con(establishedPre, strengthenedPre)
   override val guar : Expr = FormulaFct.mk_t_f_con(establishedGuar, strengthenedGuar)
   override val post : Expr = FormulaFct.mk_t_f_con(establishedPost, strengthenedPost)
}
