package kiv.expr

/**
 * A type variable.
 */
@SerialVersionUID(123L)
case class TyOv(tyovsym: Symbol) extends Type {
  override def tyovp = true
}
