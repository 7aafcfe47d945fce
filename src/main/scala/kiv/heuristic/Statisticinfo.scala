/*
 * Statistic info is either absent or holds a used modspec rule's pattern entry; asking the absent
 * case for it throws Typeerror.
 */
package kiv.heuristic

import kiv.util.{KivType, Typeerror}

abstract sealed class Statisticinfo() extends KivType {
    def usedmodspecrule: PatternEntry = throw Typeerror(List(simpleClassName + ".usedmodspecrule undefined"))
}

case object Nostatisticinfo extends Statisticinfo {
  def Nostatisticinfo = this }


case class Modspecstatisticinfo(override val usedmodspecrule: PatternEntry) extends Statisticinfo
