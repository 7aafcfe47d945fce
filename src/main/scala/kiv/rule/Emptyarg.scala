/*
 * Singleton empty rule argument, usable as plain, pattern and pre-pattern argument alike.
 */
package kiv.rule

import kiv.parser._
import kiv.mvmatch._

case object Emptyarg extends Rulearg with PatRulearg with PrePatRulearg{
        def Emptyarg:this.type=this
        override def emptyargp = true
        def toPatRulearg:PatRulearg=this
        /**
         * Printing delegates to the print environment's empty-argument routine, passing container
         * and position unchanged.
         */
        override def prep(container:Any,pos:Int,pe:kiv.printer.Prepenv) = pe.prep_emptyarg(container,pos,this)
}
