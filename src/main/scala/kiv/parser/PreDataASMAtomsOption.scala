/*
 * Parsed atoms option for data ASMs: the base fixes program and label tokens as empty, and
 * PreBuildExtendedAtoms keeps its keywords while converting to BuildExtendedAtoms.
 */
package kiv.parser

import kiv.dataasm.reductions.{DataASMAtomsOption, BuildExtendedAtoms}

sealed abstract class PreDataASMAtomsOption extends ExtractTokens{
   override val progTokens : List[StringAndLocation] = List()
   override val labelTokens: List[PreLabelToken] = List()
   def toDataASMAtomsOption : DataASMAtomsOption
}

case class PreBuildExtendedAtoms(override val keywordTokens: List[StringAndLocation]) extends PreDataASMAtomsOption {
  def toDataASMAtomsOption: DataASMAtomsOption = BuildExtendedAtoms
}
