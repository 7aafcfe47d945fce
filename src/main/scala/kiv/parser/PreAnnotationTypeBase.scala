package kiv.parser

import kiv.spec.AnnotationType

/**
 * An annotation kind (invariants, cuts, contracts) as written, with its keyword.
 */
abstract class PreAnnotationType(val keyword: StringAndLocation) {
  def toAnnotationType: AnnotationType
}
