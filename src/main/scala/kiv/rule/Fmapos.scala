/*
 * Locates a formula in a sequent by side and 1-based position. It returns that formula with the
 * other formulas, either as flat lists or split around the position so the caller can rebuild the
 * list in order.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.printer.{Prepenv, Prepobj}
import kiv.proof.Seq
import kiv.util.{KivType, ListFct}

case class Fmapos(theloc: Fmaloc, thepos: Int) extends KivType {

  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_fmapos(container, pos, this)

  def get_fma_and_rest(seq: Seq): (Expr, List[Expr], List[Expr]) = {
    val Fmapos(fmaloc,pos) = this
    val Seq(ant_fmas, suc_fmas) = seq
    if (fmaloc.leftlocp) {
      // pos is 1-based, so pos 1 reads the head. A position past the end throws from List.apply.
      val phi = ant_fmas(pos-1)
      val rest_ant = ListFct.remove_element(pos, ant_fmas)
      (phi, rest_ant, suc_fmas)
    }
    else {
		val phi = suc_fmas(pos-1)
		val rest_suc = ListFct.remove_element(pos, suc_fmas)
		(phi, ant_fmas, rest_suc)
    }
 }

  def get_any_fma_and_rest(seq: Seq): (Expr, (List[Expr], List[Expr]), (List[Expr], List[Expr])) = {
    val Fmapos(fmaloc,pos) = this
    val Seq(ant_fmas, suc_fmas) = seq
    if (fmaloc.leftlocp) {
      val phi = ant_fmas(pos-1)
      // For ant [a,b,c] and pos 2, phi is b, take(1) is [a] and drop(2) is [c].
      val rest_ant1 = ant_fmas.take(pos-1)
      val rest_ant2 = ant_fmas.drop(pos)
      (phi, (rest_ant1, rest_ant2), (Nil, suc_fmas))
    }
    else {
   		// The unused side is returned as (Nil, list) so both branches give the same tuple shape.
   		val phi = suc_fmas(pos-1)
	    val rest_suc1 = suc_fmas.take(pos-1)
	    val rest_suc2 = suc_fmas.drop(pos)
	    (phi, (Nil, ant_fmas), (rest_suc1, rest_suc2))
    }
 }

}
