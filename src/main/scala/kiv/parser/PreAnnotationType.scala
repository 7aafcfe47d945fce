/*
 * Parsed annotation keywords, each kept with its source location, that convert one-to-one into the
 * Invariants, Cuts and Contracts annotation types.
 */
package kiv.parser

import kiv.spec._

case class PreInvariants(_keyword: StringAndLocation) extends PreAnnotationType(_keyword) { def toAnnotationType: AnnotationType = Invariants }
case class PreCuts(_keyword: StringAndLocation) extends PreAnnotationType(_keyword) { def toAnnotationType: AnnotationType = Cuts }
case class PreContracts(_keyword: StringAndLocation) extends PreAnnotationType(_keyword) { def toAnnotationType: AnnotationType = Contracts }
