package kiv.parser

import kiv.util.{KivType, Typeerror}
import kiv.signature.GlobalSig

/**
 * A type as written in the source, before it is resolved against the signature: an applied type
 * constructor (PreTyAp, also function and tuple types), a type variable (PreTyOv) or a system type
 * variable of type inference (PreSysTyOv).
 */
abstract class PreType extends KivType with SourceLocation {
  def pretyapp: Boolean = false
  def pretyovp: Boolean = false
  def presystyovp: Boolean = false
  def pretyco: PreTyCo = throw Typeerror(List(simpleClassName + ".pretyco undefined"))
  def pretypeargs: List[PreType] = throw Typeerror(List(simpleClassName + ".pretypeargs undefined"))
}

object PreType {
  /** The tuple type constructor of the given arity (no source location). */
  def mkpretuptyco(arity: Int): PreTyCo = PreTyCo(SymbolAndLocation(GlobalSig.tuptycosym, ZeroLocation), arity)
}

/**
 * A type constructor with the location of its name; arity -1 stands for variable arity (the
 * function type constructor).
 */
case class PreTyCo(pretycosymloc: SymbolAndLocation, pretycoarity: Int) extends KivType with SourceLocation {
  def pretycosym: Symbol = pretycosymloc.sym
  def pretycoloc: Location = pretycosymloc.loc
  override def locations: List[Location] = List(pretycoloc)
}

object PreTyCo {
  def apply(sym: Symbol, arity: Int): PreTyCo = PreTyCo(SymbolAndLocation(sym, ZeroLocation), arity)
}

/** The function type constructor: its arguments are the argument types followed by the result type. */
object PreFunTyCo extends PreTyCo(SymbolAndLocation(GlobalSig.FunTyCo.tycosym, ZeroLocation), -1)

case class PreTyAp(override val pretyco: PreTyCo, override val pretypeargs: List[PreType]) extends PreType {
  override def pretyapp: Boolean = true
  override def locations: List[Location] = pretyco.locations ++ pretypeargs.flatMap(_.locations)
}

case class PreTyOv(pretyovsymloc: SymbolAndLocation) extends PreType {
  def pretyovsym: Symbol = pretyovsymloc.sym
  override def pretyovp: Boolean = true
  override def locations: List[Location] = List(pretyovsymloc.loc)
}

/**
 * A fresh type variable introduced by type inference (for numerals, tuple selectors, throws).
 */
case class PreSysTyOv(systyovno: Int) extends PreType {
  override def presystyovp: Boolean = true
}

object PreSysTyOv {
  private var counter: Int = 0
  def generateNextPreSysTyOv: PreSysTyOv = synchronized {
    counter += 1
    PreSysTyOv(counter)
  }
}
