/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

import com.microsoft.z3.ArithExpr;
import com.microsoft.z3.ArraySort;
import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.BoolSort;
import com.microsoft.z3.Constructor;
import com.microsoft.z3.Context;
import com.microsoft.z3.DatatypeSort;
import com.microsoft.z3.FuncDecl;
import com.microsoft.z3.IntSort;
import com.microsoft.z3.Pattern;
import com.microsoft.z3.Sort;
import com.microsoft.z3.Z3Exception;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes types and expressions. It owns one Z3 context, in which all its types and expressions
 * are Z3 sorts and terms; its SmtEngines solve in that context.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ExprManager {
  final Context ctx;
  /** Per set sort, the function giving a set's cardinality (Z3 has none of its own). */
  private final Map<Sort, FuncDecl<?>> cardinalities = new HashMap<>();
  private boolean deleted = false;

  public ExprManager() {
    ctx = new Context();
  }

  protected void finalize() {
    delete();
  }

  /** Frees the Z3 context; types and expressions of this manager are unusable after. */
  public synchronized void delete() {
    if (!deleted) {
      deleted = true;
      ctx.close();
    }
  }

  /* ------------------------------------------------------------------ types */

  public Type booleanType() {
    return new Type(ctx.getBoolSort());
  }

  public Type integerType() {
    return new Type(ctx.getIntSort());
  }

  /** A new uninterpreted sort. */
  public Type mkSort(String name) {
    return new Type(ctx.mkUninterpretedSort(name));
  }

  public Type mkArrayType(Type indexType, Type constituentType) {
    return new Type(ctx.mkArraySort(indexType.getZ3Sort(), constituentType.getZ3Sort()));
  }

  public Type mkSetType(Type elementType) {
    return new Type(ctx.mkSetSort(elementType.getZ3Sort()), null, null, elementType);
  }

  public Type mkFunctionType(vectorType argTypes, Type range) {
    List<Type> args = argTypes.toList();
    Sort[] sorts = new Sort[args.size()];
    for (int i = 0; i < sorts.length; i++)
      sorts[i] = args.get(i).getZ3Sort();
    return new Type(null, sorts, range.getZ3Sort(), null);
  }

  /**
   * Makes the datatypes together, so that their constructors may refer to each other through
   * DatatypeUnresolvedType placeholders of their names.
   */
  public vectorDatatypeType mkMutualDatatypeTypes(vectorDatatype datatypes) {
    List<Datatype> dts = datatypes.toList();
    Map<String, Integer> index = new HashMap<>();
    for (int i = 0; i < dts.size(); i++)
      index.put(dts.get(i).getName(), i);

    String[] names = new String[dts.size()];
    Constructor<Object>[][] constructors = new Constructor[dts.size()][];
    try {
      for (int i = 0; i < dts.size(); i++) {
        Datatype dt = dts.get(i);
        names[i] = dt.getName();
        constructors[i] = new Constructor[dt.constructors.size()];
        for (int j = 0; j < dt.constructors.size(); j++) {
          DatatypeConstructor c = dt.constructors.get(j);
          int n = c.argTypes.size();
          Sort[] sorts = new Sort[n];
          int[] refs = new int[n];
          for (int k = 0; k < n; k++) {
            Object t = c.argTypes.get(k);
            if (t instanceof Type) {
              sorts[k] = ((Type) t).getZ3Sort();
            } else {
              String ref = ((DatatypeUnresolvedType) t).getName();
              Integer r = index.get(ref);
              if (r == null)
                throw new Exception("unresolved type " + ref + " in datatype " + dt.getName());
              sorts[k] = null;
              refs[k] = r;
            }
          }
          constructors[i][j] = ctx.mkConstructor(c.getName(), "is-" + c.getName(),
            c.selectorNames.toArray(new String[0]), sorts, refs);
        }
      }
      DatatypeSort<Object>[] sorts = ctx.mkDatatypeSorts(names, constructors);
      vectorDatatypeType result = new vectorDatatypeType();
      for (int i = 0; i < dts.size(); i++) {
        Datatype dt = dts.get(i);
        FuncDecl<?>[] z3constructors = sorts[i].getConstructors();
        FuncDecl<?>[][] z3accessors = sorts[i].getAccessors();
        for (int j = 0; j < dt.constructors.size(); j++)
          dt.constructors.get(j).resolve(z3constructors[j], z3accessors[j]);
        result.add(new DatatypeType(sorts[i], dt));
      }
      return result;
    } catch (Z3Exception e) {
      throw new Exception("datatypes " + Arrays.toString(names) + ": " + e.getMessage(), e);
    }
  }

  /* ------------------------------------------------------------ expressions */

  /** A variable to be bound by a quantifier; it is fresh, so it never meets another symbol. */
  public Expr mkBoundVar(String name, Type type) {
    return new Expr(ctx.mkFreshConst(name, type.getZ3Sort()));
  }

  /** A constant, or an uninterpreted function if the type is a function type. */
  public Expr mkVar(String name, Type type) {
    // Z3 identifies constants and function declarations by their name and sorts, so two calls here
    // with the same name and type give the same variable, while CVC4's mkVar makes a distinct
    // variable on each call, even for a repeated name.
    if (type.isFunction())
      return new Expr(ctx.mkFuncDecl(name, type.argSorts, type.rangeSort));
    return new Expr(ctx.mkConst(name, type.getZ3Sort()));
  }

  public Expr mkConst(boolean b) {
    return new Expr(ctx.mkBool(b));
  }

  public Expr mkConst(Rational r) {
    if (r.getDenominator().equals(java.math.BigInteger.ONE))
      return new Expr(ctx.mkInt(r.getNumerator().toString()));
    return new Expr(ctx.mkReal(r.getNumerator() + "/" + r.getDenominator()));
  }

  public Expr mkConst(EmptySet s) {
    return new Expr(ctx.mkEmptySet(s.getType().getSetElementType().getZ3Sort()));
  }

  public Expr mkExpr(Kind kind, Expr child) {
    return mk(kind, Arrays.asList(child));
  }

  public Expr mkExpr(Kind kind, Expr child1, Expr child2) {
    return mk(kind, Arrays.asList(child1, child2));
  }

  public Expr mkExpr(Kind kind, Expr child1, Expr child2, Expr child3) {
    return mk(kind, Arrays.asList(child1, child2, child3));
  }

  public Expr mkExpr(Kind kind, vectorExpr children) {
    return mk(kind, new ArrayList<>(children.toList()));
  }

  /** An operator (such as a function symbol) applied to the children. */
  public Expr mkExpr(Kind kind, Expr opExpr, vectorExpr children) {
    List<Expr> args = new ArrayList<>();
    args.add(opExpr);
    args.addAll(children.toList());
    return mk(kind, args);
  }

  private static com.microsoft.z3.Expr<?>[] terms(List<Expr> es, int from) {
    com.microsoft.z3.Expr<?>[] ts = new com.microsoft.z3.Expr<?>[es.size() - from];
    for (int i = from; i < es.size(); i++)
      ts[i - from] = es.get(i).getTerm();
    return ts;
  }

  private static BoolExpr[] bools(List<Expr> es) {
    BoolExpr[] bs = new BoolExpr[es.size()];
    for (int i = 0; i < es.size(); i++)
      bs[i] = (BoolExpr) es.get(i).getTerm();
    return bs;
  }

  private static ArithExpr[] ariths(List<Expr> es) {
    ArithExpr[] as = new ArithExpr[es.size()];
    for (int i = 0; i < es.size(); i++)
      as[i] = (ArithExpr) es.get(i).getTerm();
    return as;
  }

  private static void arity(Kind kind, List<Expr> args, int min, int max) {
    if (args.size() < min || args.size() > max)
      throw new Exception("wrong number of arguments (" + args.size() + ") for " + kind);
  }

  private com.microsoft.z3.Expr t(List<Expr> args, int i) {
    return args.get(i).getTerm();
  }

  private FuncDecl cardinality(Sort setSort) {
    FuncDecl<?> card = cardinalities.get(setSort);
    if (card == null) {
      // Z3 has no set cardinality, so this stub builds one uninterpreted function per set sort and
      // reuses it for every later CARD on that sort. No axioms tie it to the set's members, so the
      // solver knows only that equal sets have equal cardinalities, not even that a cardinality is
      // non-negative. CVC4's set theory interprets cardinality instead.
      card = ctx.mkFreshFuncDecl("card", new Sort[]{setSort}, ctx.getIntSort());
      cardinalities.put(setSort, card);
    }
    return card;
  }

  private Expr mk(Kind kind, List<Expr> args) {
    try {
      switch (kind) {
        case BOUND_VAR_LIST:
        case INST_PATTERN:
        case INST_PATTERN_LIST:
          return new Expr(kind, args);
        case FORALL:
        case EXISTS: {
          arity(kind, args, 2, 3);
          Expr vars = args.get(0);
          if (vars.kind != Kind.BOUND_VAR_LIST)
            throw new Exception(kind + " needs a BOUND_VAR_LIST first");
          com.microsoft.z3.Expr<?>[] bound = terms(vars.children, 0);
          BoolExpr body = (BoolExpr) t(args, 1);
          Pattern[] patterns = null;
          if (args.size() == 3) {
            List<Expr> pats = args.get(2).children;
            patterns = new Pattern[pats.size()];
            for (int i = 0; i < pats.size(); i++)
              patterns[i] = ctx.mkPattern(terms(pats.get(i).children, 0));
          }
          if (kind == Kind.FORALL)
            return new Expr(ctx.mkForall(bound, body, 1, patterns, null, null, null));
          return new Expr(ctx.mkExists(bound, body, 1, patterns, null, null, null));
        }
        case AND:
          return new Expr(ctx.mkAnd(bools(args)));
        case OR:
          return new Expr(ctx.mkOr(bools(args)));
        case IMPLIES:
          arity(kind, args, 2, 2);
          return new Expr(ctx.mkImplies(t(args, 0), t(args, 1)));
        case NOT:
          arity(kind, args, 1, 1);
          return new Expr(ctx.mkNot(t(args, 0)));
        case EQUAL:
          arity(kind, args, 2, 2);
          return new Expr(ctx.mkEq(t(args, 0), t(args, 1)));
        case ITE:
          arity(kind, args, 3, 3);
          return new Expr(ctx.mkITE(t(args, 0), t(args, 1), t(args, 2)));
        case LT:
          arity(kind, args, 2, 2);
          return new Expr(ctx.mkLt(t(args, 0), t(args, 1)));
        case LEQ:
          arity(kind, args, 2, 2);
          return new Expr(ctx.mkLe(t(args, 0), t(args, 1)));
        case GT:
          arity(kind, args, 2, 2);
          return new Expr(ctx.mkGt(t(args, 0), t(args, 1)));
        case GEQ:
          arity(kind, args, 2, 2);
          return new Expr(ctx.mkGe(t(args, 0), t(args, 1)));
        case PLUS:
          return new Expr(ctx.mkAdd(ariths(args)));
        case MINUS:
          return new Expr(ctx.mkSub(ariths(args)));
        case UMINUS:
          arity(kind, args, 1, 1);
          return new Expr(ctx.mkUnaryMinus(t(args, 0)));
        case MULT:
          return new Expr(ctx.mkMul(ariths(args)));
        case INTS_DIVISION:
          arity(kind, args, 2, 2);
          return new Expr(ctx.mkDiv(t(args, 0), t(args, 1)));
        case INTS_MODULUS:
          arity(kind, args, 2, 2);
          return new Expr(ctx.mkMod((com.microsoft.z3.Expr<IntSort>) t(args, 0), (com.microsoft.z3.Expr<IntSort>) t(args, 1)));
        case SELECT:
          arity(kind, args, 2, 2);
          return new Expr(ctx.mkSelect((com.microsoft.z3.Expr<ArraySort<Sort, Sort>>) t(args, 0), t(args, 1)));
        case STORE:
          arity(kind, args, 3, 3);
          return new Expr(ctx.mkStore((com.microsoft.z3.Expr<ArraySort<Sort, Sort>>) t(args, 0), t(args, 1), t(args, 2)));
        case APPLY_CONSTRUCTOR:
        case APPLY_SELECTOR:
        case APPLY_UF: {
          arity(kind, args, 1, Integer.MAX_VALUE);
          FuncDecl f = args.get(0).getDecl();
          return new Expr(ctx.mkApp(f, terms(args, 1)));
        }
        case CARD: {
          arity(kind, args, 1, 1);
          com.microsoft.z3.Expr set = t(args, 0);
          return new Expr(ctx.mkApp(cardinality(set.getSort()), set));
        }
        case MEMBER:
          arity(kind, args, 2, 2);
          return new Expr(ctx.mkSetMembership(t(args, 0), t(args, 1)));
        case SUBSET:
          arity(kind, args, 2, 2);
          return new Expr(ctx.mkSetSubset(t(args, 0), t(args, 1)));
        case SINGLETON: {
          arity(kind, args, 1, 1);
          com.microsoft.z3.Expr x = t(args, 0);
          return new Expr(ctx.mkSetAdd(ctx.mkEmptySet(x.getSort()), x));
        }
        case UNION:
          return new Expr(ctx.mkSetUnion((com.microsoft.z3.Expr<ArraySort<Sort, BoolSort>>[]) terms(args, 0)));
        case INTERSECTION:
          return new Expr(ctx.mkSetIntersection((com.microsoft.z3.Expr<ArraySort<Sort, BoolSort>>[]) terms(args, 0)));
        case SETMINUS:
          arity(kind, args, 2, 2);
          return new Expr(ctx.mkSetDifference(t(args, 0), t(args, 1)));
        default:
          throw new Exception("unsupported kind " + kind);
      }
    } catch (Z3Exception | ClassCastException e) {
      throw new Exception(kind + " " + args + ": " + e.getMessage(), e);
    }
  }
}
