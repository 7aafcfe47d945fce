/*
 * Maps proof sequents under a Sigmap. Antecedent and succedent formulas each map to one formula.
 * If the first succedent formula was an equation, or an implication ending in one, that became a
 * conjunction, one sequent per conjunct is returned. apply_hmap adds restrictions of free
 * variables for full mappings. apply_mapping_seq_ext removes program operations, builds the Sigmap
 * and returns it with the sequents.
 */
package kiv.spec

import kiv.expr._
import kiv.expr.FormulaPattern.Imp
import kiv.spec.ApplyMapping._
import kiv.proof.{TreeConstrs,Seq}
import kiv.signature.GlobalSig
import kiv.util.Primitive._

trait ApplyMappingSeq { this : Seq =>

  def ap_simplehmap(hmap : Sigmap) : List[Seq] = {
    val sant0 = smapcar((x:Expr) => x.ap_simplehmap_fma(hmap))(ant)
    // When anything changed, antecedent formulas that mapped to true are dropped.
    val sant = if(ant eq sant0) ant else sant0.filterNot(_.truep)
    val ssuc0 = smapcar((x:Expr) => x.ap_simplehmap_fma(hmap))(suc)
    val ssucs =
      if(suc eq ssuc0) List(suc)
      else {
        val sphi = ssuc0.head
        val phi = suc.head
        val rest = ssuc0.tail
        // Succedent a = b mapped to a1 = b1 & a2 = b2 gives two sequents, one for each equation
        // followed by the rest; c -> a = b mapped to c' -> (e1 & e2) gives c' -> e1 and c' -> e2.
        val sphis =
          if(phi.app && phi.fct.eqopp && sphi.conp) sphi.split_conjunction
          else if (phi.impp && phi.fma2.app && phi.fma2.fct.eqopp &&
            sphi.impp && sphi.fma2.conp)
            for(sphi2 <- sphi.fma2.split_conjunction) yield Imp(sphi.fma1, sphi2)
          else List(sphi)
        for(a_sphi <- sphis) yield (a_sphi :: rest)
      }
    if(ant==sant && List(suc)==ssucs) List(this)
    else for(ssuc <- ssucs) yield TreeConstrs.mkseq(sant, ssuc)
  }

  def ap_hmap(hmap : Sigmap) : List[Seq] = {
    val sant0 = smapcar((x:Expr) => x.ap_hmap_fma(hmap))(ant)
    // The antecedent is compared by equality here rather than by reference as in ap_simplehmap.
    val sant = if(ant==sant0) ant else sant0.filterNot(_.truep)
    val ssuc0 = smapcar((x:Expr) => x.ap_hmap_fma(hmap))(suc)
    val ssucs =
      if(suc eq ssuc0) List(suc)
      else {
        val sphi = ssuc0.head
        val phi = suc.head
        val rest = ssuc0.tail
        val sphis =
          if(phi.app && phi.fct.eqopp && sphi.conp) sphi.split_conjunction
          else if (phi.impp && phi.fma2.app && phi.fma2.fct.eqopp &&
            sphi.impp && sphi.fma2.conp)
            for(sphi2 <- sphi.fma2.split_conjunction) yield Imp(sphi.fma1, sphi2)
          else List(sphi)
        for(a_sphi <- sphis) yield (a_sphi :: rest)
      }
    if(ant==sant && List(suc)==ssucs) List(this)
    else for(ssuc <- ssucs) yield TreeConstrs.mkseq(sant, ssuc)
  }

  /*Maps the sequent; for non-simple mappings the restrictions of the mapped free variables
   are added to the antecedent.*/
  def apply_hmap(hmap : Sigmap, simple : Boolean) : List[Seq] =
    // Full mappings get one restriction per free variable of this sequent, with true ones removed,
    // prepended to the antecedent of every resulting sequent.
    if(simple) this.ap_simplehmap(hmap) else {
      val reswithoutrestrs = this.ap_hmap(hmap)
      val fvars = free
      val restrs = remove(GlobalSig.true_op,
        for(v <- fvars) yield restr_for_type(v.typ, Some((v,hmap.varmap(v))), hmap))
      if(restrs.isEmpty) reswithoutrestrs
      else for(resseq <- reswithoutrestrs) yield TreeConstrs.mkseq(restrs ::: resseq.ant, resseq.suc)
    }

  def apply_mapping_seq_intern(mapping:Mapping, genvars : List[Xov], actvars : List[Xov], proofobl : Boolean) =
    // Keeps only the sequents and drops the Sigmap returned with them.
    apply_mapping_seq_ext(mapping, genvars, actvars, proofobl)._1

  def apply_mapping_seq_ext(mapping:Mapping, genvars : List[Xov], actvars : List[Xov], proofobl : Boolean) = {
    val simple = is_simple_mapping(mapping.extsymmaplist, mapping.progopli)
    val obj = RemoveProgops.removeProgopsSeq(this, genvars, mapping.progopli)
    // Proof obligations build their Sigmap with toSigMap_proofobl, axioms with toSigMap.
    val hmap = if (proofobl) mapping.toSigMap_proofobl(obj.allvars, genvars, actvars)
               else mapping.toSigMap(obj.allvars, genvars, actvars)
    val m = mapping.varmapli.flatMap(_.mapvarlist) ::: actvars
    val res = obj.apply_hmap(hmap, simple)
    (res, hmap)
  }

  def apply_mapping_axiom(mapping : Mapping, genvars : List[Xov], actvars : List[Xov])  = {
      val res=apply_mapping_seq_intern(mapping, genvars, actvars, false)
      res
    }

  def apply_mapping_proofobl(mapping : Mapping, genvars : List[Xov], actvars : List[Xov]) = {
      val res=apply_mapping_seq_intern(mapping, genvars, actvars, true)
      res
    }

}
