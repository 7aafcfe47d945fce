package kiv.parser

/**
 * Parse structures that know their tokens: program keywords (progTokens), labels (labelTokens)
 * and specification keywords (keywordTokens). The editor uses them for highlighting.
 */
trait ExtractTokens {
  def progTokens: List[StringAndLocation]
  def labelTokens: List[PreLabelToken]
  def keywordTokens: List[StringAndLocation]
}
