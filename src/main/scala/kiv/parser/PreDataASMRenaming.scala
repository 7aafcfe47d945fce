/*
 * Holds a parsed renaming of a data ASM: an old name and its state variables, paired position by
 * position with a new name and renamed state variables. Source locations and pre-expressions are
 * gathered from both state lists, and no tokens are contributed. checkStateRenaming validates the
 * pairing and throws a Typeerror at this definition's location on the first problem found.
 */
package kiv.parser

import kiv.printer.Prettyprint
import kiv.util.Typeerror

case class PreDataASMRenaming(oldName: SymbolAndLocation,
			                        oldState: List[PreXov],
			                        newName: SymbolAndLocation,
			                        newState: List[PrePolyXov]) extends SourceLocation with ExtractPreExprs with ExtractTokens {
  override def locations: List[Location] = oldName.loc :: newName.loc ::
                                           oldState.flatMap(_.locations) ::: newState.flatMap(_.locations)
  def getAllPreExprs: List[PreExpr] = oldState ::: newState

  override val progTokens: List[StringAndLocation] = Nil
  override val labelTokens: List[PreLabelToken] = Nil
  override val keywordTokens: List[StringAndLocation] = Nil

  /**
   * Checks run in a fixed order: lengths, then old duplicates, then new duplicates. For example,
   * old [x, x] with new [y] reports the length mismatch, not the duplicate x.
   */
  def checkStateRenaming() {
    if (oldState.length != newState.length)
      throw Typeerror(Prettyprint.xformat("Lists of old state variables (~A) and renamed state " +
                                          "variables (~A) have different lengths.",
                                          oldState.map(_.xov), newState.map(_.xovsym)), location)
    val oldStateDups = kiv.util.ListFct.get_dups_once(oldState)
    if (!oldStateDups.isEmpty)
        throw Typeerror(Prettyprint.xformat("Lists of old state variables contains duplicates ~A.",
                                            oldStateDups.map(_.xov)), location)
    val newStateDups = kiv.util.ListFct.get_dups_once(newState)
    if (!newStateDups.isEmpty)
        throw Typeerror(Prettyprint.xformat("Lists of renamed state variables contains duplicates ~A.",
                                            newStateDups.map(_.xovsym)), location)
  }
}
