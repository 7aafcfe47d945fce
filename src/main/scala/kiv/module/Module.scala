package kiv.module

import kiv.latex.LatexSpecificationModule
import kiv.project.{Devgraph, DevreloadModule}
import kiv.spec.{InstantiatedSpec5, Spec, Theorem}
import kiv.util.KivType

/**
 * A module: an implementation of the export specification over the import specification. It is
 * held as the instantiated spec "instantiate export with implementation by mapping", where the
 * implementation (the only actual spec) enriches the import spec by the procedures implementing
 * the operations; theoremlist are the theorems of the module.
 */
case class Module(modulespec: InstantiatedSpec5, theoremlist: List[Theorem])
  extends KivType with LatexSpecificationModule with DevreloadModule {

  def exportspec: Spec = modulespec.parameterizedspec

  /** the implementation: the import spec enriched by the implementing procedures */
  def implemspec: Spec = modulespec.actualspeclist.head

  def importspec: Spec = implemspec.speclist.head

  /**
   * The error message if the module is not well-formed: export and import specification must
   * have the same parameter.
   */
  def check_okmodule: Option[String] = {
    val msgs = CheckModule.check_same_parameter(exportspec, importspec)
    if (msgs.isEmpty) None else Some(msgs.mkString)
  }

  /**
   * True if the signature of this module (of its implementation) is contained in the signature of
   * the module newmod: every sort, operation, procedure and variable of this one is also there.
   */
  def modsignature_less(newmod: Module): Boolean = {
    val sig = implemspec.specsignature
    val newsig = newmod.implemspec.specsignature
    sig.sortlist.forall(newsig.sortlist.contains) && sig.oplist.forall(newsig.oplist.contains) &&
    sig.proclist.forall(newsig.proclist.contains) && sig.varlist.forall(newsig.varlist.contains) &&
    sig.poplist.forall(newsig.poplist.contains)
  }

  /** the proof obligations of the module (correctness of the implementation) */
  def generate_conditions_module(dvg: Devgraph): List[Theorem] = GenerateConditions.generate_conditions_module(this, dvg)
}
