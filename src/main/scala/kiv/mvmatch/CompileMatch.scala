/*
 * Lets lists and pairs of patterns take part in metavariable matching, and dispatches generic
 * match and instantiate calls to the concrete pattern class. Each pattern has two forms: an
 * interpreted one, where patmatch threads an MVMatch through the sub-patterns and apply_patmatch
 * builds a value from that match, and a compiled one, which resolves the sub-pattern functions
 * once and returns closures. compile_patmatch chains the two forms: it matches an input against
 * one pattern from a fresh MVMatch, then instantiates a second pattern with the resulting
 * bindings.
 */
package kiv.mvmatch

import kiv.expr.{Expr, Op, Xov, ExceptionSpecification}
import kiv.prog.{Prog, Vdecl, ExceptionHandler}
import kiv.proof.Seq
import kiv.tl.Tlseq
import kiv.mvmatch.Mv._
import kiv.printer.Prettyprint.lformat
import kiv.util.Basicfuns.fail
import kiv.util.Primitive.foldLeft2
import kiv.util.{KivType, Typeerror}
import scala.reflect.ClassTag

// ************************************************************
// Match Pats to CImpl structures
// ************************************************************
object PatList {
  /**
   * Implicit conversion so a plain List of patterns can be used wherever a pattern over a list is
   * expected.
   */
  implicit def toPatList[T: ClassTag](x: List[Pat[T]]): PatList[T] = new PatList(x)
}

case class PatList[T: ClassTag](patlist: List[Pat[T]]) extends KivType with Pat[List[T]] {

  /**
   * The sub-pattern instantiators are built once, when this is called. The returned closure only
   * maps them over the match, giving one element per pattern in pattern order.
   */
  def comp_apply_patmatch: MVMatch => List[T] = {
    val substfuns = patlist.map(x => CompileMatch.gen_comp_apply_patmatch(x))
    (mt: MVMatch) => substfuns.map(substf => substf(mt))
  }

  // fails when the list length differs from the number of patterns
  def comp_patmatch: (List[T], MVMatch) => MVMatch = {
    // len and compilefuns are computed outside the closure, so repeated calls skip the length
    // lookup and the re-dispatch.
    val len = patlist.length
    // The closure threads the match left to right. For patterns [p1,p2] and values [a,b] the
    // result is f2(b, f1(a, mt)), so bindings made by earlier elements constrain later ones.
    val compilefuns = patlist.map(x => CompileMatch.gen_comp_patmatch(x))
    (cli: List[T], mt: MVMatch) => if (len == cli.length) foldLeft2({(m: MVMatch, compilefun: (T, MVMatch) => MVMatch, y: T) => compilefun(y,m)}, mt, compilefuns, cli) else fail
  }

  def apply_patmatch(mt: MVMatch) = patlist.map(_.apply_patmatch(mt))
  /**
   * Interpreted counterpart of comp_patmatch, threading mt through each pattern/value pair in
   * order.
   */
  def patmatch(y: List[T], mt: MVMatch): MVMatch = foldLeft2({(m: MVMatch, x: Pat[T], e: T) => x.patmatch(e,m)}, mt, patlist, y)

}

object PatPair {
  /**
   * Implicit conversion from a tuple of two patterns to a pair pattern.
   */
  implicit def toPatPair[T1: ClassTag, T2: ClassTag](x: (Pat[T1],Pat[T2])): PatPair[T1,T2] = new PatPair[T1,T2](x._1,x._2)
}

case class PatPair[T1: ClassTag,T2: ClassTag](fst: Pat[T1],snd: Pat[T2]) extends KivType with Pat[(T1,T2)] {

  def comp_apply_patmatch: MVMatch => (T1, T2) = {
    val substf1 = CompileMatch.gen_comp_apply_patmatch(fst)
    val substf2 = CompileMatch.gen_comp_apply_patmatch(snd)
    (mt: MVMatch) => (substf1(mt),substf2(mt))
  }

  /**
   * fst is matched before snd, so snd sees the bindings made by fst. apply does not depend on
   * order.
   */
  def comp_patmatch: ((T1, T2), MVMatch) => MVMatch = {
    val matchf1 = CompileMatch.gen_comp_patmatch(fst)
    val matchf2 = CompileMatch.gen_comp_patmatch(snd)
    (y: (T1, T2), mt: MVMatch) => matchf2(y._2, matchf1(y._1, mt))
  }

  def apply_patmatch(subst: MVMatch) = (fst.apply_patmatch(subst), snd.apply_patmatch(subst))
  def patmatch(y: (T1,T2), mt: MVMatch) = snd.patmatch(y._2, fst.patmatch(y._1, mt))
}

object CompileMatch {

  /**
   * Interpreted counterpart of compile_patmatch: matches x against y from an empty match, then
   * instantiates z with the bindings it gathered.
   */
  def patmatch[T1,T2: ClassTag](x: T1, y: Pat[T1], z: Pat[T2]): T2 = {
    val matcher = gen_patmatch(y,x)
    gen_apply_patmatch(z,matcher)
  }

  /**
   * Dispatch happens once here, so the returned function can be applied to many inputs without
   * re-inspecting the patterns.
   */
  def compile_patmatch[T1: ClassTag,T2: ClassTag](x: Pat[T1], y: Pat[T2]): (T1 => T2) = {
    val matchfun = gen_comp_patmatch(x)
    val applysubstfun = gen_comp_apply_patmatch(y)
    (cx: T1) => applysubstfun(matchfun(cx,newMVMatch()))
  }

  // Compiling apply optimized for theses
  def gen_comp_apply_patmatch[T:ClassTag](x0: Pat[T]): (MVMatch => T) = {
    // Dispatches on the runtime class of the pattern. Any class not listed raises a Typeerror.
    x0 match {
      case x: PatExpr => x.comp_apply_patmatch
      case x: PatSeq => x.comp_apply_patmatch
      case x: PatFl => x.comp_apply_patmatch
      case x: PatProg => x.comp_apply_patmatch
      case x: PatVl => x.comp_apply_patmatch
      case x: PatVdl => x.comp_apply_patmatch
      case x: PatList[_] => x.comp_apply_patmatch
      case x: PatPair[_,_] => x.comp_apply_patmatch
      case x: PatTlseq => x.comp_apply_patmatch
      case x: PatEhl => x.comp_apply_patmatch
      case x: PatOp => x.comp_apply_patmatch
      case x: PatEsl => x.comp_apply_patmatch
      case _ => throw Typeerror(List(lformat("gen_comp_apply_patmatch not implemented for ~A",x0)))
    }
  }

  /**
   * Unlike the compiled variant, this covers PatTree instead of PatSeq. Results whose static type
   * is fixed by the pattern class are cast to T.
   */
  def gen_apply_patmatch[T: ClassTag](x0: Pat[T], mt: MVMatch): T = {
    x0 match {
      case x: PatExpr => x.apply_patmatch(mt).asInstanceOf[T]
      case x: PatTree => x.apply_patmatch(mt).asInstanceOf[T]
      case x: PatFl => x.apply_patmatch(mt).asInstanceOf[T]
      case x: PatProg => x.apply_patmatch(mt).asInstanceOf[T]
      case x: PatVl => x.apply_patmatch(mt)
      case x: PatVdl => x.apply_patmatch(mt)
      case x: PatList[_] => x.apply_patmatch(mt)
      case x: PatPair[_,_] => x.apply_patmatch(mt)
      case x: PatTlseq => x.apply_patmatch(mt)
      case x: PatEhl => x.apply_patmatch(mt)
      case x: PatOp => x.apply_patmatch(mt)
      case x: PatEsl => x.apply_patmatch(mt)
      case _ => throw Typeerror(List(lformat("gen_comp_apply_patmatch not implemented for ~A",x0)))
    }
  }
  // Compiling match optimized for theses
  def gen_comp_patmatch[T](x0: Pat[T]): ((T,MVMatch) => MVMatch) = {
    // The later cases need a cast because those classes' comp_patmatch types do not statically
    // unify with the erased T.
    x0 match {
      case x: PatExpr => x.comp_patmatch
      case x: PatSeq => x.comp_patmatch
      case x: PatProg => x.comp_patmatch
      case x: PatFl => x.comp_patmatch
      case x: PatVdl => x.comp_patmatch
      case x: PatVl => x.comp_patmatch.asInstanceOf[(T,MVMatch) => MVMatch]
      case x: PatList[_] => x.comp_patmatch.asInstanceOf[(T,MVMatch) => MVMatch]
      case x: PatPair[_,_] => x.comp_patmatch.asInstanceOf[(T,MVMatch) => MVMatch]
      case x: PatTlseq => x.comp_patmatch.asInstanceOf[(T,MVMatch) => MVMatch]
      case x: PatEhl => x.comp_patmatch.asInstanceOf[(T,MVMatch) => MVMatch]
      case x: PatOp => x.comp_patmatch.asInstanceOf[(T,MVMatch) => MVMatch]
      case x: PatEsl => x.comp_patmatch.asInstanceOf[(T,MVMatch) => MVMatch]
      case _ => throw Typeerror(List(lformat("gen_compile_match_not_implemented for ~A",x0)))
    }
  }

  /**
   * Convenience overload that starts from an empty match.
   */
  def gen_patmatch[T](x: Pat[T], y: T): MVMatch = gen_patmatch(x,y,newMVMatch())
  /**
   * y is cast to the value type that the matched pattern class expects before delegating to that
   * class's patmatch.
   */
  def gen_patmatch[T](x0: Pat[T], y: T, mt: MVMatch): MVMatch = {
    x0 match {
      case x: PatExpr => x.patmatch(y.asInstanceOf[Expr], mt)
      case x: PatSeq => x.patmatch(y.asInstanceOf[Seq], mt)
      case x: PatProg => x.patmatch(y.asInstanceOf[Prog], mt)
      case x: PatFl => x.patmatch(y.asInstanceOf[List[Expr]],mt)
      case x: PatVdl => x.patmatch(y.asInstanceOf[List[Vdecl]],mt)
      case x: PatVl => x.patmatch(y.asInstanceOf[List[Xov]],mt)
      case x: PatList[a] => x.patmatch(y.asInstanceOf[List[a]],mt)
      case x: PatPair[a,b] => x.patmatch(y.asInstanceOf[(a,b)],mt)
      case x: PatTlseq => x.patmatch(y.asInstanceOf[Tlseq], mt)
      case x: PatEhl => x.patmatch(y.asInstanceOf[List[ExceptionHandler]],mt)
      case x: PatOp => x.patmatch(y.asInstanceOf[Op],mt)
      case x: PatEsl => x.patmatch(y.asInstanceOf[List[ExceptionSpecification]],mt)
      case _ => throw Typeerror(List(lformat("gen__patmatch_not_implemented for ~A",x0)))
    }
  }

}
