/*
 * A pattern operator that stands as a metavariable, identified by its symbol.
 */
package kiv.mvmatch

import kiv.signature._

case class Opmv(opmvsym : Symbol) extends PatOp with MVentry       // MVOPERATOR
{
  override def opmvp = true
  def entrysym = opmvsym
}
