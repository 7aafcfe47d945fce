/*
 * Lets a plain list of Goalinfo values use the list operations mixed in from two traits.
 */
package kiv.proof

import kiv.lemmabase.TocosiGoalinfoList

object GoalinfoList {
  implicit def toGoalinfoList(goalinfolist: List[Goalinfo]) = new GoalinfoList(goalinfolist)
}
class GoalinfoList(val goalinfolist: List[Goalinfo]) extends TocosiGoalinfoList with GoalinfoFctGoalinfoList {}
