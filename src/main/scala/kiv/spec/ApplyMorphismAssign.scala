/*
 * Renames the assigned variable of an Asg, Rasg or Casg, and for Asg and Casg also the term. Each
 * case returns the original object when neither renaming produced a new one by reference.
 */
package kiv.spec

import kiv.prog._

trait ApplyMorphismAssign { this:Assign =>
  def ap_morphism(morphism: Morphism): Assign =
      this match {
     case asg@Asg(vari,term) =>
        val svar = vari.ap_morphism_xov(morphism)
        val sterm = term.ap_morphism(morphism)
        if (vari.eq(svar) && term.eq(sterm)) asg else Asg(svar,sterm)
     case rasg@Rasg(vari) =>
        val svar = vari.ap_morphism_xov(morphism)
       if (vari.eq(svar)) rasg else Rasg(svar)
     case casg@Casg(vari,term)  =>
        val svar = vari.ap_morphism_xov(morphism)
        val sterm = term.ap_morphism(morphism)
        if (vari.eq(svar) && term.eq(sterm)) casg else Casg(svar,sterm)
        }
}
