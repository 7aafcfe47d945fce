/*
 * Stands in for the CVC4 Java binding (package edu.nyu.acsys.CVC4), which no package registry
 * serves. It hands the work on to Z3 through the Z3 Java API (com.microsoft.z3).
 */
package edu.nyu.acsys.CVC4;

import com.microsoft.z3.BoolExpr;
import com.microsoft.z3.Params;
import com.microsoft.z3.Solver;
import com.microsoft.z3.Status;
import com.microsoft.z3.Z3Exception;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the satisfiability of the asserted formulas with a Z3 solver in the context of its
 * ExprManager.
 *
 * Options: "produce-unsat-cores" makes each asserted formula tracked, so getUnsatCore can name
 * them; "tlimit" is the time limit in milliseconds (0: none); "e-matching" switches Z3's
 * e-matching; "mbqi" "none" switches off model based quantifier instantiation. Other options are
 * kept without effect on Z3.
 */
public class SmtEngine {
  private final ExprManager em;
  private Solver solver;
  private String logic = "ALL_SUPPORTED";
  private final Map<String, SExpr> options = new HashMap<>();
  /** Tracking literal name to the formula it tracks. */
  private final Map<String, Expr> tracked = new HashMap<>();
  private int trackCount = 0;
  private volatile boolean deleted = false;

  public SmtEngine(ExprManager em) {
    this.em = em;
    this.solver = em.ctx.mkSolver();
  }

  /** "ALL_SUPPORTED" (or "ALL") keeps Z3's general solver, another logic gets Z3's solver for it. */
  public void setLogic(String logic) {
    checkAlive();
    this.logic = logic;
    if (logic.equals("ALL_SUPPORTED") || logic.equals("ALL"))
      solver = em.ctx.mkSolver();
    else
      solver = em.ctx.mkSolver(logic);
    tracked.clear();
    applyOptions();
  }

  public void setOption(String key, SExpr value) {
    checkAlive();
    options.put(key, value);
    applyOptions();
  }

  private boolean option(String key, boolean dflt) {
    SExpr v = options.get(key);
    return v == null ? dflt : v.getBooleanValue();
  }

  private void applyOptions() {
    try {
      Params p = em.ctx.mkParams();
      SExpr tlimit = options.get("tlimit");
      if (tlimit != null && tlimit.getIntegerValue() > 0)
        p.add("timeout", (int) Math.min(Integer.MAX_VALUE, tlimit.getIntegerValue()));
      p.add("smt.ematching", option("e-matching", true));
      SExpr mbqi = options.get("mbqi");
      if (mbqi != null)
        p.add("smt.mbqi", !mbqi.toString().equals("none"));
      solver.setParameters(p);
    } catch (Z3Exception e) {
      throw new Exception("setOption: " + e.getMessage(), e);
    }
  }

  private void checkAlive() {
    if (deleted)
      throw new Exception("SmtEngine was deleted");
  }

  public void assertFormula(Expr formula) {
    checkAlive();
    try {
      BoolExpr f = (BoolExpr) formula.getTerm();
      if (option("produce-unsat-cores", false)) {
        String name = "cvc4!track" + (trackCount++);
        solver.assertAndTrack(f, em.ctx.mkBoolConst(name));
        tracked.put(name, formula);
      } else
        solver.add(f);
    } catch (Z3Exception | ClassCastException e) {
      throw new Exception("assertFormula " + formula + ": " + e.getMessage(), e);
    }
  }

  public Result checkSat() {
    checkAlive();
    try {
      Status s = solver.check();
      switch (s) {
        case SATISFIABLE:
          return new Result(Result.Sat.SAT, "");
        case UNSATISFIABLE:
          return new Result(Result.Sat.UNSAT, "");
        default:
          return new Result(Result.Sat.SAT_UNKNOWN, deleted ? "interrupted" : solver.getReasonUnknown());
      }
    } catch (Z3Exception e) {
      throw new Exception("checkSat: " + e.getMessage(), e);
    }
  }

  /** The tracked formulas that Z3's last unsatisfiable answer used. */
  public UnsatCore getUnsatCore() {
    checkAlive();
    if (!option("produce-unsat-cores", false))
      throw new Exception("getUnsatCore needs the option produce-unsat-cores");
    List<Expr> core = new ArrayList<>();
    try {
      for (BoolExpr lit : solver.getUnsatCore()) {
        Expr f = tracked.get(lit.getFuncDecl().getName().toString());
        if (f != null)
          core.add(f);
      }
    } catch (Z3Exception e) {
      throw new Exception("getUnsatCore: " + e.getMessage(), e);
    }
    return new UnsatCore(core);
  }

  /** Stops a running checkSat, which then answers unknown. It may be called from another thread. */
  public void interrupt() {
    em.ctx.interrupt();
  }

  /** Drops all assertions. */
  public void reset() {
    if (deleted) return;
    solver.reset();
    tracked.clear();
  }

  /**
   * Ends the engine: a running checkSat is interrupted (and answers unknown), and the engine
   * takes no further calls. It may be called from another thread than the one in checkSat.
   */
  public void delete() {
    if (!deleted) {
      deleted = true;
      em.ctx.interrupt();
    }
  }
}
