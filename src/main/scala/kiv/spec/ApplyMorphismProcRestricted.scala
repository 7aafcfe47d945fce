/*
 * Renames the procedure and its restriction with the same morphism.
 */
package kiv.spec

trait ApplyMorphismProcRestricted { this: ProcRestricted =>

  def apply_morphism(morphism: Morphism): ProcRestricted =
    ProcRestricted(proc.ap_morphism(morphism), restriction.apply_morphism(morphism))
}
