/*
 * Cont holding only an Anysimpl list; it is empty exactly when that list is.
 */
package kiv.rewrite

import kiv.simplifier.Anysimpl

case class Simplcont(var simpllist: List[Anysimpl]) extends Cont {override def simplcontp : Boolean = true
  def emptycontp : Boolean = simpllist.isEmpty;}
