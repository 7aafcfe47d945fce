/*
 * Wraps sequent lists; the implicit conversion gives any List[Seq] the LaTeX history methods.
 */
package kiv.proof
import scala.language.implicitConversions

import kiv.latex.LatexHistorySeqList

class SeqList(val seqlist: List[Seq]) extends LatexHistorySeqList {}

object SeqList {
  implicit def toSeqList(seqlist: List[Seq]) : SeqList = new SeqList(seqlist)
}
