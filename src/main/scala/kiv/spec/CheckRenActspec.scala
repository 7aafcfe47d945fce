/*
 * Gives signature morphisms list-level operations and checks a renaming morphism against a
 * signature. A Sigmorphism holds five parallel lists of renamings: sorts, total operations,
 * procedures, variables and partial operations. Most Sigmorphism methods work kind by kind on
 * those lists. check_morphism_and_extend_domain validates each renaming and then splits the
 * renamings with symrenlist_to_sigmorphism. It takes their domain, rebuilds the remaining symbols
 * under the sort renamings with signature_to_idsigmorphism, and drops the unchanged ones with
 * sigmorphism_remove_if_idrenamed. The result is a morphism over the whole signature.
 */
package kiv.spec

import kiv.util._
import kiv.util.ScalaExtensions._
import kiv.prog._
import kiv.expr._
import kiv.signature.{DefNewSig, Signature, Sigmorphism, Currentsig}

trait CheckRenactspecSigmorphism {
	this: Sigmorphism =>

	/**
	 * Concatenates kind by kind with this morphism's renamings first; duplicates are kept.
	 */
	def sigmorphism_append(sigmorphism2: Sigmorphism): Sigmorphism =
    new Sigmorphism(sigmorph_sortrens:::sigmorphism2.sigmorph_sortrens,
                    sigmorph_oprens:::sigmorphism2.sigmorph_oprens,
                    sigmorph_procrens:::sigmorphism2.sigmorph_procrens,
                    sigmorph_varrens:::sigmorphism2.sigmorph_varrens,
                    sigmorph_poprens:::sigmorphism2.sigmorph_poprens)

  // Keeps renamings whose target lies in sig. A sort renaming survives only if every sort
  // occurring in its target type is in sig, e.g. a sort renamed to a type built from sorts s1 and
  // s2 needs both.
  def sigmorphism_of_codomain(sig: Signature) : Sigmorphism =
    Sigmorphism(sigmorph_sortrens.filter(sortren => sortren.rentype.sorts_of_type.forall(so => sig.sortlist.contains(so))),
		sigmorph_oprens.filter(opren => sig.oplist.contains(opren.renop)),
		sigmorph_procrens.filter(procren => sig.proclist.contains(procren.renproc)),
		sigmorph_varrens.filter(varren => sig.varlist.contains(varren.renvar)),
		sigmorph_poprens.filter(fctren => sig.poplist.contains(fctren.renop)))
	
  // Source symbols of each list, in stored order.
  def sigmorphism_domain: Signature =
    new Signature(sigmorph_sortrens.map(_.sort),
		  sigmorph_oprens.map(_.op),
		  sigmorph_procrens.map(_.proc),
		  sigmorph_varrens.map(_.vari),
		  sigmorph_poprens.map(_.op))
	
	/**
	 * Appends an identity renaming with an empty comment for every sort, operation, procedure and
	 * partial operation of sig. The variable list becomes Nil, discarding existing variable
	 * renamings too.
	 */
	def sigmorphism_add_idrenamed(sig:Signature): Sigmorphism =
    Sigmorphism(sigmorph_sortrens:::sig.sortlist.map(x=>{ val polyso = x.toPolysort; MorphismConstrs.mksortren(polyso,polyso,"") }),
                sigmorph_oprens:::sig.oplist.map(x=>Opren(x,x,"")),
                sigmorph_procrens:::sig.proclist.map(x=>Procren(x,x,"")),
		Nil,
                sigmorph_poprens:::sig.poplist.map(x=>Opren(x,x,"")))

	 
  // Keeps renamings whose source symbol lies in sig, the counterpart of sigmorphism_of_codomain.
  def sigmorphism_of_domain(sig: Signature) : Sigmorphism = {
    new Sigmorphism (sigmorph_sortrens.filter(sortren => sig.sortlist.contains(sortren.sort)),
		     sigmorph_oprens.filter(opren => sig.oplist.contains(opren.op)),
		     sigmorph_procrens.filter(procren => sig.proclist.contains(procren.proc)),
		     sigmorph_varrens.filter(varren => sig.varlist.contains(varren.vari)),
		     sigmorph_poprens.filter(fctren => sig.poplist.contains(fctren.op)))
  }
	
  // Operation renamings are regrouped as constants, then functions, then predicates. An operation
  // matching none of constp, fctp and prdp is left out.
  def sigmorphism_to_symrenlist: List[Symren] =
    sigmorph_sortrens:::sigmorph_oprens.filter(_.op.constp):::sigmorph_oprens.filter(_.op.fctp):::
    sigmorph_oprens.filter(_.op.prdp):::sigmorph_procrens:::sigmorph_varrens:::sigmorph_poprens
	 
   // Same kinds in stored order, with operations not regrouped.
   def sigmorphism_to_symrenlist_novars: List[Symren] =
     sigmorph_sortrens:::sigmorph_oprens:::sigmorph_procrens:::sigmorph_varrens:::sigmorph_poprens

  // A renaming counts as identity only when source and target are the same reference (eq). An
  // operation, variable or partial-operation entry of the wrong kind raises Typeerror instead of
  // being kept or dropped.
  def sigmorphism_remove_if_idrenamed : Sigmorphism =
    Sigmorphism(sigmorph_sortrens.filterNot(x => x.polysort eq x.rentype),
		sigmorph_oprens.filterNot(x => if(x.oprenp) x.op eq x.renop 
                                                else throw Typeerror(List("no opren in sigmorphism-remove-if-idrenamed"))),
		sigmorph_procrens.filterNot(x => x.proc eq x.renproc),
		sigmorph_varrens.filterNot(x => if(x.varrenp) x.vari eq x.renvar 
                                               else throw Typeerror(List("no varren in sigmorphism-remove-if-idrenamed"))),
		sigmorph_poprens.filterNot(x => if(x.oprenp) x.op eq x.renop 
                                               else throw Typeerror(List("no popren in sigmorphism-remove-if-idrenamed"))))

  
  // Applies Primitive.detdifference to each pair of same-kind lists.
  def sigmorphism_difference(sigmorphism2: Sigmorphism): Sigmorphism =
    Sigmorphism(Primitive.detdifference(sigmorph_sortrens, sigmorphism2.sigmorph_sortrens),
		Primitive.detdifference(sigmorph_oprens, sigmorphism2.sigmorph_oprens),
		Primitive.detdifference(sigmorph_procrens, sigmorphism2.sigmorph_procrens),
		Primitive.detdifference(sigmorph_varrens, sigmorphism2.sigmorph_varrens),
		Primitive.detdifference(sigmorph_poprens, sigmorphism2.sigmorph_poprens))

  // Sorts are collected from all target types through detunionmap_eq. Operation targets that are
  // not an Op are dropped by filterType, and partial operations contribute renpop.
  def sigmorphism_codomain: Signature =
    Signature(Primitive.detunionmap_eq((x:Type) => x.sorts_of_type, sigmorph_sortrens.map(_.rentype)),
		    sigmorph_oprens.map(_.renop).filterType[Op],
		    sigmorph_procrens.map(_.renproc),
		    sigmorph_varrens.map(_.renvar),
		    sigmorph_poprens.map(_.renpop))
}

trait CheckRenactspecMorphism {
	this: Morphism =>
	
  /** <<compose_morphism(this,mo2)>> = <<mo2>>\o <<this>> or (<<mo2>>*<<this>>)
   *  Morphisms don't operate on polytypes, therefore we use sortrens. 
   */
  def compose_morphism(mo2: Morphism) : Morphism = {
    // Each renaming of this morphism keeps its source and gets its target mapped through mo2.
    // Renamings of mo2 survive only for symbols outside this domain. Example: this renames a to b,
    // mo2 renames b to c and a to d. The result maps a to c and keeps b to c, but drops a to d.
    val symrens1=this.symrenlist
    val symrens2=mo2.symrenlist
    val mor1a = symrens1.map(sr => {
      if(sr.sortrenp) MorphismConstrs.mksortren(sr.polysort,sr.rentype.ap_morphism(mo2),sr.rencomment)
      else if(sr.oprenp) Opren(sr.op,sr.renop.ap_morphism_numop(mo2),sr.rencomment)
      else if(sr.procrenp) Procren(sr.proc,sr.renproc.ap_morphism(mo2),sr.rencomment)
      else if(sr.varrenp) Varren(sr.vari,sr.renvar.ap_morphism_xov(mo2),sr.rencomment)
      else throw Usererror(List("error compose-morphism"))})
    val dom1 = CheckRenActspec.symrenlist_to_sigmorphism(symrens1).sigmorphism_domain
    // Operation sources are tested against the constant, function and predicate lists of dom1.
    val mor2a = symrens2.filterNot(sr => 
      sr.sortrenp && dom1.sortlist.contains(sr.sort) ||
      sr.oprenp && (dom1.constlist.contains(sr.op) || dom1.fctlist.contains(sr.op) || dom1.prdlist.contains(sr.op)) ||
      sr.varrenp && dom1.varlist.contains(sr.vari) ||
      sr.procrenp && dom1.proclist.contains(sr.proc))
    MorphismConstrs.mkmorphism (mor1a:::mor2a)
   }
}

trait CheckRenactspecSignature {
	this: Signature =>

  // Identity sort renamings for all own sorts follow the given sortrens in one morphism mo. Every
  // operation, procedure and partial operation is recreated with its symbol and its mo-mapped type
  // and registered through DefNewSig.add_sig_entries.
  def signature_to_idsigmorphism(sortrens : List[Symren], actvars : List[Xov]) : Sigmorphism = {
    val new_sortrens = sortlist.map(x=>{ val polyso = x.toPolysort; MorphismConstrs.mksortren(polyso,polyso,"") })
    val mo = MorphismConstrs.mkmorphism(sortrens ::: new_sortrens)
    val op_entries = oplist.map(op => OpXovConstrs.mkcachedop(op.opsym, op.typ.ap_morphism(mo), op.prioint, None))
    val proc_entries = proclist.map(proc => new Proc(proc.procsym, proc.proctype.ap_morphism(mo), proc.determp))
    val new_ops = DefNewSig.add_sig_entries(op_entries)
    val new_procs = DefNewSig.add_sig_entries(proc_entries)
    // A partial operation also gets its domain rebuilt through apply_morphism_domain with actvars.
    // The rebuilt domain's type must equal the domain type of the mapped operation type, else
    // Typeerror.
    val new_pops = DefNewSig.add_sig_entries(poplist.map(fct => {
      val ty = fct.typ.ap_morphism(mo)
      val tty = fct.typ.tarsort_type.ap_morphism(mo)
      val newdom = fct.domain.apply_morphism_domain(fct.opsym, mo, ty, tty, actvars)
      if(!(ty.todomaintype==newdom.typ))
        throw Typeerror(List("Internal error in signature_to_idsigmorphism: Illegal partial op:"
                             +ty.pp_type + " with domain of type "+ newdom.typ))
      OpXovConstrs.mkcachedop(fct.opsym, ty, fct.prioint, Some(newdom))}))
    // Map2 pairs each original symbol with the entry at the same position of the registered list.
    // No variable renamings are produced.
    new Sigmorphism(new_sortrens,
                    Primitive.Map2((x,y) => Opren(x,y,""), oplist, new_ops),
                    Primitive.Map2((x,y) => Procren(x,y,""), proclist, new_procs),
                    Nil,
                    Primitive.Map2((x,y) => Opren(x,y,""), poplist, new_pops))}

}

trait CheckRenactspecAnydeclaration {
	this: Anydeclaration =>
		
  import Currentsig.empty_currentsig
	/**
	 * A reduced declaration has the empty current signature; any other delegates to its
	 * declprocdecl.
	 */
	def currentsig : Currentsig = if(reddeclarationp) empty_currentsig else declprocdecl.currentsig
}

object CheckRenActspec {

  /** the renamings sorted by kind: sorts, (total) operations, procedures, variables, partial operations */
  def symrenlist_to_sigmorphism(symrens: List[Symren]): Sigmorphism =
    // Extended operation renamings are classified with operations, split by partialopp, and
    // extended variable renamings join the variables. A renaming matching no test is dropped.
    Sigmorphism(symrens.filter(_.sortrenp),
                symrens.filter(sr => (sr.oprenp || sr.extoprenp) && !sr.op.partialopp),
                symrens.filter(_.procrenp),
                symrens.filter(sr => sr.varrenp || sr.extvarrenp),
                symrens.filter(sr => (sr.oprenp || sr.extoprenp) && sr.op.partialopp))

  /**
   * Checks the renamings symrens of the morphism against the signature sig (renamed symbols must
   * be in it, a renamed operation, procedure or variable must get the renamed type) and extends
   * the morphism to the whole signature: the symbols that are not renamed but whose types change
   * by the renamed sorts are renamed to the symbols of the same name with the new types. Returns
   * the extended morphism and the error messages.
   */
  def check_morphism_and_extend_domain[L](mo: Morphism, sig: Signature, symrens: List[Symren], actvars: List[Xov],
                                          optloc: Option[L]): (Morphism, List[String]) = {
    // Every renaming is checked, so all errors are reported, not only the first. An operation may
    // come from oplist or poplist. Extended operation renamings get a membership check only, with
    // no type check.
    val errs = symrens.flatMap(sr =>
      if (sr.sortrenp) (if (sig.sortlist.contains(sr.sort)) Nil else List("Renamed sort " + sr.sort.sortsym.name + " is not in the signature"))
      else if (sr.oprenp) {
        if (!sig.oplist.contains(sr.op) && !sig.poplist.contains(sr.op)) List("Renamed operation " + sr.op.opsym.name + " is not in the signature")
        else if (sr.renop.typ != sr.op.typ.ap_morphism(mo)) List("Operation " + sr.op.opsym.name + " is renamed to an operation of a wrong type")
        else Nil
      }
      else if (sr.extoprenp) (if (sig.oplist.contains(sr.op) || sig.poplist.contains(sr.op)) Nil else List("Renamed operation " + sr.op.opsym.name + " is not in the signature"))
      else if (sr.procrenp) {
        if (!sig.proclist.contains(sr.proc)) List("Renamed procedure " + sr.proc.procsym.name + " is not in the signature")
        else if (sr.renproc.proctype != sr.proc.proctype.ap_morphism(mo)) List("Procedure " + sr.proc.procsym.name + " is renamed to a procedure of a wrong type")
        else Nil
      }
      else if (sr.varrenp) {
        if (!sig.varlist.contains(sr.vari)) List("Renamed variable " + sr.vari.xovsym.name + " is not in the signature")
        else if (sr.renvar.typ != sr.vari.typ.ap_morphism(mo)) List("Variable " + sr.vari.xovsym.name + " is renamed to a variable of a wrong type")
        else Nil
      }
      else Nil)
    // With any error the morphism is returned unchanged along with the messages.
    if (errs.nonEmpty) (mo, errs)
    else {
      val dom = symrenlist_to_sigmorphism(symrens).sigmorphism_domain
      // Symbols of sig not explicitly renamed; variables are excluded.
      val rest = Signature(sig.sortlist.filterNot(dom.sortlist.contains), sig.oplist.filterNot(dom.oplist.contains),
                           sig.proclist.filterNot(dom.proclist.contains), Nil, sig.poplist.filterNot(dom.poplist.contains))
      // Rebuilds the remaining symbols under mo's sort renamings, then drops entries whose new
      // symbol is the same reference as the old one. Its sort renamings are identities, so only
      // operation, procedure and partial-operation renamings are appended.
      val ext = rest.signature_to_idsigmorphism(mo.sortrenlist, actvars).sigmorphism_remove_if_idrenamed
      val extrens = ext.sigmorph_oprens ::: ext.sigmorph_procrens ::: ext.sigmorph_poprens
      (MorphismConstrs.mkmorphism(mo.symrenlist ::: extrens), Nil)
    }
  }
}
