/*
 * Rewrites a procedure declaration's body with remnumexpr; when the body changes, copy keeps every
 * other field of the declaration.
 */
package kiv.expr

import kiv.prog.Procdecl

trait RemnumexprProcdecl {this: Procdecl =>

/* -----------------------Remove subexpressions of type numexpr-------------------------*/

  def remnumexpr : Procdecl = 
    { val sprog = prog.remnumexpr
      if(prog eq sprog) this
      else copy(prog = sprog)
    }

/* -----------------------------------End------------------------------------------------------*/

}
