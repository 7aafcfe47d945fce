/*
 * Maps a data-ASM option through a morphism. GhostMovers is the only case that carries data, a
 * list of variables, each renamed by ap_morphism_xov. Every other case object is returned as is.
 */
package kiv.spec

import kiv.expr.Xov
import kiv.spec.Morphism

trait ApplyMorphismDataASMOption {
  this: DataASMOption =>
  def apply_morphism(morphism: Morphism): DataASMOption = {
    import DataASMOptions._
    this match {
        case CompleteState => CompleteState
        case GhostMovers(vs: List[Xov]) => GhostMovers(vs map (_.ap_morphism_xov(morphism)))
        case GuaranteedTermination => GuaranteedTermination
        case GhostFreeDecls => GhostFreeDecls
        case StrongInvTheorems => StrongInvTheorems
        case RelyGuarInv => RelyGuarInv
        case SimpleGuarantee => SimpleGuarantee
        case AtomicDeclarations => AtomicDeclarations
      }
  }
}
