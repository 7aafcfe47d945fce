package kiv.prog

import kiv.printer.Prepenv
import kiv.printer.Prepobj

import kiv.expr._
import kiv.signature.GlobalSig

/* if the returnexpr = None, then it stands for return() without any expression */
case class ReturnProg(override val returnlabel : Option[String], override val returnexpr : Option[PExpr]) extends Prog {
  override def returnp = true  
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_returnprog(container, pos, this)
  /**
   * The type is the variable typevara; the returned value's type goes in optreturntype, and is
   * unit for a bare return.
   */
  def typ : Type = GlobalSig.typevara
  def optreturntype : Option[Type] = Some(if (returnexpr.isEmpty) GlobalSig.unit_type else returnexpr.get.typ)
}
