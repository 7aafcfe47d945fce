package kiv.lemmabase

import kiv.proof.Seq
import kiv.signature.Signature
import kiv.simplifier.RecDef
import kiv.spec.{Datasortdef, Mapmorph}
import kiv.util.KivType

/**
 * An instance of the lemma base of a specification, as it is seen from a specification that uses
 * it (through renamings, actualizations or instantiations):
 * instlbname: the name of the instance ("" for the specification itself),
 * instlbbase: the lemma base with the mappings and morphisms of the instance applied,
 * instlbtopsigs: the signatures of the top specifications of the instance,
 * instlbaxsigs: the signatures the axioms of the instance are stated over,
 * instlbaxnas: the names of the axioms of the instance,
 * instlbrecdefs: the recursive definitions of operations in the instance,
 * instlbmapmorphs: the mappings and morphisms that lead from the original base to this instance,
 * useinaxredp: whether the axioms are used in the reduction of axioms,
 * instlbdatasortdefsbag: the data sort definitions of a data specification,
 * instlbextaxiomsbag: the extensionality axioms of the data sorts (named, if there is one).
 */
case class Instlemmabase(instlbname: String,
                         instlbbase: Lemmabase,
                         instlbtopsigs: List[Signature],
                         instlbaxsigs: List[Signature],
                         instlbaxnas: List[String],
                         instlbrecdefs: List[RecDef],
                         instlbmapmorphs: List[Mapmorph],
                         useinaxredp: Boolean,
                         instlbdatasortdefsbag: Option[List[Datasortdef]],
                         instlbextaxiomsbag: Option[List[Option[(String, Seq)]]])
  extends KivType with SpeclemmabaseFctInstlemmabase {

  /** applies f to the base (with the name of the specification and of this instance) */
  def applyBase(f: (Lemmabase, String, String) => Lemmabase, speclbname: String): Instlemmabase =
    copy(instlbbase = f(instlbbase, speclbname, instlbname))

  def extract[A](f: (Lemmainfo0, String, String) => A, speclbname: String): List[A] =
    instlbbase.extract(f, speclbname, instlbname)

  override def toString: String = "Instlemmabase(" + instlbname + ")"
}
