package kiv.expr

import kiv.util.LazyHashCode

/**
 * A type constructor applied to its type arguments (a sort when there are none). Function types
 * are applications of the function type constructor, with the result type last.
 */
@SerialVersionUID(123L)
case class TyAp(override val tyco: TyCo, override val typeargs: List[Type]) extends Type with LazyHashCode {
  override def tyapp = true
}
