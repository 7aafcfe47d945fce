package kiv.expr

import kiv.signature.{GlobalSig, Sigentry}
import kiv.util.KivType

/**
 * A type constructor: its symbol and the number of type arguments it takes. Sorts are type
 * constructors of arity 0.
 */
@SerialVersionUID(123L)
case class TyCo(tycosym: Symbol, tycoarity: Int) extends KivType with Sigentry {
  /** Sorts are entered in the signature under their symbol. */
  def entrysym: Symbol = tycosym
  override def toString: String = tycosym.name
  /** The symbol of the sort. */
  def sortsym: Symbol = tycosym
  /** The (polymorphic) sort of the constructor: applied to the type variables α1, ..., αn. */
  def toPolysort: Type = Type.mktyap(this, (1 to tycoarity).toList.map(GlobalSig.typevar))
  /** The type of the constructor (its polymorphic sort; the sort itself for arity 0). */
  def toType: Type = toPolysort
}
