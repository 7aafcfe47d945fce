/*
 * Holds the data for applying a lemma: an optional string pair, the lemma name, a Seq, an
 * instantiation list and a precondition flag. It answers the Rulearg queries for its kind with
 * itself and true, and it delegates printing to the Prepenv. It can also move its lemma data into
 * a rewrite argument of either kind.
 */
package kiv.rule

import kiv.instantiation.Instlist
import kiv.printer.{Prepenv, Prepobj}
import kiv.proof._


case class ApplyLemmaarg(override val applylemmaoptspecinst : Option[(String,String)], override val applylemmaname : String, override val applylemmaseq : Seq,
                         override val applylemmainst : Instlist, override val applylemmaaddprecondsp : Boolean)
  extends Rulearg {
  override def toApplyLemmaarg = this
  override def applylemmaargp = true
  override def prep(container : Any, pos : Int, pe : Prepenv): Prepobj = pe.prep_applylemmaarg(container, pos, this)

  // keeps the rewrite-specific settings of oldrwarg, takes the lemma data from this argument
  def toRewritearg(oldrwarg : Rulearg) : Rulearg = oldrwarg match {
    // The first four fields are passed by position, so the new argument takes this argument's
    // string pair, name, Seq and instantiation list.
    case oldrwarg : Rewritearg => Rewritearg(applylemmaoptspecinst, applylemmaname, applylemmaseq, applylemmainst,
                                             oldrwarg.rewriterotatep, oldrwarg.rewritepathsplus)
    // All five ACI-specific settings of the old argument carry over unchanged.
    case oldrwarg : ACIRewritearg => ACIRewritearg(applylemmaoptspecinst, applylemmaname, applylemmaseq, applylemmainst,
                                                   oldrwarg.rewriteinstlhs, oldrwarg.rewriterestlhs, oldrwarg.rewritesimps,
                                                   oldrwarg.rewriterotatep, oldrwarg.rewritepathsplus)
    case _ => ???
  }
}
