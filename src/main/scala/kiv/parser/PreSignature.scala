/*
 * Groups parsed signature entries by kind and derives flat views over their concatenation, such as
 * locations, types and comments; union merges two signatures list by list.
 */
package kiv.parser

import kiv.expr._
import kiv.signature.Csignature
import kiv.util._

case class PreSignature(tycodeflist: List[PreSigTyCo],
                        sortcommentlist: List[(TyCo,String)],
                        opdeflist: List[PreSigOp],
                        procdeflist: List[PreSigProc],
                        vardeflist: List[PreSigVar],
                        popdeflist: List[PreSigOp],
                        keywordTokens: List[StringAndLocation]) extends KivType with SourceLocation
{
  override def locations: List[Location] = for(x <- presigentries; l <- x.locations) yield l

  /**
   * Sort comments and keyword tokens are left out, so they add no locations, types or comments.
   */
  val presigentries: List[PreSigEntry] = tycodeflist:::opdeflist:::procdeflist:::vardeflist:::popdeflist

  def toplevelExprs: List[PreExpr] = vardeflist.map(_.toPreXov)

  def toplevelTypes: List[PreType] = for(x <- presigentries; l <- x.getAllPreTypes) yield l

  def toplevelOpdefs: List[PreSigOp] = opdeflist ++ popdeflist

  /**
   * Stays null until set from outside; nothing in this class fills it.
   */
  var csignature: Csignature = null

  def kivComments: List[StringAndLocation] = presigentries.map(_.comment).filterNot(_.loc == ZeroLocation)

  /**
   * Merges each of the seven lists with its counterpart through Primitive.detunion; this
   * signature's csignature is not carried over.
   */
  def union(other: PreSignature): PreSignature = PreSignature(
    Primitive.detunion(tycodeflist, other.tycodeflist),
    Primitive.detunion(sortcommentlist, other.sortcommentlist),
    Primitive.detunion(opdeflist, other.opdeflist),
    Primitive.detunion(procdeflist, other.procdeflist),
    Primitive.detunion(vardeflist, other.vardeflist),
    Primitive.detunion(popdeflist, other.popdeflist),
    Primitive.detunion(keywordTokens, other.keywordTokens))
}
