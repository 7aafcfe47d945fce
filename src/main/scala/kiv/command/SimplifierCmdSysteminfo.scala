/*
 * Interactive helpers that offer top-level predicates or functions of the current data
 * specification, which the lemma base does not yet hold, in a multiple-choice menu. Each method
 * reads the spec from sysdatas and removes what the base already records. It then narrows the
 * candidates, warns when none remain, and lists each one as "name : type". The chosen items go
 * into the first, second or third list of a Specheuinfo, and its trailing integer is set to 0.
 */
package kiv.command

import kiv.kivstate.Datas
import kiv.kivstate.Systeminfo

import kiv.lemmabase._
import kiv.lemmabase.SpeclemmabaseList._
import kiv.signature._
import kiv.spec._

import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.ListFct._
import kiv.gui.OutputFunctions._
import kiv.printer.Prettyprint._

trait SimplifierCmdSysteminfo { this: Systeminfo =>

  /* ----------- initial help for adding less preds ------------- */

  def input_add_lessprd_h(base : Lemmabase, spbases : List[Speclemmabase]) : Extralemmabase = {

    val data : Datas = sysdatas

    val the_spec : Spec = data.dataspec
    val all_prds = the_spec.top_prds
    val c_prds = base.get_prds
    // The axiom check below receives the base's own predicates together with those of every given
    // spec base, merged by detunion.
    val all_wf_prds = detunion(c_prds, spbases.prds_of_specs)
    // A candidate must be a top predicate missing from the base, marked as a less predicate, and
    // accepted by the spec's axiom check against the merged list.
    val goo_prds = detdifference_eq(all_prds, c_prds).filter(the_prd =>
      the_prd.is_less_pred &&
        the_spec.check_less_pred_axioms(the_prd, base, all_wf_prds))
    if(goo_prds.isEmpty) print_warning_fail("No more less predicates to add.")
    val pp_prds = goo_prds.map(x => xformat("~A : ~A", x, x.typ))
    // gets picks from goo_prds according to the first component of the menu result, so the shown
    // strings and the candidates must stay in the same order.
    val the_prds = gets(print_multichoice_list("Select the less predicates.",
      pp_prds)._1, goo_prds)
    val intdummy = 0
    Specheuinfo(the_prds, Nil, Nil, intdummy)
  }

  /* ----------- initial help for adding size functions ------------- */

  def input_add_sizefct_h[A](base : Lemmabase, spbases : A) : Extralemmabase = {

    val data : Datas = sysdatas

    val the_spec : Spec = data.dataspec
    val c_fcts = base.get_sizefcts
    val all_fcts = the_spec.top_fcts
    // Only unary functions qualify, and their target type must be the very object
    // GlobalSig.nat_type, because eq compares references.
    val goo_fcts = detdifference_eq(all_fcts.filter(the_fct =>
      1 == the_fct.argtypes.length &&
        (the_fct.targettype eq GlobalSig.nat_type)), c_fcts)
    if(goo_fcts.isEmpty) print_warning_fail("No more size functions to add.")
    val pp_fcts = goo_fcts.map(x => xformat("~A : ~A", x, x.typ))
    val the_fcts = gets(print_multichoice_list("Select the size functions.",
      pp_fcts)._1, goo_fcts)
    val intdummy = 0
    Specheuinfo(Nil, the_fcts, Nil, intdummy)
  }

  /* ----------- initial help for adding constructor functions ------------- */
  def input_add_constrfct_h[A](base : Lemmabase, spbases : A) : Extralemmabase = {

    val data : Datas = sysdatas

    val the_spec : Spec = data.dataspec
    val c_fcts = base.get_constrfcts
    val all_fcts = the_spec.top_fcts
    // Unlike the two helpers above, no filter applies here, so every top function missing from the
    // base is offered.
    val goo_fcts = detdifference_eq(all_fcts, c_fcts)
    if(goo_fcts.isEmpty) print_warning_fail("I can't find any constructor functions.")
    val pp_fcts = goo_fcts.map(x => xformat("~A : ~A", x, x.typ))
    val the_fcts = gets(print_multichoice_list("Select the constructor functions.", pp_fcts)._1, goo_fcts)
    val dumval = 0
    Specheuinfo(Nil, Nil, the_fcts, dumval)
  }
}
