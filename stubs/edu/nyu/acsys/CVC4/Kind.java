/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

/**
 * The kinds of expressions that ExprManager.mkExpr builds.
 */
public enum Kind {
  BOUND_VAR_LIST,
  FORALL,
  EXISTS,
  INST_PATTERN,
  INST_PATTERN_LIST,
  AND,
  OR,
  IMPLIES,
  NOT,
  EQUAL,
  ITE,
  LT,
  LEQ,
  GT,
  GEQ,
  PLUS,
  MINUS,
  UMINUS,
  MULT,
  INTS_DIVISION,
  INTS_MODULUS,
  SELECT,
  STORE,
  APPLY_CONSTRUCTOR,
  APPLY_SELECTOR,
  APPLY_UF,
  CARD,
  MEMBER,
  SUBSET,
  SINGLETON,
  UNION,
  INTERSECTION,
  SETMINUS
}
