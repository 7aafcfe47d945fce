package kiv.rewrite

import kiv.simplifier.Anysimpl

/**
 * Statistics of an Mterm net: the simplifier rules stored in it and their number.
 */
trait StatisticMterm { self: Mterm =>

  private def cont_simps(cont: Cont): List[Anysimpl] = cont match {
    case Simplcont(sl) => sl
    case Mtermcont(mt) => mt.all_simps
    case Bothcont(sl, mt) => sl ::: mt.all_simps
    case Mtypecont(tycopart, tyovpart) => tycopart.values.toList.flatMap(cont_simps) ::: tyovpart.flatMap(x => cont_simps(x._2))
  }

  /** All simplifier rules stored in the net (a rule stored under several paths counts each time). */
  def all_simps: List[Anysimpl] =
    oppart.values.toList.flatMap(cont_simps) ::: varpart.flatMap(x => cont_simps(x._2)) ::: appart.values.toList.flatMap(_.all_simps)

  /** The number of rule entries in the net. */
  def simps_number: Int = all_simps.length
}
