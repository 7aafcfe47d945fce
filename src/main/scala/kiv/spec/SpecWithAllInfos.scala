/*
 * Bundles a specification's name, two signatures, recursive definitions and axiom sequents into
 * one printable value.
 */
package kiv.spec

import kiv.signature.Signature
import kiv.util.KivType
import kiv.printer.Prettyprint
import kiv.proof.Seq

case class SpecWithAllInfos(swai_name : String, swai_topsig : Signature, swai_axsig : Signature, swai_recdefs : List[SwaiRecDef], swai_axioms : List[Seq])
  extends KivType {

  /**
   * Only the top signature's sorts and its ops plus pops are printed; the axiom signature is
   * omitted.
   */
  def pp =
    Prettyprint.xformat("SWAI(~A;~{~A~^,~};~{~A~^,~};~%~{~A~^,~}~%~{~A~%~})",
      swai_name, swai_topsig.sortlist, swai_topsig.oplist:::swai_topsig.poplist, swai_recdefs, swai_axioms)
}
