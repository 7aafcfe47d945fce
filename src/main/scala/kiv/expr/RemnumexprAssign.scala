/*
 * Removes numexpr wrappers from the right-hand side term of an assignment, and returns the same
 * node when the term comes back as the same object.
 */
package kiv.expr

import kiv.prog.{Asg, Assign, Casg, Rasg}

trait RemnumexprAssign {this: Assign =>

/* -----------------------Remove subexpressions of type numexpr-------------------------*/

  def remnumexpr : Assign =
    this match {

      case Asg(vari,term)  => 
        { val sterm = term.remnumexpr
          if(term eq sterm) this
          else Asg(vari,sterm) 
        }
      // Rasg is returned as it is, with nothing rewritten.
      case Rasg(_) => this
        
      case Casg(vari,term)  => 
        { val sterm = term.remnumexpr
          if(term eq sterm) this
          else Casg(vari,sterm) 
        }
    }


/* -----------------------------------End------------------------------------------------------*/

}
