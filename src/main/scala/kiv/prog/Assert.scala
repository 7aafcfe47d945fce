/*
 * Builds one-element lists holding a GenCutAssertion or a CutAssertion with UniversalScope. It
 * wraps each list in an Annotated with no label, action or program, which Annotated accepts
 * because the list is non-empty.
 */
package kiv.prog

import kiv.expr._

object Assert {
  def mkgencutassert(cutfma : Expr) : List[Assertion] = {
    val gencut = GenCutAssertion(UniversalScope, cutfma)
    List(gencut)
  }
  def mkcutassert(cutfma : Expr) : List[Assertion] = {
    val gencut = CutAssertion(UniversalScope, cutfma)
    List(gencut)
  }
  def mkgencutassertprog(cutfma : Expr) : Prog = 
    Annotated(None, None, mkgencutassert(cutfma), None)
  def mkcutassertprog(cutfma : Expr) : Prog = 
    Annotated(None, None, mkcutassert(cutfma), None)
}
