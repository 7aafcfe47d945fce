/*
 * Patterns for exception specifications, mixed with the traits that match and apply them against
 * concrete specifications. A specification either pairs an operation pattern with an expression
 * pattern or gives a default expression pattern alone. The companion keeps two shared one-element
 * default lists, a false one for diamonds and a true one for boxes, and picks between them.
 */
package kiv.mvmatch

import kiv.signature.GlobalSig
import kiv.util.KivType

abstract class PatExceptionSpecification() extends KivType with ApplyPatMatchPatExceptionSpecification with CompApplyPatMatchPatExceptionSpecification with PatMatchingPatExceptionSpecification with CompPatMatchingPatExceptionSpecification with kiv.command.PatternsPatExceptionSpecification with Pat[kiv.expr.ExceptionSpecification] ;

case class PatOpExceptionSpecification(op : PatOp, expr : PatExpr) extends PatExceptionSpecification 
case class PatDefaultExceptionSpecification(expr : PatExpr) extends PatExceptionSpecification

object PatExceptionSpecification{
    /**
     * Each call to either default method returns these same two list instances rather than
     * building new ones.
     */
    val default_patdia = List(PatDefaultExceptionSpecification(GlobalSig.false_op()))
    val default_patbox = List(PatDefaultExceptionSpecification(GlobalSig.true_op()))
    /**
     * For example, if progfma.patboxp() holds, this returns the list holding true_op; any other
     * formula gets the false_op list.
     */
    def default(progfma : PatExpr) : List[PatDefaultExceptionSpecification] =
        if (progfma.patboxp()) default_patbox else default_patdia
    // flags 0 and 1 select the diamond default, every other flag the box default
    def default(flag : Int) : List[PatDefaultExceptionSpecification] =
        if (flag==0) default_patdia
        else if (flag==1) default_patdia
        else default_patbox
}
