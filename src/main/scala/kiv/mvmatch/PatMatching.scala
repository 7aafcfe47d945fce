package kiv.mvmatch

import kiv.mvmatch.Mv._
import kiv.util.Basicfuns._

/**
 * Helpers of the interpreted matching of lists.
 */
object PatMatching {
  /**
   * Matches the patterns one by one against the objects, threading the match from left to right;
   * fails if the lengths differ.
   */
  def patmatch_list[A, B](pats: List[A], objs: List[B], mt: MVMatch, f: (A, B, MVMatch) => MVMatch): MVMatch =
    if (pats.length != objs.length) fail
    else pats.zip(objs).foldLeft(mt)((m, po) => f(po._1, po._2, m))

  /**
   * Matches a prefix and a suffix of patterns against the ends of the object list and hands the
   * middle part of the objects to add (which binds it to the list metavariable). Fails if the list
   * is shorter than prefix and suffix together.
   */
  def patmatch_simplelist[A, B](pats1: List[A], pats2: List[A], objs: List[B], mt: MVMatch,
                                f: (A, B, MVMatch) => MVMatch, add: (MVMatch, List[B]) => MVMatch): MVMatch = {
    val len1 = pats1.length
    val len2 = pats2.length
    if (objs.length < len1 + len2) fail
    else {
      val mt1 = patmatch_list(pats1, objs.take(len1), mt, f)
      val mt2 = patmatch_list(pats2, objs.drop(objs.length - len2), mt1, f)
      add(mt2, objs.drop(len1).take(objs.length - len1 - len2))
    }
  }
}
