package kiv.parser

import kiv.expr.{InstOp, NumOp, Type}
import kiv.util.Typeerror

/**
 * An operation symbol as written: opsym at _loc, optionally with a written type. subops are the
 * operations of the signature that the symbol may denote, defops the instances (of polymorphic
 * operations) it may denote. Type inference chooses one and sets op (and resexpr).
 */
case class PreOp(opsym: Symbol, subops: List[NumOp], defops: List[InstOp], _loc: Location,
                 optpretype: Option[PreType] = None) extends PreExpr with PreOpOrOpmv {
  override def locations: List[Location] = List(_loc)
  // assigned by type inference, null until then
  var op: NumOp = _
  override def typ: Type =
    if (op != null) op.typ
    else throw Typeerror(List("The type of operation " + opsym.name + " is not inferred yet"), location)
  def nameloc: StringAndLocation = StringAndLocation(opsym.name, _loc)
}

object PreOp {
  /** The operation true, already resolved (it stands for an omitted condition). */
  def true_preop: PreOp = {
    val trueop = kiv.signature.GlobalSig.true_op()
    val preop = PreOp(trueop.rawop.opsym, List(trueop.rawop), Nil, ZeroLocation)
    preop.op = trueop.rawop
    preop.resexpr = trueop
    preop
  }
}
