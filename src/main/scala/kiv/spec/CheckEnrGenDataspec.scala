package kiv.spec

import kiv.expr.{Op, Type}
import kiv.parser.Location
import kiv.printer.Prettyprint.lformat
import kiv.prog.Anydeclaration
import kiv.signature.{GlobalSig, Signature}

/**
 * The checks of enriched, generic and data specifications before they are built.
 */
object CheckEnrGenDataspec {

  /**
   * The errors of a data sort definition: the sort must be a polymorphic sort, each constructor
   * must have it as result type, its argument types must be the result types of its selectors,
   * each selector must take the sort, and the constructor and selector names must be distinct.
   */
  def check_datasortdef(dty: Type, constructordeflist: List[Constructordef]): List[String] = {
    val sortmsgs = if (dty.polysortp()) Nil else List(lformat("~A is not a sort", dty))
    val cmsgs = constructordeflist.flatMap(cdef => {
      val cop = cdef.constructorop
      val cty = cop.typ
      val target = if (cty.funtypep) cty.typ else cty
      val args = if (cty.funtypep) cty.typelist else Nil
      val selops = cdef.selectorlist.map(_.selectorfct)
      (if (target != dty) List(lformat("Constructor ~A does not have result type ~A", cop, dty)) else Nil) :::
      (if (selops.nonEmpty && selops.map(_.typ.typ) != args)
         List(lformat("The selectors of constructor ~A do not have its argument types", cop)) else Nil) :::
      selops.filterNot(s => s.typ.funtypep && s.typ.typelist == List(dty)).map(s =>
         lformat("Selector ~A is no function of the sort ~A", s, dty))
    })
    val names = constructordeflist.flatMap(c => c.constructorop.opsym :: c.selectorlist.map(_.selectorfct.opsym))
    val dupmsgs = names.diff(names.distinct).distinct.map(n => lformat("~A is defined twice in the data sort ~A", n, dty))
    sortmsgs ::: cmsgs ::: dupmsgs
  }

  /**
   * The errors of an enrichment of the specs speclist by the signature sig: its symbols must be
   * new (not in the used specs), the generation principles, axioms, theorems and declarations
   * must be over the union of the signatures. The errors carry the location optloc; with
   * checkdeclsp the procedures of the declarations must be declared in the signature.
   */
  def check_enrichedspec(speclist: List[Spec], sig: Signature, cgens: List[Cgen], axiomlist: List[Theorem],
                         theoremlist: List[Theorem], decllist: List[Anydeclaration], optloc: Option[Location],
                         checkdeclsp: Boolean): List[(String, Option[Location])] = {
    val subsig = speclist.foldLeft(Signature(Nil, Nil, Nil, Nil, Nil))((s, sp) => s.rawsignature_union(sp.specsignature))
    val clashes = sig.oplist.filter(op => subsig.oplist.exists(o => o.opsym == op.opsym && o.typ == op.typ)).map(op =>
                    lformat("Operation ~A is already defined in a used specification", op)) :::
                  sig.sortlist.filter(subsig.sortlist.contains).map(so =>
                    lformat("Sort ~A is already defined in a used specification", so)) :::
                  sig.proclist.filter(subsig.proclist.contains).map(p =>
                    lformat("Procedure ~A is already defined in a used specification", p))
    val fullsig = subsig.rawsignature_union(sig).toCurrentsig
    val thmmsgs = (axiomlist ::: theoremlist).filterNot(_.theoremseq.check_currentsig_seq(fullsig)).map(t =>
                    lformat("Axiom or theorem ~A uses symbols that are not in the signature", t.theoremname))
    val genmsgs = cgens.flatMap(cg =>
                    cg.gen.gensortlist.flatMap(_.sorts_of_type).filterNot(fullsig.sortlist.contains).map(so =>
                      lformat("Generated sort ~A is not in the signature", so)))
    val declmsgs = if (!checkdeclsp) Nil
                   else decllist.filterNot(d => d.reddeclarationp || fullsig.proclist.contains(d.declprocdecl.proc)).map(d =>
                     lformat("The procedure of declaration ~A is not in the signature", d.declname))
    (clashes ::: genmsgs ::: thmmsgs ::: declmsgs).map(m => (m, optloc))
  }
}
