/*
 * Compiles an exception-specification pattern into a matcher closure, chosen by pattern kind. Each
 * call checks opexceptionp on the object, so operator and default specifications match only their
 * own kind. The formula is then matched against fma.
 */
package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.expr.OpExceptionSpecification
import kiv.expr.ExceptionSpecification
import kiv.util.Basicfuns
import Basicfuns._

//Exception specifications
trait CompPatMatchingPatExceptionSpecification { self : PatExceptionSpecification =>
  def comp_patmatch : (ExceptionSpecification,MVMatch) => MVMatch =
    this match {
      case expecs : PatOpExceptionSpecification => 
        val cmatchmv_o = expecs.op.comp_patmatch  
        val cmatchmv_f = expecs.expr.comp_patmatch  
        (cobj : ExceptionSpecification, matcher : MVMatch) => {
          // The opexceptionp test guards the cast below. The operator is matched first, and its
          // bindings carry into the formula match on fma.
          if(cobj.opexceptionp){
            val mtm1 = cmatchmv_o(cobj.asInstanceOf[OpExceptionSpecification].op, matcher)
            cmatchmv_f(cobj.fma, mtm1) 
          }
          else fail
        }
      case defexs : PatDefaultExceptionSpecification => 
        val cmatchmv_f = defexs.expr.comp_patmatch  
        // in the right object, the exception specification must be default, too.
        (cobj : ExceptionSpecification, matcher : MVMatch) => {
          if(!cobj.opexceptionp) 
            cmatchmv_f(cobj.fma, matcher)
          else fail
        }
    }

}
