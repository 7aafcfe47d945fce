/*
 * Parsed sequent holding an antecedent and a succedent; each query concatenates the antecedent's
 * results before the succedent's.
 */
package kiv.parser
import kiv.util._
import kiv.proof.SeqOrPatSeq

case class PreSeq(patant: PreFl,patsuc: PreFl) extends KivType with SourceLocation with ExtractPreExprs with ExtractTokens {
  /**
   * Starts as null; nothing in this class assigns it.
   */
  var resseq : SeqOrPatSeq = null
  override def locations = patant.locations ++ patsuc.locations
  def getAllPreExprs = patant.getAllPreExprs ++ patsuc.getAllPreExprs
  def progTokens = patant.progTokens ::: patsuc.progTokens
  def labelTokens = patant.labelTokens ::: patsuc.labelTokens
  def keywordTokens = patant.keywordTokens ::: patsuc.keywordTokens
}
