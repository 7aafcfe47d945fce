package kiv.rewrite

import kiv.expr._
import kiv.util._

import scala.collection.immutable.LongMap

/**
 * Discrimination net over expressions, split into an operator part,
 * a variable part and an application part.
 */
case class Mterm(var oppart: Map[NumOp, Cont],
                 var varpart: List[((Xov, (Boolean, Boolean)), Cont)],
                 var appart: LongMap[Mterm])
    extends KivType with StatisticMterm with MtermFctMterm
{
  private val serialVersionUID: Long = 20L

  /**
   * Always true for an Mterm.
   */
  def mtermp: Boolean = true

  /**
   * change oppart
   * @param destr whether to modify this mterm in place
   * @param newopp the new oppart
   * @return Mterm or self
   */
  def set_oppart(destr: Boolean, newopp: Map[NumOp, Cont]) = if(destr){(oppart = newopp); this} else copy(oppart = newopp)

  /**
   * change varpart
   * @param destr whether to modify this mterm in place
   * @param newvp the new varpart
   * @return Mterm or self
   */
  def set_varpart(destr: Boolean, newvp: List[((Xov, (Boolean, Boolean)), Cont)]) = if(destr){(varpart = newvp); this} else copy(varpart = newvp)

  /**
   * change appart
   * @param destr whether to modify this mterm in place
   * @param newapp the new appart
   * @return Mterm or self
   */
  def set_appart(destr: Boolean, newapp: LongMap[Mterm]) = if(destr){(appart = newapp); this} else copy(appart = newapp)

  /**
   * Check if the self is empty
   * @return true if all parts are empty
   */
  def emptymtermp = (oppart.isEmpty && varpart.isEmpty && appart.isEmpty)
}
