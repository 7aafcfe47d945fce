/*
 * Keeps a parsed generated data specification until its types are resolved. It reports the
 * specifications it refers to, every written type at top level, and the comments that have a
 * source position.
 */
package kiv.parser

import kiv.util.KivType

/**
 * A generated data specification (data definitions, variables, size functions and order
 * predicates) before its types are resolved.
 */
case class PreGenDataspec(speccomment: StringAndLocation, paramspec: Option[SpecAndLocation], usedspecs: List[SpecAndLocation],
                          predatasortdeflist: List[PreDatasortdef], vardeflist: List[PreSigVar], sizefctdeflist: List[PreSigOp],
                          lessprddeflist: List[PreSigOp], keywords: List[StringAndLocation]) extends KivType {
  /**
   * The parameter spec comes first, then the used specs; a missing parameter spec adds nothing.
   */
  def specifications: List[SpecAndLocation] = paramspec.toList ++ usedspecs
  def toplevelTypes: List[PreType] =
    predatasortdeflist.flatMap(_.pretypes) ++ vardeflist.flatMap(_.getAllPreTypes) ++
      sizefctdeflist.flatMap(_.getAllPreTypes) ++ lessprddeflist.flatMap(_.getAllPreTypes)
  /**
   * The order is the spec comment, then the comments of the data sorts, variables, size functions
   * and order predicates. Entries at ZeroLocation are dropped, so comments without a source
   * position are not reported.
   */
  def kivComments: List[StringAndLocation] =
    (speccomment :: predatasortdeflist.flatMap(_.kivComments) ++ (vardeflist ++ sizefctdeflist ++ lessprddeflist).map(_.comment))
      .filterNot(_.loc == ZeroLocation)
}
