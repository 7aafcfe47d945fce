package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.util.Basicfuns
import kiv.util.Primitive._
import Basicfuns._

object CompPatMatching {

  /**
   * Each pattern is compiled once, up front. The returned matcher fails unless the object list has
   * exactly as many elements as the pattern list.
   */
  def comp_patmatch_list[A,B](comp_patmatch: A => ((B, MVMatch) => MVMatch))(obj: List[A]): (List[B], MVMatch) => MVMatch =
  {
    val cmatchmv_fs = obj map comp_patmatch
    val len = obj.length
    (cobj : List[B], matcher : MVMatch) =>
      if (cobj.length == len) reduce_matchfs_list(cmatchmv_fs, cobj, matcher)
      else fail
  }

  /**
   * Threads the matcher from left to right, giving the i-th compiled function the i-th object and
   * the matcher the previous step produced.
   */
  def reduce_matchfs_list[A](cmatchmv_fs : List[(A, MVMatch) => MVMatch], cli : List[A], matcher : MVMatch) : MVMatch = {
    def rmf(matcher : MVMatch, cmatchmv_f : (A, MVMatch) => MVMatch, co : A) = cmatchmv_f(co, matcher)
    foldLeft2(rmf)(matcher, cmatchmv_fs, cli)
  }

  /**
   * None matches only None, and Some matches only Some. The inner pattern is compiled once,
   * outside the returned closure.
   */
  def comp_patmatch_option[A, B](comp_patmatch: A => ((B, MVMatch) => MVMatch), optobj: Option[A]) : (Option[B], MVMatch) => MVMatch =
    optobj match {
      case None => (optcobj, matcher) =>
        if(optcobj.isEmpty) matcher
        else fail
      case Some(obj) =>
        val cmatchmv_f = comp_patmatch(obj)
        (optcobj : Option[B], matcher : MVMatch) =>
          if(optcobj.nonEmpty) cmatchmv_f(optcobj.get, matcher)
          else fail
    }

  // the last list_length elements of li
  def get_last_list[A](list_length: Int, li: List[A]): List[A] = li drop (li.length - list_length)

  // simple list compilation works with select/construct method instead of projections

  def comp_patmatch_simplelist[A,B,C,D](
    li1: List[A], 
    mv: C, 
    li2: List[A],
    comp_patmatch_fun: A => ((B, MVMatch) => MVMatch), 
    sel1fun: D => List[B],
    constr1: List[B] => D,
    add_to_patmatch: (MVMatch, C, D) => MVMatch) : (D, MVMatch) => MVMatch =
  {
    val subst_length_l1 = li1.length
    val subst_length_l2 = li2.length
    val cmatchmv_fs1 = li1 map comp_patmatch_fun
    val cmatchmv_fs2 = li2 map comp_patmatch_fun
    val subst_length_l1_l2 = subst_length_l1 + subst_length_l2

    (obj : D, matcher : MVMatch) => {
      val cobj = sel1fun(obj)
      val fixed_length : Int = cobj.length
      // Example: with prefix 2 and suffix 1, a 5-element object gives a middle of elements at
      // indices 2 and 3. An object with fewer than 3 elements fails.
      if (fixed_length >= subst_length_l1_l2) {
        val middle = constr1(
          (get_last_list(cobj.length - subst_length_l1, cobj) take (cobj.length - subst_length_l1_l2)))
        // The prefix is matched before the suffix, and the middle is bound to mv last, so mv is
        // added to a matcher holding both ends' bindings.
        val resmatch1 = reduce_matchfs_list(cmatchmv_fs1, cobj take subst_length_l1, matcher)
        val resmatch2 = reduce_matchfs_list(cmatchmv_fs2, get_last_list(subst_length_l2, cobj), resmatch1)
        add_to_patmatch(resmatch2, mv, middle)
      } else fail
    }
  }

  //  Finally, we provide a few useful wrappers. Here, cmatchfun applies a selector function
  //  to the prepattern first. A mvmatch-fun can be applied to map cmatchfun over many
  //  elements

  def gen_cmatchfun[A,B,C,D](selfun: A=>B, cmatcher: B => ((B, C) => D)) : A => (A,C) => D =
  {
    // selfun is applied to the pattern once at compile time and to every object at match time.
    pat =>
    {
      val mtchfun : (B,C) => D = cmatcher(selfun(pat))
      (obj: A, matcher: C) => mtchfun(selfun(obj), matcher)
    }
  }

  //  In this application, cmatcher is again the result of a mvfunmap application.
  //  So the parameters are testp, and a list of compiled mv-match functions; the resulting function
  //  matches each of these functions.

  def comp_patmatch_map_test[A,B,C](testp: A => Boolean, cmatchfuns: List[B => ((A,C) => C)]) : B => ((A,C) => C) =
  {
    pat => 
      {
        val mtfuns = cmatchfuns map (mtfun => mtfun(pat))
        (obj: A, matcher: C) =>
          // testp is checked on the object before any compiled function runs.
          if(testp(obj))
            mtfuns.foldLeft(matcher)({case (mt,mtfun) => mtfun(obj,mt)})
          else fail
      }
  }

  def comp_patmatch_map[A,B,C](cmatchfuns: List[A => ((B,C) => C)]) : A => ((B,C) => C) =
  {
    pat =>
      {
        val mtfuns = cmatchfuns map (mtfun => mtfun(pat))
        (obj: B, matcher: C) =>
          // Every compiled function is applied to the same object, each extending the matcher left
          // by the previous one.
          mtfuns.foldLeft(matcher)({case (mt,mtfun) => mtfun(obj,mt)})
      }
  }

}
