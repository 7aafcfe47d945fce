/*
 * Defines a program node that holds a list of assertions and, when it has a label, an optional
 * action and an optional wrapped program. The constructor rejects mismatched combinations, and the
 * node takes its type from the wrapped program.
 */
package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.signature.GlobalSig
import kiv.expr._
import kiv.util._

/* program annotated with assertions */
case class Annotated(optlabel : Option[String], optaction : Option[Expr], assertionlist : List[Assertion], override val optProg : Option[PExpr]) extends Prog {
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_annotated(container, pos, this)
  override def annotatedp : Boolean = true
  // Without a label, the node may hold only a non-empty assertion list. With a label, an action
  // requires a program. Any violation throws Typeerror during construction.
  if (optlabel == None && optaction != None) throw Typeerror("Illegal annotated program without label, but with action")
  if (optlabel == None && assertionlist.isEmpty) throw Typeerror("Illegal annotated program without label and no assertion")
  if (optlabel == None && !optProg.isEmpty) throw Typeerror("Illegal annotated program without label, but program")
  if (optlabel != None && optProg.isEmpty && optaction != None) throw Typeerror("Illegal annotated program with action but no program")
  def typ : Type = if (optProg.isEmpty) GlobalSig.unit_type else optProg.get.typ
  def optreturntype = if (optProg.isEmpty) None else optProg.get.optreturntype
}
