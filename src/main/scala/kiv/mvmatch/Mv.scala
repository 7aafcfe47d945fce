/*
 * Records and checks bindings of pattern meta-variables during matching, with one shared mutable
 * map for all kinds of meta-variables. Each kind has a getMatching getter and an
 * add_..._to_patmatch adder that work as a pair. The adder stores the bound object untyped and the
 * getter casts it back. Adders mutate the map passed in and also return it, so one map collects
 * every binding of a match as successive calls are made. A lookup of an unbound variable, or a
 * second binding that differs from the first, goes to fail.
 */
package kiv.mvmatch

import kiv.expr.{Expr, ExceptionSpecification, Op, Xov}
import kiv.prog.{ExceptionHandler, Parasg1, Prog, Vdecl}
import kiv.util.Basicfuns._

import scala.collection.mutable.HashMap

object Mv {

    /**
     * Values are held as Any, so each binding must be read back with the getter that pairs with
     * the adder that stored it.
     */
    type MVMatch = HashMap[kiv.signature.MVentry, Any]

    /**
     * Each call gives a separate empty map, which matters because the adders change the map they
     * are given rather than copying it.
     */
    def newMVMatch() = new MVMatch()

    def getMatchingFl(matcher : MVMatch, flmv : Flmv) : List[Expr] =
      // An unbound flmv goes to fail rather than to a default. Because of erasure, the cast to
      // List[Expr] checks only that the value is a List.
      matcher.getOrElse(flmv, fail).asInstanceOf[List[Expr]]
    
    /**
     * Binds mv only once. If mv is already bound to an equal (==) object, the map is returned
     * unchanged; if it is bound to something else, fail is called. For example, binding mv to
     * List(a) twice returns the same map, and a later List(b) fails.
     */
    def add_flmatch_to_patmatch(matcher : MVMatch, mv : Flmv, obj : List[Expr]) : MVMatch = {
        matcher.get(mv) match {
            case Some(x) => if (x == obj) matcher else fail
            case None =>
                ((matcher += (mv -> obj)));
                matcher
        }
    }

    def getMatchingVl(matcher : MVMatch, vlmv : Vlmv) : List[Xov] =
        matcher.getOrElse(vlmv, fail).asInstanceOf[List[Xov]]

    /**
     * Same bind-once rule as add_flmatch_to_patmatch, for variable lists.
     */
    def add_vlmatch_to_patmatch(matcher : MVMatch, mv : Vlmv, obj : List[Xov]) : MVMatch = {
        matcher.get(mv) match {
            case Some(x) => if (x == obj) matcher else fail
            case None => ((matcher += (mv -> obj))); matcher
        }
    }

    def getMatchingProg(matcher : MVMatch, progmv : Progmv) : Prog =
        matcher.getOrElse(progmv, fail).asInstanceOf[Prog]

    /**
     * A program bound once must be matched by an equal program at every later occurrence of the
     * same meta-variable.
     */
    def add_progmatch_to_patmatch(matcher : MVMatch, mv : Progmv, obj : Prog) : MVMatch = {
        matcher.get(mv) match {
            case Some(x) => if (x == obj) matcher else fail
            case None => ((matcher += (mv -> obj))); matcher
        }
    }

    def getMatchingParasg(matcher : MVMatch, parasgmv : Parasgmv) : Parasg1 =
        matcher.getOrElse(parasgmv, fail).asInstanceOf[Parasg1]

    def add_parasgmatch_to_patmatch(matcher : MVMatch, mv : Parasgmv, obj : Parasg1) : MVMatch = {
        matcher.get(mv) match {
            case Some(x) => if (x == obj) matcher else fail
            case None => ((matcher += (mv -> obj))); matcher
        }
    }

    def getMatchingOp(matcher : MVMatch, opmv : Opmv) : Op =
        matcher.getOrElse(opmv, fail).asInstanceOf[Op]

    def add_opmatch_to_patmatch(matcher : MVMatch, mv : Opmv, obj : Op) : MVMatch = {
        matcher.get(mv) match {
            case Some(x) => if (x == obj) matcher else fail
            case None => ((matcher += (mv -> obj))); matcher
        }
    }

    def getMatchingEhl(matcher : MVMatch, ehlmv : Ehlmv) : List[ExceptionHandler] =
        matcher.getOrElse(ehlmv, fail).asInstanceOf[List[ExceptionHandler]]

    def add_ehlmatch_to_patmatch(matcher : MVMatch, mv : Ehlmv, obj : List[ExceptionHandler]) : MVMatch = {
        matcher.get(mv) match {
            case Some(x) => if (x == obj) matcher else fail
            case None => ((matcher += (mv -> obj))); matcher
        }
    }

    def getMatchingEsl(matcher : MVMatch, eslmv : Eslmv) : List[ExceptionSpecification] =
        matcher.getOrElse(eslmv, fail).asInstanceOf[List[ExceptionSpecification]]

    def add_eslmatch_to_patmatch(matcher : MVMatch, mv : Eslmv, obj : List[ExceptionSpecification]) : MVMatch = {
        matcher.get(mv) match {
            case Some(x) => if (x == obj) matcher else fail
            case None => ((matcher += (mv -> obj))); matcher
        }
    }

    def getMatchingVdl(matcher : MVMatch, vdlmv : Vdlmv) : List[Vdecl] =
        matcher.getOrElse(vdlmv, fail).asInstanceOf[List[Vdecl]]

    def add_vdlmatch_to_patmatch(matcher : MVMatch, mv : Vdlmv, obj : List[Vdecl]) : MVMatch = {
        matcher.get(mv) match {
            case Some(x) => if (x == obj) matcher else fail
            case None => ((matcher += (mv -> obj))); matcher
        }
    }

    /**
     * The value returned comes from the second lookup. The first lookup and its type test do not
     * change the result.
     */
    def getMatchingExpr(matcher : MVMatch, exprmv : Exprmv) : Expr = {
      val res = matcher.getOrElse(exprmv, fail)
      if (!res.isInstanceOf[Expr]) { val zz = 1}
    	matcher.getOrElse(exprmv, fail).asInstanceOf[Expr]
    }
    
    /**
     * Same lookup-or-fail rule as getMatchingExpr, but keyed by a Termmv.
     */
    def getMatchingTerm(matcher : MVMatch, termmv : Termmv) : Expr =
        matcher.getOrElse(termmv, fail).asInstanceOf[Expr]

    def getMatchingXov(matcher: MVMatch, xmv : Xmv) : Xov =
        matcher.getOrElse(xmv, fail).asInstanceOf[Xov]

    /**
     * Same bind-once check as the other adders. The type test before insertion has no effect on
     * what is stored.
     */
    def add_exprmatch_to_patmatch(matcher : MVMatch, mv : Exprmv, obj : Expr) : MVMatch = {
        matcher.get(mv) match {
            case Some(x) => if (x == obj) matcher else fail
            case None => {
              if (!obj.isInstanceOf[Expr]) { val zz = 1 }
              ((matcher += (mv -> obj))); matcher
            }
        }
    }

    def add_termmatch_to_patmatch(matcher : MVMatch, mv : Termmv, obj : Expr) : MVMatch = {
        matcher.get(mv) match {
            case Some(x) => if (x == obj) matcher else fail
            case None => ((matcher += (mv -> obj))); matcher
        }
    }

    /**
     * A variable already bound to an equal Xov leaves the map as it is, so repeated occurrences in
     * a pattern are consistent.
     */
    def add_xovmatch_to_patmatch(matcher : MVMatch, mv : Xmv, obj : Xov) : MVMatch = {
        matcher.get(mv) match {
            case Some(x) => if (x == obj) matcher else fail
            case None => ((matcher += (mv -> obj))); matcher
        }
    }

}
