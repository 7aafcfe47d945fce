/*
 * Rule argument bundling an Xov variable, a Gen and a list of (Xov, Seq) pairs; it answers
 * vargenwithvarseqsargp true and hands printing to Prepenv.prep_vargenwithvarseqsarg.
 */
package kiv.rule

import kiv.expr.Xov
import kiv.printer.{Prepenv, Prepobj}
import kiv.spec.Gen
import kiv.proof.Seq




case class VarGenwithvarseqsarg(override val varwithvarseqsvar : Xov,override val thegen : Gen,override val varwithvarseqsvarseqs : List[(Xov, Seq)]) extends
       Rulearg  {
 override def vargenwithvarseqsargp = true

 override def prep(container:Any, pos:Int, pe : Prepenv) : Prepobj = pe.prep_vargenwithvarseqsarg(container, pos, this)

}
