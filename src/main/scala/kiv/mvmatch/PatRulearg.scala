/*
 * Represents rule arguments at the pattern level. One base trait declares an accessor for every
 * field any argument might carry, and each accessor throws a Typeerror by default. Each case class
 * turns its constructor fields into overrides of the matching accessors. Code holding a PatRulearg
 * reads fields through the trait, so asking a variant for a field it lacks fails at runtime with a
 * message naming the concrete class. The flags patlemmaargp, patfulllemmaargp and patrulearglistp
 * default to false, letting callers test the shape before reading fields.
 */
package kiv.mvmatch

import kiv.command._
import kiv.expr.Op
import kiv.proof._
import kiv.rule._
import kiv.signature._
import kiv.util._

/**
 * Mixes in the signature, matching, pattern and match-application traits, so each case class below
 * gets that behaviour without defining it itself.
 */
trait PatRulearg extends KivType with CurrentsigPatRulearg with PatMatchingPatRulearg with PatternsPatRulearg with ApplyPatMatchPatRulearg {
  /**
   * The message is built from simpleClassName plus the accessor name. For example,
   * PatTermarg(t).patthevar throws a Typeerror whose single message is simpleClassName followed by
   * ".patthevar undefined".
   */
  def patapplylemmaoptspecinst: Option[(String, String)] =
    throw Typeerror ( List( simpleClassName + ".patapplylemmaoptspecinst undefined"))
  def patapplylemmaname: String =
    throw Typeerror ( List( simpleClassName + ".patapplylemmaname undefined"))
  def patapplylemmaseq: Seq =
    throw Typeerror ( List( simpleClassName + ".patapplylemmaseq undefined"))
  def patapplylemmasulist: PatSubstlist =
    throw Typeerror ( List( simpleClassName + ".patapplylemmasulist undefined"))
  def patapplylemmaaddprecondsp: Boolean =
    throw Typeerror ( List( simpleClassName + ".patapplylemmaaddprecondsp undefined"))
  def patrewriteoptspecinst: Option[(String, String)] =
    throw Typeerror ( List( simpleClassName + ".patrewriteoptspecinst undefined"))
  def patrewritelemmaname: String =
    throw Typeerror ( List( simpleClassName + ".patrewritelemmaname undefined"))
  def patrewriteseq: Seq =
    throw Typeerror ( List( simpleClassName + ".patrewriteseq undefined"))
  def patrewritesulist: PatSubstlist =
    throw Typeerror ( List( simpleClassName + ".patrewritesulist undefined"))
  def patrewriterotatep: Boolean =
    throw Typeerror ( List( simpleClassName + ".patrewriterotatep undefined"))
  /**
   * Pairs a list of tree paths, each a List[Int], with a Boolean. Only PatRewritearg overrides it,
   * so on every other variant it throws.
   */
  def patrewritepathsplus: (List[List[Int]], Boolean) =
    throw Typeerror ( List( simpleClassName + ".patrewritepathsplus undefined"))
  def pattherulearg: PatRulearg =
    throw Typeerror ( List( simpleClassName + ".pattherulearg undefined"))
  def patthefmapos: Fmapos =
    throw Typeerror ( List( simpleClassName + ".patthefmapos undefined"))
  def pattheterm: PatExpr =
    throw Typeerror ( List( simpleClassName + ".pattheterm undefined"))
  def patthevar: PatExpr =
    throw Typeerror ( List( simpleClassName + ".patthevar undefined"))
  def patthevarlist: List[PatExpr] =
    throw Typeerror ( List( simpleClassName + ".patthevarlist undefined"))
  def pattherulearglist: List[PatRulearg] =
    throw Typeerror ( List( simpleClassName + ".pattherulearglist undefined"))
  def patthetermlist: List[PatExpr] =
    throw Typeerror ( List( simpleClassName + ".patthetermlist undefined"))
  def patthefmalist: List[PatExpr] =
    throw Typeerror ( List( simpleClassName + ".patthefmalist undefined"))
  def pattheprog: PatPExpr =
    throw Typeerror ( List( simpleClassName + ".pattheprog undefined"))
  def patindtype: Inductiontype =
    throw Typeerror ( List( simpleClassName + ".patindtype undefined"))
  def patprecond: PatExpr =
    throw Typeerror ( List( simpleClassName + ".patprecond undefined"))
  def patpostcond: PatExpr =
    throw Typeerror ( List( simpleClassName + ".patpostcond undefined"))
  def patindvar: PatExpr =
    throw Typeerror ( List( simpleClassName + ".patindvar undefined"))
  def patindsubst: PatSubstlist =
    // Returns a PatSubstlist. Of the case classes here, only PatIndhyparg supplies it.
    throw Typeerror ( List( simpleClassName + ".patindpatsubst undefined"))
  def patindpred: Op =
    throw Typeerror ( List( simpleClassName + ".patindpred undefined"))
  def patthelemmaname: String =
    throw Typeerror ( List( simpleClassName + ".patthelemmaname undefined"))
  def patthetreepath: List[Int] =
    throw Typeerror ( List( simpleClassName + ".patthetreepath undefined"))
  def patthefma: PatExpr =
    throw Typeerror ( List( simpleClassName + ".patthefma undefined"))
  def patthesubstlist: PatSubstlist =
    throw Typeerror ( List( simpleClassName + ".patthesubstlist undefined"))
  def patexrpos: Fmapos =
    throw Typeerror ( List( simpleClassName + ".patexrpos undefined"))
  def patexrquant: PatQuantinput =
    throw Typeerror ( List( simpleClassName + ".patexrquant undefined"))
  def patthename: String =
    throw Typeerror ( List( simpleClassName + ".patthename undefined"))
  def patnamefmaposargname: String =
    throw Typeerror ( List( simpleClassName + ".patnamefmaposargname undefined"))
  def patvarwithvarseqsvar: PatExpr =
    throw Typeerror ( List( simpleClassName + ".patvarwithvarseqsvar undefined"))
  def patvarwithvarseqsvarseqs:  List[(PatExpr,(PatFl,PatFl))]  =
    throw Typeerror ( List( simpleClassName + ".patvarwithvarseqsvarseqs undefined"))
  /**
   * Only PatVdinductionarg supplies the integer list. Calling it on any other variant throws like
   * the other accessors.
   */
  def pattheints: List[Int] =
    throw Typeerror ( List( simpleClassName + ".pattheints undefined"))
  /**
   * Unlike the accessors above, these flags never throw, so they can be checked on any variant
   * before reading fields. Among the case classes here, only PatRulearglist changes one of them.
   */
  def patlemmaargp = false
  def patfulllemmaargp = false
  def patrulearglistp = false
}


/**
 * Overrides only patthefma. It also adds a setter for a lemma argument's substitution list, but
 * that setter always throws.
 */
case class PatFmaarg ( override val patthefma: PatExpr) extends PatRulearg {
  def patsetXlemmaargsulist(x: PatSubstlist): PatRulearg =
    throw Typeerror ( List( "PatFmaarg." + "patsetXlemmaargsulist" + " undefined") )
}

case class PatFmalistarg ( override val patthefmalist: List[PatExpr]) extends PatRulearg
case class PatProgarg ( override val pattheprog: PatPExpr) extends PatRulearg
case class PatTermarg ( override val pattheterm: PatExpr) extends PatRulearg
case class PatVararg ( override val patthevar: PatExpr) extends PatRulearg
/**
 * One constructor field each overrides patthevar and pattheterm. Readers of either accessor
 * therefore get a value instead of a Typeerror.
 */
case class PatVartermarg ( override val patthevar: PatExpr, override val pattheterm: PatExpr) extends PatRulearg
/**
 * Its patrulearglistp returns true. That is how callers tell a nested list of arguments apart
 * without catching the Typeerror from pattherulearglist.
 */
case class PatRulearglist ( override val pattherulearglist: List[PatRulearg]) extends PatRulearg {
  override def patrulearglistp = true }
case class PatTermlistarg ( override val patthetermlist: List[PatExpr]) extends PatRulearg
case class PatVarlistarg ( override val patthevarlist: List[PatExpr]) extends PatRulearg
/**
 * Wraps another PatRulearg together with a formula position, so arguments can nest. The inner
 * argument is reached through pattherulearg.
 */
case class PatFmaposargarg ( override val patthefmapos: Fmapos,
                             override val pattherulearg: PatRulearg) extends PatRulearg
case class PatFmafmaposarg (override val patthefma: PatExpr,
                            override val patthefmapos: Fmapos) extends PatRulearg
/**
 * Shares patindvar with PatIndhyparg and patthefmapos with the position-carrying variants. Code
 * reading those accessors therefore accepts either class.
 */
case class PatInvariantarg (override val patindvar: PatExpr,
  override val patthefma: PatExpr, override val patthefmapos: Fmapos) extends PatRulearg
case class PatSubstlistarg (override val patthesubstlist: PatSubstlist) extends PatRulearg
case class PatVdinductionarg (override val patthesubstlist: PatSubstlist,
                              override val pattheints: List[Int]) extends PatRulearg
/**
 * Carries six fields, each exposed through its own accessor: induction type, pre- and
 * postcondition, induction variable, substitution list and an Op.
 */
case class PatIndhyparg (override val patindtype: Inductiontype,
                         override val patprecond: PatExpr, override val patpostcond: PatExpr,
                         override val patindvar: PatExpr, override val patindsubst: PatSubstlist,
                         override val patindpred: Op )extends PatRulearg
/**
 * Keeps the rewrite fields under their own patrewrite-prefixed accessors rather than sharing the
 * lemma-name or substitution accessors. The rotate flag and the paths pair are specific to this
 * variant.
 */
case class PatRewritearg (override val patrewriteoptspecinst: Option[(String, String)],
                          override val patrewritelemmaname: String,
                          override val patrewriteseq: Seq,
                          override val patrewritesulist: PatSubstlist,
                          override val patrewriterotatep: Boolean,
                          override val patrewritepathsplus: (List[List[Int]], Boolean)) extends PatRulearg
/**
 * Mirrors PatRewritearg's first four fields under patapplylemma-prefixed names. In place of the
 * rotate flag and paths, it holds a single Boolean read through patapplylemmaaddprecondsp.
 */
case class PatApplyLemmaarg (override val patapplylemmaoptspecinst: Option[(String, String)],
                             override val patapplylemmaname: String,
                             override val patapplylemmaseq: Seq,
                             override val patapplylemmasulist: PatSubstlist,
                             override val patapplylemmaaddprecondsp: Boolean) extends PatRulearg
/**
 * Pairs a tree path with a substitution list. patthesubstlist is shared with PatSubstlistarg and
 * PatVdinductionarg.
 */
case class PatProoflemmaarg (override val patthetreepath: List[Int],
                             override val patthesubstlist: PatSubstlist) extends PatRulearg
/**
 * Holds a formula position and a PatQuantinput. These are reachable only through patexrpos and
 * patexrquant, which no other variant here overrides.
 */
case class PatExrarg (override val patexrpos: Fmapos,
                      override val patexrquant: PatQuantinput) extends PatRulearg
