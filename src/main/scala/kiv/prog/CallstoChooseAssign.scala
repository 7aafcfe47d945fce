/*
 * Rewrites the term of an ordinary or Casg assignment using the procedure/predicate pairs,
 * returning this when the term comes back as the same reference.
 */
package kiv.prog                       //Calls-to-choose

import kiv.expr._

trait CallstoChooseAssign {
  this: Assign =>

  def calls_to_choose(ps: List[(Proc, Xov)]): Assign = this match {
    case Asg(vari, term) => { val sterm = term.calls_to_choose(ps)
                             if (term eq sterm) this else Asg(vari, sterm) }
    case _: Rasg => this
    case Casg(vari, term) => { val sterm = term.calls_to_choose(ps)
                              if (term eq sterm) this else Casg(vari, sterm) }
  }
}
