/*
 * Parsed reduction options for data ASMs that convert to DataASMReductionOption values; none of
 * them carries program or label tokens. Label options pass through unchanged, and the keep-labels
 * option converts each of its annotations through toAnnotationType.
 */
package kiv.parser

import kiv.spec._
import kiv.prog.LabelOptions._

sealed abstract class PreDataASMReductionOption extends ExtractTokens{
   override val progTokens : List[StringAndLocation] = List()
   override val labelTokens: List[PreLabelToken] = List()
   def toDataASMReductionOption : DataASMReductionOption
}

case class PreLabelReducedDeclarations(options:LabelOptions, override val keywordTokens: List[StringAndLocation]) extends PreDataASMReductionOption {
  def toDataASMReductionOption: DataASMReductionOption = LabelReducedDeclarations0(options)
}

case class PreKeepLabels(keepAnnotations: List[PreAnnotationType], toplvlkeywords: List[StringAndLocation]) extends PreDataASMReductionOption {
  /**
   * Top-level keywords come first, then one keyword per kept annotation; for example, two
   * annotations add two tokens after the top-level ones.
   */
  override val keywordTokens = toplvlkeywords ++ keepAnnotations.map(_.keyword)
  def toDataASMReductionOption: DataASMReductionOption = KeepLabels(keepAnnotations map (_.toAnnotationType))
}

case class PreSophisticatedReductions(override val keywordTokens: List[StringAndLocation]) extends PreDataASMReductionOption {
  def toDataASMReductionOption: DataASMReductionOption = SophisticatedReductions
}
