/*
 * Maps a data ASM option under a Sigmap: options without data are returned as is, and GhostMovers
 * has each ghost variable mapped to exactly one variable.
 */
package kiv.spec

import kiv.spec.DataASMOptions._

trait ApplyMappingDataASMOption { this : DataASMOption =>
  
  def apply_mapping(hmap:Sigmap) : DataASMOption = this match {
    case CompleteState => this
    case GuaranteedTermination => this
    case GhostFreeDecls => this
    case StrongInvTheorems => this
    case RelyGuarInv => this
    case SimpleGuarantee => this
    case AtomicDeclarations => this
    case GhostMovers(ghostvars) => GhostMovers(ghostvars.map(_.apply_mapping_xov(hmap)))
  }

}
