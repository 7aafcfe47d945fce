package kiv.signature

import kiv.expr.TyCo
import kiv.util.Primitive._

/**
 * Mixed into Signature only; the self-type gives these methods direct access to the signature's
 * field lists.
 */
trait SignatureFctSignature {
    this: Signature =>
  /* OPSOFSIG (for signature or sig)
   Returns the total list of all operator symbols in signature or sig.
   Implementation: Concatenates the contents of the oplist and poplist fields and
   returns the result.
   Syntax: signature->oplist ::: signature->poplist
   */
  def opsofsig: List[kiv.expr.Op] = oplist ::: poplist

  /* SIGSYMS (for signature or sig)
   Returns the list of all symbols introduced in signature or sig.
   Implementation: Collects the sortsyms, opsyms, procsyms and xovsyms in the respective fields
   and returns the result.
   */
  def sigsyms: List[Symbol] = sortlist.map(_.sortsym) ::: oplist.map(_.opsym) ::: proclist.map(_.procsym) ::: varlist.map(_.xovsym) ::: poplist.map(_.opsym)

  /* SIGNATURE_UNION (for signature or sig)
   Returns the union of signature signature and sig sig2. Only detectable
   redundancy is removed, i.e. all operators are included in the result signature.
   Implementation: Returns the union of all field contents.
   */
  def signature_union(sig2: Signature): Signature =
    // Each field is merged with its counterpart only, so a symbol is never moved between fields.
    // The constructor takes five lists: sorts, operators, procedures, variables and program
    // operators.
    new Signature(detunion_eq(this.sortlist, sig2.sortlist), detunion_eq(this.oplist, sig2.oplist), detunion_eq(this.proclist, sig2.proclist), detunion_eq(this.varlist, sig2.varlist), detunion_eq(this.poplist, sig2.poplist))

  /* SIGNATURE_INTERSECTION (for signature or sig)
   Returns the intersection of signature signature and sig sig2.
   Implementation: Returns the intersections of all field contents
  */
  def signature_intersection(sig2: Signature): Signature =
    new Signature(detintersection_eq(this.sortlist, sig2.sortlist), detintersection_eq(this.oplist, sig2.oplist), detintersection_eq(this.proclist, sig2.proclist), detintersection_eq(this.varlist, sig2.varlist), detintersection_eq(this.poplist, sig2.poplist))

  /* SIGNATURE_DIFFERENCE (for signature or sig)
   Difference between signature signature and sig sig2. Elements from fields in sig2
   are removed from the corresponding fields of signature.
   Implementation: Element-wise difference.
   */
  def signature_difference(sig2: Signature): Signature =
    new Signature(detdifference_eq(this.sortlist, sig2.sortlist), detdifference_eq(this.oplist, sig2.oplist), detdifference_eq(this.proclist, sig2.proclist), detdifference_eq(this.varlist, sig2.varlist), detdifference_eq(this.poplist, sig2.poplist))

  /* SIGNATURE_SUBSETP (for signature or sig)
   Tests if each field of signature signature is a subset of the corresponding field
   of sig sig2.
   Implementation: tests subsetp_eq for each field
   */
  def signature_subsetp(sig2: Signature): Boolean =
    // Operators are compared through constlist, fctlist and prdlist rather than through oplist,
    // while the other fields are compared directly.
    subsetp_eq(this.sortlist, sig2.sortlist) && subsetp_eq(this.constlist, sig2.constlist) && subsetp_eq(this.fctlist, sig2.fctlist) && subsetp_eq(this.prdlist, sig2.prdlist) && subsetp_eq(this.proclist, sig2.proclist) && subsetp_eq(this.varlist, sig2.varlist) && subsetp_eq(this.poplist, sig2.poplist)

  /* SIGNATURE_EQUALP (for signature or sig)
   Returns true if signature signature and sig sig2 have the same elements in each field.
   Implementation: Subset check in both directions.
   Syntax: signature->signature_subsetp(sig2) && sig2->signature_subsetp(signature)
   */
  def signature_equalp(sig2: Signature): Boolean =
    // Mutual inclusion per field, so two signatures whose fields list the same elements in a
    // different order compare equal.
    this.signature_subsetp(sig2) && sig2.signature_subsetp(this)

  /* SIGNATURE_WITH_ANY_SORTS
   Returns the signature-subpart of signature, where each operator, variable, or program that has
   at least one of the sorts in sorts in its type is included.
   Sortlist                    detintersection_eq(sortlist,sorts)
   Oplist                      operators whose type mentions one of sorts
   Proclist                    procedures whose proctype mentions one of sorts
   Varlist                     variables whose type mentions one of sorts
   Poplist                     program operators whose type mentions one of sorts
   */
  def signature_with_any_sorts(sorts: List[TyCo]): Signature =
    // An element is kept when any one sort of its type is in sorts. For example, with sorts =
    // [nat], an operator nat -> bool is kept. With sorts empty, sortlist, oplist, varlist and
    // poplist all come out empty.
    new Signature(detintersection_eq(sortlist, sorts), oplist.filter(op => op.typ.sorts_of_type.exists(sorts.contains)), proclist.filter(proc => proc.proctype.proctype_any_member(sorts)),
                  varlist.filter(vari => vari.typ.sorts_of_type.exists(sorts.contains)), poplist.filter(pop => pop.typ.sorts_of_type.exists(sorts.contains)))

  /* NOVARSOFSORTS_SIG (for list of sorts and signature or sig)
   Returns the signature signature with all variables removed whose type
   is contained in the list of types soli.
   */
  def novarsofsorts_sig(soli: List[kiv.expr.Type]): Signature =
    // Matches the whole type, not the sorts inside it. With soli = [nat], a variable of type nat
    // -> nat is kept.
    new Signature(sortlist, oplist, proclist, varlist.filterNot(soli contains _.typ), poplist)

  /* SIGNATURE_REMOVE_DUPLICATES (for sig or signature)
 Returns the signature where duplicate elements are removed in each signature field.
 Implementation: Applies distinct_eq to each sub-list of the sig.
 */
  def signature_remove_duplicates: Signature =
    new Signature(distinct_eq(sortlist), distinct_eq(oplist), distinct_eq(proclist), distinct_eq(varlist), distinct_eq(poplist))

  /* SIGNATURE_DISJOINTP (for signature or sig)
   This predicate is true if the signatures signature and sig2 have no symbols in common.
   Implementation: Tests disjoint_eq for each field.
   */
  def signature_disjointp(sig2: Signature): Boolean =
    // All seven fields must be pairwise disjoint, so one shared symbol in any field makes the
    // result false.
    disjoint_eq(sortlist, sig2.sortlist) && disjoint_eq(constlist, sig2.constlist) && disjoint_eq(fctlist, sig2.fctlist) && disjoint_eq(prdlist, sig2.prdlist) && disjoint_eq(proclist, sig2.proclist) &&
      disjoint_eq(varlist, sig2.varlist) && disjoint_eq(poplist, sig2.poplist)

  /* SIGNATURE_SYMBOLS (for signature or sig)
   Returns the list of all syntactically relevant symbols of signature.
   Implementation: Collects the sortsyms, opsyms, procsyms and xovsyms in the respective fields
   and returns the result.
   Syntax: signature->sortlist.map(_.sortsym) ::: signature->oplist.map(_.opsym) ::: signature->proclist.map(_.procsym) ::: signature->varlist.map(_.xovsym) ::: signature->poplist.map(_.opsym)
   */
  def signature_symbols: List[Symbol] =
    // Same symbols and order as sigsyms; duplicates across or within fields are kept.
    List(sortlist.map(_.sortsym), oplist.map(_.opsym), proclist.map(_.procsym), varlist.map(_.xovsym), poplist.map(_.opsym)).flatten

}
