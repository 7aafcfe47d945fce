/*
 * Cont holding an Anysimpl list and an Mterm; it is empty only when both are.
 */
package kiv.rewrite

import kiv.simplifier.Anysimpl

case class Bothcont(var simpllist: List[Anysimpl],var mterm: Mterm) extends Cont {override def bothcontp : Boolean = true
  def emptycontp : Boolean = mterm.emptymtermp && simpllist.isEmpty;}
