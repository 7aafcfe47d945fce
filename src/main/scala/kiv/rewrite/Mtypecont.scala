/*
 * Cont branching on types through a TyCo map and a list of flagged TyOv entries, each leading to a
 * sub-Cont.
 */
package kiv.rewrite

import kiv.expr.{TyCo,TyOv}

case class Mtypecont(var tycopart: Map[TyCo, Cont],
                     var tyovpart: List[((TyOv, Boolean), Cont)]) extends Cont {
  /**
   * Only the two containers are checked, not whether the nested Conts are empty.
   */
  def emptycontp : Boolean = tyovpart.isEmpty && tycopart.isEmpty
  override def mtypecontp : Boolean = true
}
