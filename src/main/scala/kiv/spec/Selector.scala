/*
 * Wraps a selector operation with a comment and derives its update operation from the selector's
 * name and type.
 */
package kiv.spec

import kiv.expr._
import kiv.util._
import kiv.latex.LatexSpecificationSelector
import kiv.printer.Prettyprint._
import kiv.printer.{Prepobj, Prepenv}

import Basicfuns._


case class Selector (selectorfct: Op, selectorcomment: String) extends KivType
     with MorphismFctSelector with LatexSpecificationSelector {
    override def prep(container: Any, pos: Int, pe: Prepenv) : Prepobj = pe.prep_selector(container, pos, this);
    def selectorsetfct : Op = {
      val selop = selectorfct
      val seltype = selop.typ
      val updrestype = seltype.typelist.head
      // Looks up an op named by the selector plus ":=", typed (first argument type, result type)
      // to that argument type; fails with a Usererror otherwise.
      orl(OpXovConstrs.makeop(Symbol(selop.opsym.name+":="), Type.mkfuntype(List(updrestype,seltype.typ), updrestype)),
          throw new Usererror(List(lformat("get-selectorfct: No update op for ~A",selop))))
   }
}
