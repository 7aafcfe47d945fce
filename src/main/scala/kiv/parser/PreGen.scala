package kiv.parser

import kiv.expr.{NumOp, Op, Type}
import kiv.util.KivType

import kiv.spec.GenConstrs.mkgen

// Records the first step of gen parsing: the operations are kept as NumOps
// until pregentogen splits them into constants and functions.
case class PreGen(pregensortlist: List[Type],
                  pregenoplist: List[NumOp],
                  prefreep: Boolean) extends KivType {
  /**
   * Constants and numerals form the first list; every other operation goes into the second as an
   * Op.
   */
  def pregentogen =
    mkgen(pregensortlist,
      (for (x<-pregenoplist;if x.constp || x.numeralp) yield x),
      (for (x<-pregenoplist;if ! (x.constp || x.numeralp)) yield x): List[Op],
      prefreep)
}
