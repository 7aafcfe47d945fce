/*
 * Compares the parameters of two specifications, and checks the shape of a module's specification
 * before building a Module from it. check_same_parameter takes the differences of parameter sorts,
 * constants, functions, predicates and axioms in both directions, and turns each non-empty
 * difference into a formatted message. An empty result means the parameters agree. mkmodule
 * accepts only a spec with no parameter specs and exactly one actual spec, which must be an
 * enrichment of a single spec with no axioms, no generated clauses and no signature comments;
 * otherwise it throws a Typeerror.
 */
package kiv.module

import kiv.spec._
import kiv.util._
import kiv.printer.Prettyprint.lformat
import Primitive._

object CheckModule {

  /**
   * Yields at most ten messages, one per category and direction. For example, if exp has parameter
   * sorts elem and nat and imp has only elem, the single message lists nat as in the export but
   * not in the import.
   */
  def check_same_parameter(exp : Spec,imp : Spec) : List[String] = {
      val exp_parsorts = exp.specparamsorts
      val imp_parsorts = imp.specparamsorts
      // Each category is compared in both directions, so an item missing on either side gets
      // reported.
      val exp_imp_sorts = detdifference_eq(exp_parsorts,imp_parsorts)
      val imp_exp_sorts = detdifference_eq(imp_parsorts,exp_parsorts)

      val exp_parconsts = exp.specparamconsts
      val imp_parconsts = imp.specparamconsts
      val exp_imp_consts = detdifference_eq(exp_parconsts,imp_parconsts)
      val imp_exp_consts = detdifference_eq(imp_parconsts,exp_parconsts)

      val exp_parfcts = exp.specparamfcts
      val imp_parfcts = imp.specparamfcts
      val exp_imp_fcts = detdifference_eq(exp_parfcts,imp_parfcts)
      val imp_exp_fcts = detdifference_eq(imp_parfcts,exp_parfcts)

      val exp_parprds = exp.specparamprds
      val imp_parprds = imp.specparamprds
      val exp_imp_prds = detdifference_eq(exp_parprds,imp_parprds)
      val imp_exp_prds = detdifference_eq(imp_parprds,exp_parprds)

      val exp_paraxioms = exp.specparamaxioms
      val imp_paraxioms = imp.specparamaxioms
      // Axioms are matched with equal_mod_renaming rather than plain equality, so an axiom counts
      // as present on the other side when some axiom there relates to it under that check.
      val exp_imp_axioms = exp_paraxioms.filterNot(eax => imp_paraxioms.exists(eax.equal_mod_renaming(_)))
      val imp_exp_axioms = imp_paraxioms.filterNot(iax => exp_paraxioms.exists(iax.equal_mod_renaming(_)))

    // Each entry is Nil or a one-element list, and flatten drops the empty ones. The messages that
    // remain keep the fixed order: sorts, constants, functions, predicates, axioms, with the
    // export side before the import side.
    List(
      if (exp_imp_sorts.isEmpty) Nil
      else List(lformat("The following parameter sorts are in the export, but not in the import~%~A~%",
	                               exp_imp_sorts.map(_.sortsym))),
      if (imp_exp_sorts.isEmpty) Nil
      else  List(lformat("The following parameter sorts are in the import, but not in the export~%~A~%",
		                       imp_exp_sorts.map(_.sortsym))),

      if (exp_imp_consts.isEmpty) Nil
      else  List(lformat("The following parameter constants are in the export, but not in the import~%~A~%",
		                      exp_imp_consts.map(_.opsym))),

      if (imp_exp_consts.isEmpty) Nil
      else List(lformat("The following parameter constants are in the import, but not in the export~%~A~%",
		                      imp_exp_consts.map(_.opsym))),

      if (exp_imp_fcts.isEmpty) Nil
      else List(lformat("The following parameter functions are in the export, but not in the import~%~A~%",
	                               exp_imp_fcts.map(_.opsym))),

      if (imp_exp_fcts.isEmpty) Nil
      else List(lformat("The following parameter functions are in the import, but not in the export~%~A~%",
		                       imp_exp_fcts.map(_.opsym))),

      if (exp_imp_prds.isEmpty) Nil
      else List(lformat("The following parameter predicates are in the export, but not in the import~%~A~%",
		                      exp_imp_prds.map(_.opsym))),
      if (imp_exp_prds.isEmpty) Nil
      else List(lformat("The following parameter predicates are in the import, but not in the export~%~A~%",
		                      imp_exp_prds.map(_.opsym))),
      if (exp_imp_axioms.isEmpty) Nil
      else List(lformat("The following parameter axioms are in the export, but not in the import~%~A~%",
		                      exp_imp_axioms)),
      if (imp_exp_axioms.isEmpty) Nil
      else  List(lformat("The following parameter axioms are in the import, but not in the export~%~A~%",
		                       imp_exp_axioms))).flatten
  }

  /* Create a Module. */

  def mkmodule(modulespec : InstantiatedSpec5,theoremlist : List[Theorem]) : Module = {
    // The three nested conditions throw the same Typeerror, so the message does not show which
    // condition failed.
    if (modulespec.parameterspeclist.isEmpty &&
        modulespec.actualspeclist.length==1){
      // head cannot fail here because the length was just checked to be exactly one.
      val  implspec = modulespec.actualspeclist.head
      if (implspec.enrichedspecp &&
          implspec.speclist.length == 1 &&
          implspec.axiomlist.isEmpty &&
          implspec.cgenlist.isEmpty){
        // The module is built only when all four comment lists of the signature are empty.
        val implcsig = implspec.csignature
        if (implcsig.sortcommentlist.isEmpty &&
            implcsig.constcommentlist.isEmpty &&
            implcsig.fctcommentlist.isEmpty &&
            implcsig.prdcommentlist.isEmpty)  Module(modulespec,theoremlist)
        else throw Typeerror(List("dynamic type error in mkholmodule"))
      } else throw Typeerror(List("dynamic type error in mkholmodule"))
    } else throw Typeerror(List("dynamic type error in mkholmodule"))
  }

}
