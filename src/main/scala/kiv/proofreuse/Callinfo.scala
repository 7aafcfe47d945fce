/*
 * Holds one procedure call's data (procedure, number, flags, input expressions) and delegates
 * printing to Prepenv's prep_callinfo.
 */
package kiv.proofreuse
import kiv.prog._
import kiv.printer.{Prepobj,Prepenv}
import kiv.expr._
import kiv.util.KivType

case class Callinfo(callname : Proc,callno : Int, recursivep : Boolean,
                    callinput : List[Expr], lastcallp : Boolean) extends KivType {
   override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj =
      pe.prep_callinfo(container,pos,this) 

}
