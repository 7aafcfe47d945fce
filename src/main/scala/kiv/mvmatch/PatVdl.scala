/*
 * Represents a pattern over a list of variable declarations in three shapes: a plain list of
 * declaration patterns, declaration patterns before and after a metavariable, or a bare
 * metavariable standing for a whole list. The base class gives accessors that throw a Typeerror
 * and flags that are false, and each case overrides its own flag and printer hook.
 */
package kiv.mvmatch

import kiv.signature._
import kiv.util._
import kiv.prog._
import kiv.command.PatternsPatVdl
import kiv.printer.{Prepenv, Prepobj}

sealed abstract class PatVdl extends KivType with CurrentsigPatVdl with PatternsPatVdl with PatMatchingPatVdl with ApplyPatMatchPatVdl with CompApplyPatMatchPatVdl with CompPatMatchingPatVdl with Pat[List[Vdecl]] {

   /**
    * Only PatVdl1 and PatVdl3 supply these lists, so calling one on a Vdlmv throws.
    */
   def patvdecllist1: List[PatVdecl] = throw Typeerror(List(simpleClassName + ".patvdecllist1 undefined"))
   def patvdecllist2: List[PatVdecl] = throw Typeerror(List(simpleClassName + ".patvdecllist2 undefined"))
   def patvdl1p: Boolean = false
   def patvdl3p: Boolean = false
   def vdlmvp: Boolean = false

   /**
    * Empty lists pass vacuously, and the metavariable inside PatVdl3 is not checked.
    */
   def is_tl_patvdl: Boolean = this match {
      case PatVdl1(patvdecllist1) => patvdecllist1.forall((x:PatVdecl) => x.is_tl_patvdecl)
      case _:Vdlmv => true
      case PatVdl3(patvdecllist1, _, patvdecllist2) => patvdecllist1.forall((x:PatVdecl) => x.is_tl_patvdecl) && patvdecllist2.forall((x:PatVdecl) => x.is_tl_patvdecl)
   }

}
case class PatVdl1(override val patvdecllist1: List[PatVdecl]) extends PatVdl
{
   override def prep(container:Any, pos:Int, pe:Prepenv): Prepobj = pe.prep_patvdl1(container, pos, this)
   override def patvdl1p: Boolean = true
}
case class PatVdl3(override val patvdecllist1: List[PatVdecl], val vdlmv: Vdlmv, override val patvdecllist2: List[PatVdecl]) extends PatVdl
{
   override def prep(container:Any, pos:Int, pe:Prepenv): Prepobj = pe.prep_patvdl3(container, pos, this)
   override def patvdl3p: Boolean = true
}
case class Vdlmv(val vdlmvsym : Symbol) extends PatVdl with MVentry
{
   /**
    * The symbol is what this exposes as its metavariable entry.
    */
   def entrysym = vdlmvsym
   override def vdlmvp: Boolean = true
   override def prep(container:Any, pos:Int, pe:Prepenv): Prepobj = pe.prep_vdlmv(container, pos, this)
}
