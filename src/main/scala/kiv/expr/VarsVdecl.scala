/*
 * vrs collects a declaration's variable and then its initial term; the other two methods split
 * these parts so a let can treat declared variables apart from the terms that initialise them.
 */
package kiv.expr

import kiv.prog._
import kiv.util._
import Primitive._

trait VarsVdecl { this : Vdecl =>

  def vrs(vrs : List[Xov]) : List[Xov] = 
    this match {
      case Vardecl(vari, term) => 
	term.vrs(adjoin_eq(vari, vrs))
      case Rvardecl(vari) => 
	adjoin_eq(vari, vrs)
    }
  def vrs_vdeclvar(vrs : List[Xov]) : List[Xov] = 
    this match {
      case Vardecl(vari, _) => adjoin_eq(vari, vrs)
      case Rvardecl(vari) => adjoin_eq(vari, vrs)
    }
  def vrs_vdeclterm(vrs : List[Xov]) : List[Xov] = 
    this match {
      case Vardecl(vari, term) => 
	term.vrs(vrs)
      case Rvardecl(vari) => 
	vrs
    }

}
