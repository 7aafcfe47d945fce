/*
 * Maps each assignment form to its Pat counterpart, running the assigned variable and any
 * right-hand side through mvtize with ali.
 */
package kiv.expr

import kiv.mvmatch.{PatAsg, PatAssign, PatCasg, PatRasg, Termmv}
import kiv.prog.{Asg, Assign, Casg, Rasg}

trait VariablesAssign { this: Assign =>
  def mvtize_tlasg_h(ali : List[(Xov, Termmv)]) : PatAssign = 
    this match {
    case Asg(vari, term) => PatAsg(vari.mvtize_h(ali), term.mvtize_h_pexpr(ali))
    case Rasg(vari) => PatRasg(vari.mvtize_h(ali))
    case Casg(vari, chooseterm) => PatCasg(vari.mvtize_h(ali),chooseterm.mvtize_h(ali))
  }
}
