/*
 * Represents three kinds of input: a program, a term list, or a term list carrying abort, discard
 * and computed flags. The base class answers false to every kind predicate and throws Typeerror
 * from every accessor. Each case class overrides only its own predicate and fields, so callers
 * test a predicate before reading a field. Each case class also hands printing to its own Prepenv
 * method.
 */
package kiv.rule
import kiv.util.Typeerror

sealed abstract class Quantinput extends kiv.util.KivType with kiv.signature.CurrentsigQuantinput{
def quantprogp : Boolean = false
def quanttermlistp : Boolean = false
def extquanttermlistp : Boolean = false
def thequantprog : kiv.expr.PExpr = throw Typeerror(List[Any]("" + this.simpleClassName + ".thequantprog undefined"))
def thequanttermlist : List[kiv.expr.Expr] = throw Typeerror(List[Any]("" + this.simpleClassName + ".thequanttermlist undefined"))
/**
 * These flags have no false default, so reading them on anything but Extquanttermlist throws.
 */
def abortp : Boolean = throw Typeerror(List[Any]("" + this.simpleClassName + ".abortp undefined"))
def discardp : Boolean = throw Typeerror(List[Any]("" + this.simpleClassName + ".discardp undefined"))
def computedp : Boolean = throw Typeerror(List[Any]("" + this.simpleClassName + ".computedp undefined"))}

case class Quantprog(override val thequantprog : kiv.expr.PExpr) extends Quantinput {
		override def quantprogp = true
		override def prep(container : Any,pos : Int,pe : kiv.printer.Prepenv) = pe.prep_quantprog(container,pos,this) 
}

/**
 * Extquanttermlist also defines thequanttermlist, so testing quanttermlistp alone misses that
 * case.
 */
case class Quanttermlist(override val thequanttermlist : List[kiv.expr.Expr]) extends Quantinput {
		override def quanttermlistp = true
		override def prep(container : Any,pos : Int,pe : kiv.printer.Prepenv) = pe.prep_quanttermlist(container,pos,this) 
}

case class Extquanttermlist(override val thequanttermlist : List[kiv.expr.Expr],
		override val abortp : Boolean,
		override val discardp : Boolean,
		override val computedp : Boolean) extends Quantinput {
		override def extquanttermlistp = true
		override def prep(container : Any,pos : Int,pe : kiv.printer.Prepenv) = pe.prep_extquanttermlist(container,pos,this) 
}
