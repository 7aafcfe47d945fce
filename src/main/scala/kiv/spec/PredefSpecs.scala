package kiv.spec

import kiv.expr.OpXovConstrs
import kiv.signature.GlobalSig

/**
 * The predefined specifications: the natural numbers, generated freely by 0 and +1 (selector -1)
 * with the less predicate <.
 */
object PredefSpecs {

  private lazy val nat_spec: Spec = {
    val nat = GlobalSig.nat_type
    val vars = List("n", "m", "k").map(s => (OpXovConstrs.mkcachedxov(Symbol(s), nat, false), ""))
    val natdef = Datasortdef(nat, List(Constructordef(GlobalSig.nat_zero, Nil, "", None),
                                       Constructordef(GlobalSig.nat_succ_rop, List(Selector(GlobalSig.nat_ppred_rop, "")), "", None)),
                             "", None)
    DataspecConstrs.mkbasicdataspec("nat", Nil, List(natdef), vars, Nil, List((GlobalSig.nat_less_rop, "")), "")
  }

  def get_nat_spec(): Spec = nat_spec
}
