/*
 * Strips numexpr wrappers from a match case's pattern and its program, and returns this only when
 * both come back as the same objects.
 */
package kiv.expr

import kiv.prog.MatchCase

trait RemnumexprMatchCase {this: MatchCase =>

/* -----------------------Remove subexpressions of type numexpr-------------------------*/

  def remnumexpr : MatchCase = 
    { val smatchPat = matchPat.remnumexpr
      val sprog = prog.remnumexpr
      
      if ( (matchPat eq smatchPat) && (prog eq sprog)) this
        else MatchCase(smatchPat, sprog)
    }

/* -----------------------------------End------------------------------------------------------*/

}
