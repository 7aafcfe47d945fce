package kiv.spec

import kiv.proof.Seq
import kiv.util.KivType

/**
 * A recursive definition in a specification with all its information: the defined operation (or
 * equality), its arity and the named axioms that define it.
 */
case class SwaiRecDef(swai_defop: AnyDefOp, swai_rank: Int, swai_defaxioms: List[(String, Seq)]) extends KivType {
  override def toString: String = swai_defop.pprint + "/" + swai_rank
}
