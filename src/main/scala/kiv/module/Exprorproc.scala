/*
 * Wraps either an expression or a procedure in one sealed type, with isexprp and isprocp telling
 * the two cases apart. The expr and proc accessors throw a Typeerror naming the runtime class
 * unless the matching case overrides them.
 */
package kiv.module

import kiv.expr._
import kiv.signature._
import kiv.spec._
import kiv.prog._
import kiv.util._
import kiv.printer._
import kiv.latex._

sealed abstract class Exprorproc extends KivType with LatexSpecificationExprorproc with CheckInstspecExprorproc with ApplyMappingExprorproc with CurrentsigExprorproc {
  def exprorprocp = true
  def isexprp : Boolean = false
  def isprocp : Boolean = false
    // Using the accessor of the other case fails; for example, Isproc(p).expr throws.
    def expr : Expr = throw Typeerror(List(simpleClassName + ".expr undefined"))
    def proc : Proc = throw Typeerror(List(simpleClassName + ".proc undefined"))
  } /* discrimination between expr and proc */

case class Isexpr(override val expr : Expr) extends Exprorproc {
  override def isexprp = true
  override def prep(container : Any,pos : Int,pe : Prepenv): Prepobj = pe.prep_isexpr(container,pos,this)
}

case class Isproc(override val proc : Proc) extends Exprorproc {
  override def isprocp = true
  var mappedfuns : List[Op] = null
}
