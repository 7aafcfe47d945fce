/*
 * A Signature holds five lists of declared entries (sorts, operations, procedures, variables and
 * partial operations) and works on them one list at a time. Union, difference, intersection and
 * duplicate search pair each list with the matching list of the other signature through a
 * Primitive helper. Conversion methods feed every entry into a Currentsig symbol table, and addsig
 * registers the entries through DefNewSig. The mapping and morphism methods rename every list,
 * then sort the renamed operations again into constants, functions and predicates by their new
 * types.
 */
package kiv.signature

import kiv.expr._
import kiv.expr.OpXovConstrs.mkcachedxov
import kiv.util._
import kiv.util.ScalaExtensions._
import kiv.printer.{Prepobj, Prepenv}
import kiv.spec._
import kiv.prog.Proc
import scala.collection.mutable.HashSet 
import kiv.latex.LatexSpecificationSignature

/**
 * poplist is kept apart from oplist, so total and partial operations are stored, combined and
 * filtered separately.
 */
case class Signature(sortlist: List[TyCo], oplist: List[Op], proclist: List[Proc],
                     varlist: List[Xov], poplist: List[Op])
              extends KivType with LatexSpecificationSignature
                              with SignatureFctSignature
                              with MorphismFctSignature
                              with CheckInstspecSignature
                              with CheckRenactspecSignature
                              with ApplyMappingSignature
                              with ApplyMorphismSignature
                              with CheckSigSignature {

  /**
   * Constants are the operations whose type is not a function type; fctlist and prdlist instead
   * select by the fctp and prdp flags.
   */
  def constlist: List[Op] = oplist.filterNot(x => x.typ.funtypep)
  def fctlist: List[Op] = oplist filter (_.fctp)
  def prdlist: List[Op] = oplist filter (_.prdp)
  
  // Prepare print-function
  
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = pe.prep_signature(container, pos, this)

  /**
   * Registers the entries in the order sorts, operations, procedures, variables, partial
   * operations, and throws Signatureerror carrying every returned message if any are reported.
   */
  def addsig(): Unit = {
    val errmsgs = DefNewSig.add_current_entries(sortlist ::: oplist ::: proclist ::: varlist ::: poplist); 
    if(errmsgs.nonEmpty)
      throw new Signatureerror(errmsgs)
  }
  
  /**
   * A partial operation counts as a partial function whenever it is not a predicate.
   */
  def partialfctlist: List[Op] = poplist filter (x => !x.prdp)
  def partialprdlist: List[Op] = poplist filter (_.prdp)

  // Set Operations
  
  def rawsignature_union(sig2: Signature): Signature =
    // Each of the five lists is combined only with its counterpart in sig2.
    Signature (Primitive.detunion_eq(sortlist, sig2.sortlist), 
               Primitive.detunion_eq(oplist, sig2.oplist),
               Primitive.detunion_eq(proclist, sig2.proclist),
               Primitive.detunion_eq(varlist, sig2.varlist),
               Primitive.detunion_eq(poplist, sig2.poplist))

  /**
   * Subtracts list by list, so an operation in sig2.oplist leaves a partial operation in this
   * poplist untouched.
   */
  def rawsignature_difference(sig2: Signature): Signature = {
    // removes variables !!
    val popdiff = Primitive.detdifference_eq(poplist, sig2.poplist)
    
    Signature (Primitive.detdifference_eq(sortlist, sig2.sortlist),
               Primitive.detdifference_eq(oplist, sig2.oplist),
               Primitive.detdifference_eq(proclist, sig2.proclist),
               Primitive.detdifference_eq(varlist, sig2.varlist),
               popdiff)
  }
  
  /**
   * Matches by symbol only, across kinds: a symbol in sigsyms2 removes every sort, operation,
   * procedure, variable or partial operation with that symbol, whatever its type.
   */
  def sigsym_difference(sigsyms2: List[Symbol]): Signature = {
    // removes variables !!
    val popdiff = poplist filterNot (x => sigsyms2.contains(x.opsym))

    Signature (sortlist filterNot (x => sigsyms2.contains(x.sortsym)),
               oplist filterNot (x => sigsyms2.contains(x.opsym)),
               proclist filterNot (x => sigsyms2.contains(x.procsym)),
               varlist filterNot (x => sigsyms2.contains(x.xovsym)),
               popdiff)
  }
  
  /**
   * Variables are removed by comparing their prefix variable against sig2's variables, through the
   * companion helper, not by equality.
   */
  def rawsignature_differencermvars(sig2: Signature): Signature = {
    // removes variables !!

    val popdiff = Primitive.sdetdifference(poplist, sig2.poplist)

    Signature (Primitive.sdetdifference(sortlist, sig2.sortlist), 
               Primitive.sdetdifference(oplist, sig2.oplist),
               Primitive.sdetdifference(proclist, sig2.proclist),
               Signature.sdetdifferencevars(varlist, sig2.varlist),
               popdiff)
  }

  def rawsignature_intersection(sig2: Signature): Signature = {
    // removes variables !!
    val popint = Primitive.detintersection_eq(poplist, sig2.poplist)
    // Intersects each list with its counterpart in sig2.
    Signature (Primitive.detintersection_eq(sortlist, sig2.sortlist), 
               Primitive.detintersection_eq(oplist, sig2.oplist),
               Primitive.detintersection_eq(proclist, sig2.proclist),
               Primitive.detintersection_eq(varlist, sig2.varlist),
               popint)
  }

  // Helper Functions
  
  def toCurrentsig: Currentsig = {
    // Builds a fresh table and adjoins each entry under its own symbol, in the order sorts,
    // operations, procedures, variables, partial operations.
    val sht = Currentsig.empty_currentsig
    for(x <- sortlist) Currentsig.cursig_adjoin(x.sortsym, x, sht)
    for(x <- oplist) Currentsig.cursig_adjoin(x.opsym, x, sht)
    for(x <- proclist) Currentsig.cursig_adjoin(x.procsym, x, sht)
    for(x <- varlist) Currentsig.cursig_adjoin(x.xovsym, x, sht)
    for(x <- poplist) Currentsig.cursig_adjoin(x.opsym, x, sht)
    sht }

  /**
   * Each flexible variable also contributes a copy named in lowercase with the same type, made
   * with flag false, so a flexible X adds an x; entries are added without checks.
   */
  def toCurrentsigWithKeepUnchecked: Currentsig = {
    val csig = GlobalSig.empty_sig
    val xvarlist = varlist flatMap (x =>
      if(x.flexiblep) {
        val dwnsym = Symbol(x.xovsym.name.toLowerCase);
        val dwnx = mkcachedxov(dwnsym, x.typ, false)
        Some(dwnx) } 
      else None) 
    DefNewSig.add_csig_entries_unchecked((sortlist:::oplist:::proclist:::varlist:::xvarlist:::poplist), csig)
    csig }
  
  /**
   * Same as toCurrentsigWithKeepUnchecked, except that entries go through the checked
   * add_csig_entries.
   */
  def toCurrentsigWithKeep: Currentsig = {
    val csig = GlobalSig.empty_sig
    val xvarlist = varlist flatMap (x =>
      if(x.flexiblep) {
        val dwnsym = Symbol(x.xovsym.name.toLowerCase);
        val dwnx = mkcachedxov(dwnsym, x.typ, false)
        Some(dwnx) } 
      else None) 
    DefNewSig.add_csig_entries((sortlist:::oplist:::proclist:::varlist:::xvarlist:::poplist), csig)
    csig }
  
  /**
   * Keeps every list but drops all variables.
   */
  def novars_signature: Signature = Signature(sortlist, oplist, proclist, List[Xov](), poplist)

  /**
   * Keeps every list but drops all partial operations.
   */
  def nopartialops_signature: Signature = Signature(sortlist, oplist, proclist, varlist, List[Op]())

  /**
   * Replaces the variable list with vars and keeps the other four lists.
   */
  def replvars(vars: List[Xov]): Signature = Signature(sortlist, oplist, proclist, vars, poplist)

  // Remove Keeped Entries

  def remove_kept_signature: Signature = {
    // Drops every entry whose keep flag is set in GlobalSig.
    val popnotkept = poplist.filterNot(pop => GlobalSig.entry_has_keepflag(pop) )
    Signature(sortlist.filterNot(so => GlobalSig.entry_has_keepflag(so) ),
              oplist.filterNot(op => GlobalSig.entry_has_keepflag(op) ),
              proclist.filterNot(pc => GlobalSig.entry_has_keepflag(pc) ), 
              varlist.filterNot(va => GlobalSig.entry_has_keepflag(va) ), 
              popnotkept) }

  /**
   * Differs from remove_kept_signature only for variables, whose keep flag is read from their
   * prefix variable.
   */
  def remove_kept_signaturermvars: Signature = {
    val popnotkept = poplist.filterNot(pop => GlobalSig.entry_has_keepflag(pop) )
    Signature(sortlist.filterNot(so => GlobalSig.entry_has_keepflag(so) ),
              oplist.filterNot(op => GlobalSig.entry_has_keepflag(op) ),
              proclist.filterNot(pc => GlobalSig.entry_has_keepflag(pc) ), 
              varlist.filterNot(va => GlobalSig.entry_has_keepflag(GlobalSig.prefixvar(va)) ), 
              popnotkept) }

  // Mapping & morphism

  //"Applies a mapping to a raw signature, where it is not assured that
  //the resulting functions and predicates are correct. Instead, this
  //is checked here."
  def apply_mapping_raw(mapping: Mapping): Signature = {
    // Renaming may turn one operation into zero or more operations, hence the FlatMap; a fresh
    // Morphism is built from symrenlist for each list.
    val specconsts = Primitive.FlatMap((x: Op) => x.apply_extmorphism_op(new Morphism(mapping.symrenlist)),
                                       constlist)
    val specfcts = Primitive.FlatMap((x: Op) => x.apply_extmorphism_op(new Morphism(mapping.symrenlist)),
                                     fctlist)
    val specprds = Primitive.FlatMap((x: Op) => x.apply_extmorphism_op(new Morphism(mapping.symrenlist)),
                                     prdlist)
    // Renamed constants that gained a function type leave this list and are sorted into functions
    // or predicates below.
    val realconsts = specconsts.filterNot (x => x.typ.funtypep)
    // Functions keep their place unless their result is now the bool type; constants that became
    // functions with a non-bool result join them; bool is compared by reference (eq).
    val realfcts = Primitive.detunion_eq(specfcts.filterNot (x => (x.typ.typ eq GlobalSig.bool_type)),
                                         specconsts.filterNot(x => (!x.typ.funtypep || (x.typ.typ eq GlobalSig.bool_type))))
    // Predicates gather renamed predicates, functions whose result became bool, and constants that
    // became bool-valued functions.
    val realprds = Primitive.detunion_eq(Primitive.detunion_eq(specprds, (specfcts.filter (x => (x.typ.typ eq GlobalSig.bool_type)))),
                                         specconsts.filterNot(x => (!x.typ.funtypep || (x.typ.typ ne GlobalSig.bool_type))))
    // Each sort is mapped through sortmap as a polysort, and every sort occurring in the resulting
    // types is collected, so one sort can yield several.
    Signature(Primitive.detunionmap_eq((so: TyCo) =>
                                         Primitive.detunionmap_eq((x:Type) => x.sorts_of_type,
                                                                  (so.toPolysort.ap_hmap (mapping.sortmap))),
                                       sortlist),
              realconsts ::: realfcts ::: realprds,
              proclist map (x => x.ap_morphism (new Morphism(mapping.symrenlist))),
              Primitive.FlatMap((x: Xov) => x.apply_extmorphism_xov(new Morphism(mapping.symrenlist)), varlist),
              Primitive.FlatMap((x: Op) => x.apply_extmorphism_op(new Morphism(mapping.symrenlist)), poplist)) }

  def apply_morphism_raw(morphism: Morphism): Signature = {
    // Only results that are Op instances are kept; other results of the renaming are dropped.
    val newoplist = (oplist.map(_.ap_morphism_op_numok (morphism))).filterType[Op]
    // Operations are reordered as constants, then functions, then predicates, by their flags after
    // renaming.
    Signature(sortlist.foldLeft(List[TyCo]())((sos, x) => Primitive.detunion_eq(sos, (x.toPolysort.ap_morphism (morphism)).sorts_of_type)),
              newoplist.filter(_.constp) ::: newoplist.filter(_.fctp) ::: newoplist.filter(_.prdp),
              proclist.map(_.ap_morphism(morphism)),
              varlist.map(_.ap_morphism_xov(morphism)),
              poplist.map(_.ap_morphism_op(morphism))) }

  /**
   * Reports the repeated entries of each list separately.
   */
  def signature_duplicates: Signature = 
    Signature(Primitive.get_duplicates_eq(sortlist), 
              Primitive.get_duplicates_eq(oplist),
              Primitive.get_duplicates_eq(proclist),
              Primitive.get_duplicates_eq(varlist),
              Primitive.get_duplicates_eq(poplist))
}

object Signature {
  /**
   * The empty signature, with all five lists empty.
   */
  val empty_signature = Signature(Nil, Nil, Nil, Nil, Nil)

  // drops the variables of li1 whose prefix variable occurs in li2
  def sdetdifferencevars(li1: List[Xov], li2: List[Xov]): List[Xov] =
    // An empty li2 returns li1 as it is; otherwise li2 is put into a hash set so each prefix
    // lookup is a hash test, not a list scan.
    if (li2.isEmpty) li1
    else { val li2set = new HashSet[Xov] ++= li2
           Primitive.sfilterNot(li1, ((x: Xov) => li2set.contains(GlobalSig.prefixvar(x)))) }
}
