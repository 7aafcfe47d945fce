package kiv.spec

import kiv.util._
import kiv.printer.Prettyprint._
import kiv.printer.Prepenv
import StringFct._

/** A label range represents a sequence of labels between two boundaries in a procedure body, for easy access control,
    e.g. deletion. Label ranges are usually a part of modifications.
    Label ranges are specified by two labels, e.g. La23 - La42. The range in question consists of all labels between
    and including the boundaries*/
case class LabelRange(fromlabel : String, tolabel : String) extends KivType {
  def matchedlabels(lablist : List[String]) : List[String] =
    // With equal boundaries only that exact label matches.
    if (fromlabel == tolabel)
      lablist.filter(_ == fromlabel)
    else lablist.filter(lab => {
      // The boundaries match by string equality; other labels must lie strictly between them by
      // labelless.
      if (lab == fromlabel || lab == tolabel) true
      else { val (pre, no, post) = labelsplit(lab)
        labelless(fpre, fno, fpost, pre, no, post) && labelless(pre, no, post, tpre, tno, tpost)
      }})

  def checkLabelRange(speclabels: List[String]) : Unit = {
    // Both boundaries must share a prefix, and both must be labels of the spec.
    if (fpre != tpre) throw Usererror("Label range boundaries must have an identical label prefix: " + xpp(this))
    if (!(speclabels.contains(fromlabel) && speclabels.contains(tolabel))) 
      throw Usererror("Label range boundaries must be valid labels: " + xpp(this))
  }
  def containsLabel(label : String) : Boolean = matchedlabels(label :: Nil).nonEmpty
  /**
   * True only when both boundaries carry the given prefix.
   */
  def matchesPrefix(prefix : String) : Boolean = fpre == prefix && tpre == prefix

  /* replace prefix, given new prefix (not checked) */
  def replPrefix(newPrefix : String) : LabelRange = {
    // new numbers should have the same length, so new labels should sort correctly
    val (_, fromRest) = split_at_final_digits(fromlabel)
    val (_, toRest) = split_at_final_digits(tolabel)
    LabelRange ( newPrefix + fromRest, newPrefix + toRest)
  }

  /**
   * These fields come from labelsplit of the boundaries and are what matchedlabels and
   * checkLabelRange compare against.
   */
  private val (fpre : String, fno : Int, fpost : String) = labelsplit(fromlabel)
  private val (tpre : String, tno : Int, tpost : String) = labelsplit(tolabel)

  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_labrange(container, pos, this)
}
