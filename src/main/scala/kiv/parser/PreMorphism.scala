/*
 * Splits a parsed list of symbol renamings by kind using type filters, then builds two bare
 * pre-signatures from it: one from the original symbols and one from their new names. Each
 * accessor re-filters presymrenlist on every call. Total and partial operation renamings share a
 * type and are told apart by a predicate. The extended renamings are split the same way.
 */
package kiv.parser

import kiv.util.KivType
import kiv.util.ScalaExtensions._

case class PreMorphism(presymrenlist: List[PreSymren]) extends KivType {
  def presortrenlist = presymrenlist.filterType[Presortren]
  /**
   * An entry lands here or in prepartialoprenlist by predicate, so one for which both predicates
   * hold would appear in both lists.
   */
  def pretotaloprenlist = presymrenlist.filterType[Preopren].filter(x => x.pretotaloprenp)
  def prepartialoprenlist = presymrenlist.filterType[Preopren].filter(x => x.prepartialoprenp)
  def preexttotaloprenlist = presymrenlist.filterType[Preextopren].filter(x => x.preexttotaloprenp)
  def preextpartialoprenlist = presymrenlist.filterType[Preextopren].filter(x => x.preextpartialoprenp)
  def preprocrenlist = presymrenlist.filterType[Preprocren]
  def prevarrenlist = presymrenlist.filterType[Prevarren]
  def preextvarrenlist = presymrenlist.filterType[Preextvarren]


  //pre signature that contains all symbols in morphism except for their new names
  //comments are empty and located at ZeroLocation
  def presignature_original : PreSignature = {
    // Only the arity is kept: a sort with two type arguments gives a PreSigTyCo with count 2.
    val ty_list = presortrenlist.map((elm:Presortren) =>
      PreSigTyCo(elm.prepolysort.pretyco.pretycosymloc, elm.prepolysort.pretypeargs.length, StringAndLocation("", ZeroLocation)))
    // Plain and extended total operations keep their original symbol at locoriginal, and their
    // type fields stay null.
    val op_list = (pretotaloprenlist ++ preexttotaloprenlist).map((elm:PreSymren) =>
      PreSigOp(SymbolAndLocation(elm.preop.opsym,elm.locoriginal), null, null, 0, None, StringAndLocation("", ZeroLocation)))
    val pr_list = preprocrenlist.map((elm:Preprocren) =>
      PreSigProc(SymbolAndLocation(elm.proc.procsym,elm.locoriginal), null, false, StringAndLocation("", ZeroLocation)))
    val vr_list = (prevarrenlist ++ preextvarrenlist).map((elm:PreSymren) =>
      PreSigVar(SymbolAndLocation(elm.vari.xovsym,elm.locoriginal), null, null, false, StringAndLocation("", ZeroLocation)))
    val po_list = (prepartialoprenlist ++ preextpartialoprenlist).map((elm:PreSymren) =>
      PreSigOp(SymbolAndLocation(elm.preop.opsym,elm.locoriginal), null, null, 0, None, StringAndLocation("", ZeroLocation)))
    // Partial operations fill their own slot, and the second and last slots stay empty.
    PreSignature(ty_list, Nil, op_list, pr_list, vr_list, po_list, Nil)
  }

  //pre signature with the new names of the renamed operations, procedures and variables
  def presignature_renamed : PreSignature = {
    // Sorts get no new names here, so no type constructors appear.
    val ty_list  = Nil
    // Renamings whose renopsym is not a SymbolAndLocation are dropped by the filter.
    val op_list  = pretotaloprenlist.map(x => x.renopsym).filterType[SymbolAndLocation].map((symloc:SymbolAndLocation) => PreSigOp(symloc, null, null, 0, None, StringAndLocation("", ZeroLocation)))
    // One extended renaming may carry several new names, so it can yield several PreSigOps, one
    // per pair's first component.
    val ext_op_list  = preexttotaloprenlist.flatMap(x => x.renops).map(x => x._1).filterType[SymbolAndLocation].map((symloc:SymbolAndLocation) => PreSigOp(symloc, null, null, 0, None, StringAndLocation("", ZeroLocation)))
    val pr_list  = preprocrenlist.map((elm:Preprocren) =>
      PreSigProc(SymbolAndLocation(elm.renprocsym,elm.locrenamed), null, false, StringAndLocation("", ZeroLocation)))
    val vr_list  = prevarrenlist.map((elm:Prevarren) =>
      PreSigVar(SymbolAndLocation(elm.renvar.polyxovsym,elm.locrenamed), null, null, false, StringAndLocation("", ZeroLocation)))
    // Each new variable uses its own location, not the renaming's.
    val ext_vr_list  = preextvarrenlist.flatMap((elm:Preextvarren) => elm.renvars.map((renvar:PrePolyXov) =>
      PreSigVar(SymbolAndLocation(renvar.polyxovsym,renvar._loc), null, null, false, StringAndLocation("", ZeroLocation))))
    val po_list  = prepartialoprenlist.map(x => x.renopsym).filterType[SymbolAndLocation].map((symloc:SymbolAndLocation) => PreSigOp(symloc, null, null, 0, None, StringAndLocation("", ZeroLocation)))
    val ext_po_list  = preextpartialoprenlist.flatMap(x => x.renops).map(x => x._1).filterType[SymbolAndLocation].map((symloc:SymbolAndLocation) => PreSigOp(symloc, null, null, 0, None, StringAndLocation("", ZeroLocation)))
    // Extended entries follow the plain ones within each slot.
    PreSignature(ty_list, Nil, op_list ++  ext_op_list,  pr_list,  vr_list ++ ext_vr_list,  po_list ++ ext_po_list, Nil)
  }

}
