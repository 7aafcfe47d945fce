/*
 * Represents an identifier as a list of integers, printed through Prepenv.
 */
package kiv.proofreuse
import kiv.printer.{Prepobj,Prepenv}
import kiv.util.KivType

case class Fmaidentifier(thefmaid : List[Int]) extends KivType {
   override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj =
      pe.prep_fmaidentifier(container,pos,this) 

   /**
    * Concatenates with this identifier's numbers first, so [1,2] appended with [3] gives [1,2,3].
    */
   def append_fmaid(y : Fmaidentifier) : Fmaidentifier =
      Fmaidentifier(thefmaid ::: y.thefmaid)

   /**
    * Prepends no, so [2,3] becomes [no,2,3].
    */
   def inc_fmaid(no : Int) : Fmaidentifier =
      Fmaidentifier(List(no) ::: (thefmaid))
}
object Fmaidentifier {
    val null_fmaid : Fmaidentifier = Fmaidentifier(Nil)

    def new_fmaid(no : Int) : Fmaidentifier = Fmaidentifier(List(no))
}
