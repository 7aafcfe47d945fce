/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

import com.microsoft.z3.FuncDecl;

import java.util.ArrayList;
import java.util.List;

/**
 * A constructor of a Datatype with its selectors. Once ExprManager.mkMutualDatatypeTypes has
 * made the datatype, the constructor and selectors are bound to Z3's.
 */
public class DatatypeConstructor {
  private final String name;
  /** Per argument: its selector name and its Type or DatatypeUnresolvedType. */
  final List<String> selectorNames = new ArrayList<>();
  final List<Object> argTypes = new ArrayList<>();

  private FuncDecl<?> z3constructor;
  private FuncDecl<?>[] z3selectors;

  public DatatypeConstructor(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void addArg(String selectorName, Type selectorType) {
    selectorNames.add(selectorName);
    argTypes.add(selectorType);
  }

  public void addArg(String selectorName, DatatypeUnresolvedType selectorType) {
    selectorNames.add(selectorName);
    argTypes.add(selectorType);
  }

  void resolve(FuncDecl<?> z3constructor, FuncDecl<?>[] z3selectors) {
    this.z3constructor = z3constructor;
    this.z3selectors = z3selectors;
  }

  private void checkResolved() {
    if (z3constructor == null)
      throw new Exception("datatype constructor " + name + " is not resolved yet");
  }

  /** The constructor symbol, for APPLY_CONSTRUCTOR. */
  public Expr getConstructor() {
    checkResolved();
    return new Expr(z3constructor);
  }

  /** The selector of the given name, for APPLY_SELECTOR. */
  public Expr getSelector(String selectorName) {
    checkResolved();
    int i = selectorNames.indexOf(selectorName);
    if (i < 0)
      throw new Exception("constructor " + name + " has no selector " + selectorName);
    return new Expr(z3selectors[i]);
  }
}
