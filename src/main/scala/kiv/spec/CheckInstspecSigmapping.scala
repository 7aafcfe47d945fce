/*
 * Queries and builders over a signature mapping's five lists of sort, op, proc, var and pop maps.
 * The domain and codomain collect the source and target symbols into signatures. The other methods
 * add identity maps for a signature, concatenate two mappings, flatten the maps into one list, or
 * drop maps that leave a symbol unchanged.
 */
package kiv.spec

import kiv.expr._
import kiv.signature._
import kiv.module._
import kiv.util._

trait CheckInstspecSigmapping { this : Sigmapping =>

  // Attribute sigmapping_domain (Query)
  def sigmapping_domain : Signature = {
    Signature(sigmap_sortmaps map (_.sort),
      sigmap_opmaps map (_.op),
      sigmap_procmaps map (_.proc),
      sigmap_varmaps map (_.vari),
      sigmap_popmaps map (_.op))
  }

  // Attribute sigmapping_codomain (Query)
  def sigmapping_codomain : Signature = {
    // Op and pop targets that are expressions add their current signature, which is merged in
    // afterwards. Targets that are procedures go to codprocs instead.
    val cursigcodops = Primitive.FlatMap((em : Symmap) =>
      Primitive.FlatMap((x : Exprorproc) => if (x.isexprp) List(x.expr.currentsig) else Nil,
        em.mapexprorproclist),
      sigmap_opmaps ::: sigmap_popmaps)
    val codsorts = Primitive.FlatMap((sm : Symmap) => Primitive.FlatMap((t : Type) => t.sorts_of_type, sm.maptypelist), sigmap_sortmaps)
    val codprocs = (sigmap_procmaps map (_.mapproc)) ::: Primitive.FlatMap((em : Symmap) =>
      Primitive.FlatMap((x : Exprorproc) => if (x.isexprp) Nil else List(x.proc),
        em.mapexprorproclist),
      sigmap_opmaps ::: sigmap_popmaps)
    val codvars = sigmap_varmaps.
      foldLeft[List[Xov]](Nil)((vs, vm) =>
      Primitive.sdetunion(vs, vm.mapvarlist))
    val initsig = Signature(codsorts, Nil, codprocs, codvars, Nil)
    val ressig = cursigcodops.foldLeft(initsig)((sig, csig) => sig.rawsignature_union(csig.toSig))
    ressig.novars_signature
  }

  // Attribute sigmapping_add_idrenamed (Constructor)
  def sigmapping_add_idrenamed(sig : Signature) : Sigmapping =
    // Every symbol of sig maps to itself, and sort maps use true as both restriction and equality.
    // This is the shape that sigmapping_remove_if_idrenamed later removes again.
    Sigmapping(sigmap_sortmaps:::(sig.sortlist map (x => {
      val polysort = x.toPolysort
      MappingConstrs.mksortmap(polysort, None, List(polysort), GlobalSig.true_op, GlobalSig.true_op, "")})),
      sigmap_opmaps ::: (sig.oplist map (x => Opmap(x, List(Isexpr(x.toInstOp)), ""))),
      sigmap_procmaps ::: (sig.proclist map (x => Procmap(x,x,""))),
      sigmap_varmaps ::: (sig.varlist map (x => Varmap(x, List(x), ""))),
      sigmap_popmaps ::: (sig.poplist map (x => Opmap(x, List(Isexpr(x.toInstOp)), ""))))

  // Attribute sigmapping_append (Binary Constructor)
  def sigmapping_append(sigMap2 : Sigmapping) : Sigmapping =
    Sigmapping (sigmap_sortmaps ::: sigMap2.sigmap_sortmaps,
      sigmap_opmaps ::: sigMap2.sigmap_opmaps,
      sigmap_procmaps ::: sigMap2.sigmap_procmaps,
      sigmap_varmaps ::: sigMap2.sigmap_varmaps,
      sigmap_popmaps ::: sigMap2.sigmap_popmaps)

  // Attribute sigmapping_to_symmaplist (Constructor)
  def sigmapping_to_symmaplist : List[Symmap] =
    // Op maps are regrouped as constants, then functions, then predicates. An op map that matches
    // none of the three tests is left out here, while the variant below keeps op maps in their
    // stored order.
    sigmap_sortmaps:::(sigmap_opmaps filter (_.op.constp)):::(sigmap_opmaps filter (_.op.fctp)):::(sigmap_opmaps filter (_.op.prdp)):::
      sigmap_procmaps:::sigmap_varmaps:::sigmap_popmaps

  // Attribute sigmapping_to_symmaplist_novars (Constructor)
  def sigmapping_to_symmaplist_novars : List[Symmap] =
    sigmap_sortmaps:::sigmap_opmaps:::sigmap_procmaps:::sigmap_varmaps:::sigmap_popmaps

  // Attribute sigmapping_remove_if_idrenamed (Constructor)
  def sigmapping_remove_if_idrenamed : Sigmapping =
    // A sort map counts as identity only when its single target is its own polysort and both
    // predicates equal true_op.
    Sigmapping(sigmap_sortmaps.filterNot(x => x.maptypelist.length == 1 &&
      x.polysort == x.maptypelist.head &&
      x.restrexpr == GlobalSig.true_op &&
      x.eqexpr == GlobalSig.true_op),
    sigmap_opmaps.filterNot(x => x.mapexprorproclist.length == 1 &&
      x.mapexprorproclist.head.isexprp &&
      x.op.toInstOp == x.mapexprorproclist.head.expr),
    sigmap_procmaps.filterNot(x => x.proc eq x.mapproc),
    sigmap_varmaps.filterNot(x => x.mapvarlist.length == 1 &&
      (x.vari eq x.mapvarlist.head) &&
        (x.vari.typ.sorts_of_type forall { so =>
          val smap = (sigmap_sortmaps find (_.sort eq so))
          smap.isEmpty ||
            (smap.get.restrexpr.truep && smap.get.eqexpr.truep)})),
    sigmap_popmaps.filterNot(x => x.mapexprorproclist.length == 1 &&
      x.mapexprorproclist.head.isexprp &&
      x.op.toInstOp == x.mapexprorproclist.head.expr))
}
