/*
 * A pattern operator wrapping a concrete Op, whose entry symbol is that Op's symbol.
 */
package kiv.mvmatch

import kiv.expr._

case class PatOp1(rop : Op) extends PatOp                    // OP1
{
  override def patop1p = true
  def entrysym = rop.opsym
}
