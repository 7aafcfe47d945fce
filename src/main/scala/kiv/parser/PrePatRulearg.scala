/*
 * Wraps parsed but not yet resolved pattern rule arguments and turns each one into the matching
 * pattern rule argument. Each case class holds pre-expressions, pre-sequents or substitution
 * lists, reads their resolved results, and casts them to pattern types in toPatRulearg. Those
 * resolved fields must already hold pattern values, or the casts throw ClassCastException. The
 * trait's lazy getAllPreExprs collects the pre-expressions of a case, and the default keyword and
 * label token methods read from that list. List and position-wrapped cases delegate to their inner
 * arguments.
 */
package kiv.parser
import kiv.rule._
import kiv.proof._
import kiv.mvmatch._
import kiv.util._


/**
 * Program tokens, spec names and theorem names are empty unless a case overrides them.
 */
trait PrePatRulearg extends KivType {
  def toPatRulearg : PatRulearg
  /**
   * This is lazy, so the default token methods reach a subclass's override through dynamic
   * dispatch. With the Nil default, a case that keeps it yields no keyword or label tokens.
   */
  lazy val getAllPreExprs : List[PreExpr] = Nil
  /**
   * Concatenates tokens in list order. For PrePatVartermarg(v, t) the result is v's keyword tokens
   * followed by t's.
   */
  def keywordTokens : List[StringAndLocation]= getAllPreExprs.flatMap(x => x.keywordTokens)
  def labelTokens : List[PreLabelToken]= getAllPreExprs.flatMap(x => x.labelTokens)
  def progTokens : List[StringAndLocation]= Nil
  def specNamesOfRulearg : List[StringAndLocation] = Nil
  def theoremNamesOfRulearg : List[StringAndLocation] = Nil
}

case class PrePatFmaarg(patthefma : PreExpr) extends PrePatRulearg {
  /**
   * Keyword tokens come straight from the formula. getAllPreExprs holds the formula, so labelTokens
   * also come from it.
   */
  override def keywordTokens = patthefma.keywordTokens
  def toPatRulearg = PatFmaarg(patthefma.resexpr.asInstanceOf[PatExpr])
  override lazy val getAllPreExprs = List(patthefma)
}

case class PrePatFmalistarg(patthefmalist : List[PreExpr]) extends PrePatRulearg {
  def toPatRulearg = PatFmalistarg(patthefmalist.map(x => x.resexpr.asInstanceOf[PatExpr]))
  override lazy val getAllPreExprs = patthefmalist
}

case class PrePatProgarg(pattheprog : PrePExpr) extends PrePatRulearg {
  def toPatRulearg = PatProgarg(pattheprog.respexpr.asInstanceOf[PatPExpr])
  /**
   * The pre-expressions come from inside the program. Program and label tokens are read from the
   * program itself rather than from that list.
   */
  override lazy val getAllPreExprs = pattheprog.getAllPreExprs 
  override def progTokens = pattheprog.progTokens
  override def labelTokens = pattheprog.labelTokens
}

case class PrePatTermarg(pattheterm : PreExpr) extends PrePatRulearg {
  def toPatRulearg = PatTermarg(pattheterm.resexpr.asInstanceOf[PatExpr])
  override lazy val getAllPreExprs = List(pattheterm)
}

case class PrePatVararg(patthevar : PreExpr) extends PrePatRulearg {
  def toPatRulearg = PatVararg(patthevar.resexpr.asInstanceOf[PatExpr])
  override lazy val getAllPreExprs = List(patthevar)
}

case class PrePatVartermarg(patthevar : PreExpr, pattheterm: PreExpr) extends PrePatRulearg {
  def toPatRulearg = PatVartermarg(patthevar.resexpr.asInstanceOf[PatExpr], pattheterm.resexpr.asInstanceOf[PatExpr])
  override lazy val getAllPreExprs = List(patthevar, pattheterm)
}

case class PrePatRulearglist(pattherulearglist : List[PrePatRulearg]) extends PrePatRulearg {
  def patrulearglistp = true
  /**
   * Converts each element recursively and keeps its order. An empty list gives
   * PatRulearglist(Nil).
   */
  def toPatRulearg = PatRulearglist(pattherulearglist.map(x => x.toPatRulearg))
  override lazy val getAllPreExprs = pattherulearglist.flatMap(x => x.getAllPreExprs)
  /**
   * Label and program tokens use each element's own overrides, so a nested program or rewrite
   * argument contributes its tokens here. Keyword tokens still use the default over the flattened
   * getAllPreExprs.
   */
  override def labelTokens = pattherulearglist.flatMap(x => x.labelTokens)
  override def progTokens = pattherulearglist.flatMap(x => x.progTokens)
}

case class PrePatTermlistarg(patthetermlist : List[PreExpr]) extends PrePatRulearg {
  def toPatRulearg = PatTermlistarg(patthetermlist.map(x => x.resexpr.asInstanceOf[PatExpr]))
  override lazy val getAllPreExprs = patthetermlist
}

case class PrePatVarlistarg(patthevarlist : List[PreExpr]) extends PrePatRulearg {
  def toPatRulearg = PatVarlistarg(patthevarlist.map(x => x.resexpr.asInstanceOf[PatExpr]))
  override lazy val getAllPreExprs = patthevarlist
}

case class PrePatFmaposargarg(patthefmapos : Fmapos, pattherulearg : PrePatRulearg) extends PrePatRulearg {
  /**
   * The formula position passes through unchanged, and only the inner argument is converted.
   */
  def toPatRulearg = PatFmaposargarg(patthefmapos, pattherulearg.toPatRulearg)
  override lazy val getAllPreExprs = pattherulearg.getAllPreExprs
}

case class PrePatFmafmaposarg(patthefma : PreExpr, patthefmapos : Fmapos) extends PrePatRulearg {
  def toPatRulearg = PatFmafmaposarg(patthefma.resexpr.asInstanceOf[PatExpr], patthefmapos)
  override lazy val getAllPreExprs = List(patthefma)
}

case class PrePatInvariantarg(patindvar: PreExpr, patthefma: PreExpr, patthefmapos : Fmapos) extends PrePatRulearg {
  override lazy val getAllPreExprs = List(patindvar, patthefma)
  def toPatRulearg = PatInvariantarg(patindvar.resexpr.asInstanceOf[PatExpr], patthefma.resexpr.asInstanceOf[PatExpr], patthefmapos)
}

case class PrePatSubstlistarg(patthesubstlist : PrePatSubstlist) extends PrePatRulearg {
  def toPatRulearg = PatSubstlistarg(patthesubstlist.respatsubstlist)
  override lazy val getAllPreExprs = patthesubstlist.getAllPreExprs
}

case class PrePatVdinductionarg(patthesubstlist : PrePatSubstlist, pattheints : List[Int]) extends PrePatRulearg {
  def toPatRulearg = PatVdinductionarg(patthesubstlist.respatsubstlist, pattheints)
  override lazy val getAllPreExprs = patthesubstlist.getAllPreExprs
}

case class PrePatIndhyparg(patindtype : Inductiontype,
                        patprecond : PreExpr, patpostcond: PreExpr,
                        patindvar: PreExpr,
                        patindsubst: PrePatSubstlist,
                        patindpred : PreOp) extends PrePatRulearg {
  /**
   * The induction predicate is converted through its op rather than resexpr. The other expressions
   * are cast to PatExpr, and the type passes through as given.
   */
  def toPatRulearg = PatIndhyparg(patindtype, patprecond.resexpr.asInstanceOf[PatExpr], patpostcond.resexpr.asInstanceOf[PatExpr],
                               patindvar.resexpr.asInstanceOf[PatExpr], patindsubst.respatsubstlist, patindpred.op)
  /**
   * A PreOp can sit in this List[PreExpr]. The order is precondition, postcondition, induction
   * variable, predicate, then the substitution's expressions.
   */
  override lazy val getAllPreExprs = patprecond :: patpostcond :: patindvar :: patindpred :: patindsubst.getAllPreExprs
}

case class PrePatRewritearg(patrewriteoptspecinst : Option[(StringAndLocation, StringAndLocation)], patrewritelemmaname : StringAndLocation,
                         patrewriteseq : PreSeq, patrewritesulist : PrePatSubstlist, patrewriterotatep : Boolean,
                         patrewritepathsplus : (List[List[Int]], Boolean)) extends PrePatRulearg {
  override def progTokens = patrewriteseq.progTokens
  override def labelTokens = patrewriteseq.labelTokens
  override def keywordTokens = patrewriteseq.keywordTokens
  /**
   * The second component of the spec pair is left out when its location equals ZeroLocation. For
   * example, Some((sp, isp)) with isp at ZeroLocation gives List(sp), and with any other location
   * gives List(sp, isp).
   */
  override def specNamesOfRulearg = patrewriteoptspecinst match {
    case None => Nil
    case Some((sp, isp)) => if (isp.loc == ZeroLocation) List(sp) else List(sp, isp)
  }
  override def theoremNamesOfRulearg = List(patrewritelemmaname)
  /**
   * Locations are dropped and only the strings of the spec pair and lemma name are kept. The
   * rotate flag and the path pair pass through unchanged.
   */
  def toPatRulearg = PatRewritearg(patrewriteoptspecinst.map(p => (p._1.str, p._2.str)), patrewritelemmaname.str, patrewriteseq.resseq.asInstanceOf[Seq], patrewritesulist.respatsubstlist, patrewriterotatep, patrewritepathsplus) 
  /**
   * The sequent's pre-expressions come first, followed by the substitution's.
   */
  override lazy val getAllPreExprs = patrewriteseq.getAllPreExprs ::: patrewritesulist.getAllPreExprs 
}

/**
 * No token method is overridden here, so keyword and label tokens come from the sequent's and
 * substitution's pre-expressions, and there are no program tokens.
 */
case class PrePatApplyLemmaarg(patapplylemmaoptspecinst : Option[(StringAndLocation, StringAndLocation)], patapplylemmaname : StringAndLocation,
                            patapplylemmaseq : PreSeq, patapplylemmasulist : PrePatSubstlist, patapplylemmaaddprecondsp : Boolean) extends PrePatRulearg {
  /**
   * Same rule as the rewrite argument: the second name is listed only when its location differs
   * from ZeroLocation.
   */
  override def specNamesOfRulearg = patapplylemmaoptspecinst match {
    case None => Nil
    case Some((sp, isp)) => if (isp.loc == ZeroLocation) List(sp) else List(sp, isp)
  }
  override def theoremNamesOfRulearg = List(patapplylemmaname)
  def toPatRulearg = PatApplyLemmaarg(patapplylemmaoptspecinst.map(p => (p._1.str, p._2.str)), 
		  					  patapplylemmaname.str, patapplylemmaseq.resseq.asInstanceOf[Seq], 
		  					  patapplylemmasulist.respatsubstlist, patapplylemmaaddprecondsp)
  override lazy val getAllPreExprs = patapplylemmaseq.getAllPreExprs ::: patapplylemmasulist.getAllPreExprs
}

case class PrePatProoflemmaarg(patthetreepath : List[Int], patthesubstlist : PrePatSubstlist) extends PrePatRulearg {
  /**
   * The tree path passes through unchanged, and only the substitution list is resolved.
   */
  def toPatRulearg = PatProoflemmaarg(patthetreepath, patthesubstlist.respatsubstlist)
  override lazy val getAllPreExprs = patthesubstlist.getAllPreExprs
}

case class PrePatExrarg(patexrpos : Fmapos, patexrquant : PrePatQuantinput) 
  extends PrePatRulearg {
  /**
   * The quantifier input converts itself through toPatQuantinput, and the position is kept as
   * given.
   */
  def toPatRulearg = PatExrarg(patexrpos, patexrquant.toPatQuantinput)
  override lazy val getAllPreExprs = patexrquant.getAllPreExprs
}
