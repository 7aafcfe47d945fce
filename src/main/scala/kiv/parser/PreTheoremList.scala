/*
 * Pairs the lemmas keyword with parsed theorems, converting each to a Theorem in order.
 */
package kiv.parser

import kiv.spec.Theorem

case class PreTheoremList(lemmasKeyword: StringAndLocation,
                          pretheoremlist: List[PreTheorem])
{
  def toTheoremList: List[Theorem] = for(pt<-pretheoremlist) yield pt.toTheorem
}
