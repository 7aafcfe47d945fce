/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The asserted formulas that SmtEngine.getUnsatCore names as an unsatisfiable core.
 */
public class UnsatCore implements Iterable<Expr> {
  private final List<Expr> formulas;

  UnsatCore(List<Expr> formulas) {
    this.formulas = Collections.unmodifiableList(formulas);
  }

  public Iterator<Expr> iterator() {
    return formulas.iterator();
  }
}
