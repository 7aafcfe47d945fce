/*
 * Models the kinds of property a specification can carry: partial and total contracts, total
 * contracts with a well-founded or structural bound, rely-guarantee-invariant contracts, and
 * temporal-logic properties. The base class gives each kind a boolean test, false except
 * propertyp, plus accessors that throw a Typeerror naming the concrete class. Each case class
 * turns on its own test and supplies only the accessors it holds as constructor fields, so a
 * caller should check the test before reading a field. Printing goes through prep to the Prepenv
 * method for that kind.
 */
package kiv.spec

import kiv.util.{KivType, Typeerror}
import kiv.expr.Expr
import kiv.printer.{Prepenv, Prepobj}

/**
 * Sealed, so the seven case classes below are the only subclasses and matches on them can be
 * checked for exhaustiveness.
 */
sealed abstract class Property extends KivType {
def propertyp: Boolean = true
def partialcontractp: Boolean = false
def totalcontractp: Boolean = false
def totalwfcontractp: Boolean = false
def totalstructcontractp: Boolean = false
def partialrgicontractp: Boolean = false
def totalrgicontractp: Boolean = false
def tlpropertyp: Boolean = false
// Default Implementation
def wfbound: Expr = throw Typeerror(List(simpleClassName + ".wfbound undefined"))
def structbound: Expr = throw Typeerror(List(simpleClassName + ".structbound undefined"))
def precond: Expr = throw Typeerror(List(simpleClassName + ".precond undefined"))
def rely: Expr = throw Typeerror(List(simpleClassName + ".rely undefined"))
def guar: Expr = throw Typeerror(List(simpleClassName + ".guar undefined"))
def inv: Expr = throw Typeerror(List(simpleClassName + ".inv undefined"))
def postcond: Expr = throw Typeerror(List(simpleClassName + ".postcond undefined"))
/**
 * Every subclass overrides name, so this default throws only if a new subclass forgets it.
 */
def name: String = throw Typeerror(List(simpleClassName + ".name undefined"))
def tlprop: Expr = throw Typeerror(List(simpleClassName + ".tlprop undefined"))
}

case class Partialcontract(override val name: String, override val precond: Expr, override val postcond: Expr) extends Property {
override def partialcontractp = true
override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_partialcontract(container, pos, this)
}

case class Totalcontract(override val name: String, override val precond: Expr, override val postcond: Expr) extends Property {
override def totalcontractp = true
override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_totalcontract(container, pos, this)
}

case class Totalwfcontract(override val name: String, override val precond: Expr, override val postcond: Expr, override val wfbound: Expr) extends Property {
override def totalwfcontractp = true
override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_totalwfcontract(container, pos, this)
}

case class Totalstructcontract(override val name: String, override val precond: Expr, override val postcond: Expr, override val structbound: Expr) extends Property {
override def totalstructcontractp = true
override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_totalstructcontract(container, pos, this)
}

/**
 * Same fields in the same order as Totalrgicontract; the two differ only in their test and their
 * prep target.
 */
case class Partialrgicontract(override val name: String, override val precond: Expr, override val rely: Expr,
override val guar: Expr, override val inv: Expr, override val postcond: Expr) extends Property {
override def partialrgicontractp = true
override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_partialrgicontract(container, pos, this)
}

case class Totalrgicontract(override val name: String, override val precond: Expr, override val rely: Expr,
override val guar: Expr, override val inv: Expr, override val postcond: Expr) extends Property {
override def totalrgicontractp = true
override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_totalrgicontract(container, pos, this)
}

/**
 * Carries no precondition or postcondition, so reading either throws.
 */
case class Tlproperty(override val name: String, override val tlprop: Expr) extends Property {
override def tlpropertyp = true
override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_tlproperty(container, pos, this)
}
