/*
 * Cont wrapping one Mterm, whose emptiness alone decides this Cont's emptiness.
 */
package kiv.rewrite

case class Mtermcont(var mterm: Mterm) extends Cont {override def mtermcontp : Boolean = true
  def emptycontp : Boolean = mterm.emptymtermp;}
