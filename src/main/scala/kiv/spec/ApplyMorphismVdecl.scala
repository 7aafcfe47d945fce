/*
 * Renames the declared variable of a Vardecl or Rvardecl and, for Vardecl, its term. The original
 * is kept when no renaming produced a new object.
 */
package kiv.spec

import kiv.prog.{Rvardecl, Vardecl, Vdecl}

trait ApplyMorphismVdecl { this:Vdecl =>
  def ap_morphism(morphism: Morphism):Vdecl =
      this match {
     case vdc@Vardecl(vari,term) =>
        val svar = vari.ap_morphism_xov(morphism)
        val sterm = term.ap_morphism(morphism)
        if (vari.eq(svar) && term.eq(sterm)) vdc else Vardecl(svar,sterm)
     case vdc@Rvardecl(vari) =>
        val svar = vari.ap_morphism_xov(morphism)
       if (vari.eq(svar)) vdc else Rvardecl(svar) }
}
