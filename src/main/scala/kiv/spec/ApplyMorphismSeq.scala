/*
 * Renames both sides of a sequent, returning this when smapcar hands back the same ant and suc
 * lists. apply_morphism and apply_morphism_axiom wrap this in orl with an alternative that throws
 * a Typeerror naming the sequent or axiom case.
 */
package kiv.spec

import kiv.expr.Expr
import kiv.proof.{Seq, TreeConstrs}
import kiv.signature.Currentsig
import kiv.util.Basicfuns._
import kiv.util.Primitive._

trait ApplyMorphismSeq { this:Seq =>
  def ap_morphism(morphism: Morphism): Seq ={
    val Seq(ant,suc) = this
    val (sant,ssuc) = (smapcar({ (x: Expr) =>x.ap_morphism(morphism)},ant),smapcar({ (x: Expr) =>x.ap_morphism(morphism)},suc))
    if(this.ant.eq(sant) && this.suc.eq(ssuc)) this
    else TreeConstrs.mkseq(sant,ssuc) }

  def apply_morphism(morphism: Morphism): Seq = {
    orl(()=>ap_morphism(morphism),
         ()=>throw kiv.util.Typeerror(List("failure in apply-morphism-on-seq"))) }

  def apply_morphism_axiom(morphism: Morphism): Seq = {
    orl(()=>ap_morphism(morphism),
         ()=>throw kiv.util.Typeerror(List("failure in apply-morphism-on-axiom"))) }

  /**
   * Asks currentsig whether the sequent fits csig and applies the returned morphism, if any,
   * alongside the flag.
   */
  def try_to_adjust_to_cursig(csig:Currentsig) : (Boolean,Option[Morphism],Seq) = {
    val (sigokp,optmorphism) = currentsig.objcsig_over_csigp_morph(csig)
    (sigokp, optmorphism, if(!optmorphism.isEmpty) this.ap_morphism(optmorphism.get) else this) }
}
