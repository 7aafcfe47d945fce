/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

import com.microsoft.z3.Sort;

import java.util.Arrays;

/**
 * A type made by an ExprManager: a Z3 sort, or for a function type its argument sorts and
 * result sort (functions are no Z3 sort).
 */
public class Type {
  final Sort sort;
  final Sort[] argSorts;
  final Sort rangeSort;
  final Type setElementType;

  Type(Sort sort) {
    this(sort, null, null, null);
  }

  Type(Sort sort, Sort[] argSorts, Sort rangeSort, Type setElementType) {
    this.sort = sort;
    this.argSorts = argSorts;
    this.rangeSort = rangeSort;
    this.setElementType = setElementType;
  }

  boolean isFunction() {
    return argSorts != null;
  }

  Type getSetElementType() {
    return setElementType;
  }

  Sort getZ3Sort() {
    if (sort == null)
      throw new Exception("a function type has no sort: " + this);
    return sort;
  }

  public boolean equals(Object o) {
    if (!(o instanceof Type)) return false;
    Type t = (Type) o;
    if (isFunction() != t.isFunction()) return false;
    if (isFunction())
      return Arrays.equals(argSorts, t.argSorts) && rangeSort.equals(t.rangeSort);
    return sort.equals(t.sort);
  }

  public int hashCode() {
    return isFunction() ? Arrays.hashCode(argSorts) * 31 + rangeSort.hashCode() : sort.hashCode();
  }

  public String toString() {
    if (isFunction()) {
      StringBuilder sb = new StringBuilder("(");
      for (int i = 0; i < argSorts.length; i++) {
        if (i > 0) sb.append(", ");
        sb.append(argSorts[i]);
      }
      return sb.append(") -> ").append(rangeSort).toString();
    }
    return sort.toString();
  }
}
