/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

import com.microsoft.z3.FuncDecl;

import java.util.Collections;
import java.util.List;

/**
 * An expression made by an ExprManager. It is one of: a Z3 term; a function symbol (an
 * uninterpreted function, a datatype constructor or selector) that APPLY_UF, APPLY_CONSTRUCTOR
 * and APPLY_SELECTOR apply; or one of the structural nodes BOUND_VAR_LIST, INST_PATTERN and
 * INST_PATTERN_LIST that only quantifiers take apart.
 */
public class Expr {
  final com.microsoft.z3.Expr<?> term;
  final FuncDecl<?> decl;
  final Kind kind;
  final List<Expr> children;

  Expr(com.microsoft.z3.Expr<?> term) {
    this(term, null, null, Collections.emptyList());
  }

  Expr(FuncDecl<?> decl) {
    this(null, decl, null, Collections.emptyList());
  }

  Expr(Kind kind, List<Expr> children) {
    this(null, null, kind, children);
  }

  private Expr(com.microsoft.z3.Expr<?> term, FuncDecl<?> decl, Kind kind, List<Expr> children) {
    this.term = term;
    this.decl = decl;
    this.kind = kind;
    this.children = children;
  }

  /** The Z3 term; a function symbol or structural node is no term. */
  com.microsoft.z3.Expr<?> getTerm() {
    if (term == null)
      throw new Exception("not a term: " + this);
    return term;
  }

  FuncDecl<?> getDecl() {
    if (decl == null)
      throw new Exception("not a function symbol: " + this);
    return decl;
  }

  /** Z3 shares equal terms, so equal expressions have equal Z3 terms. */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Expr)) return false;
    Expr e = (Expr) o;
    if (term != null) return term.equals(e.term);
    if (decl != null) return decl.equals(e.decl);
    return kind == e.kind && children.equals(e.children);
  }

  public int hashCode() {
    if (term != null) return term.hashCode();
    if (decl != null) return decl.hashCode();
    return kind.hashCode() * 31 + children.hashCode();
  }

  public String toString() {
    if (term != null) return term.toString();
    if (decl != null) return decl.getName().toString();
    StringBuilder sb = new StringBuilder("(").append(kind);
    for (Expr c : children) sb.append(' ').append(c);
    return sb.append(')').toString();
  }
}
