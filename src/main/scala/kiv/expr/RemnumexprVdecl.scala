/*
 * Strips numexpr wrappers from a variable declaration's initial term, and returns this when the
 * term comes back as the same object. Rvardecl is always returned unchanged.
 */
package kiv.expr

import kiv.prog.{Rvardecl, Vardecl, Vdecl}

trait RemnumexprVdecl {this: Vdecl =>

/* -----------------------Remove subexpressions of type numexpr-------------------------*/

  def remnumexpr : Vdecl =
    this match {

      case Vardecl(vari,term)  => 
        { val sterm = term.remnumexpr
          if(term eq sterm) this
          else Vardecl(vari,sterm)
        }
        
      case Rvardecl(_) => this
    }

/* -----------------------------------End------------------------------------------------------*/

}
