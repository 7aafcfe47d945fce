package kiv.util

import kiv.util.Basicfuns.fail

/**
 * Primitive list and set functions. Lists serve as sets that keep their order.
 *
 * Naming conventions:
 *  - functions ending in `_eq` compare elements with `eq` (reference identity; boxed numbers,
 *    characters and booleans by value), the others
 *    with `==`;
 *  - the `det...` functions (deterministic set operations) keep the order of their first
 *    argument and then the order of the second one;
 *  - functions starting with `s` (`smapcar`, `smapcan`, `sdetunion`, ...) share structure: when
 *    nothing changes they return the very same list object, so callers may test the result with
 *    `eq`;
 *  - positions (`position`, `posfail`, `position_test`, `posfail_if`, `enumerate`) count from 1,
 *    with 0 meaning "not found"; `indexOf_eq` and `subseq` count from 0 like Scala's lists.
 *  - functions that find nothing fail with `Basicfuns.fail`, so callers can fall back with
 *    `Basicfuns.orl`.
 */
object Primitive {

  /* ---------------------------------------------------------------------------------------- */
  /* membership helpers                                                                        */
  /* ---------------------------------------------------------------------------------------- */

  /** Lists up to this length are searched linearly; longer ones get an identity set. */
  private val small_list_length = 16

  /**
   * Identity of two values: `eq` for objects; numbers, characters and booleans, which are boxed
   * anew in generic code, are identical when their values are equal; so are variables, which are
   * not all made through the variable cache (the parser's are; new variables of rules may not be).
   */
  private def same_eq(x : Any, y : Any) : Boolean = x match {
    case _ : java.lang.Number | _ : java.lang.Character | _ : java.lang.Boolean | _ : kiv.expr.Xov => x == y
    case _ => x.asInstanceOf[AnyRef] eq y.asInstanceOf[AnyRef]
  }

  def contains_eq[A](list : List[A], x : A) : Boolean = list.exists(y => same_eq(y, x))

  /** Membership by identity (see same_eq) in a set of references (java.util.IdentityHashMap based). */
  private class IdentitySet[A](init : Iterable[A]) {
    private val refs = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap[AnyRef, java.lang.Boolean]())
    private val values = scala.collection.mutable.HashSet[Any]()
    init.foreach(add)
    private def boxedvalue(x : Any) : Boolean = x match {
      case _ : java.lang.Number | _ : java.lang.Character | _ : java.lang.Boolean | _ : kiv.expr.Xov => true
      case _ => false
    }
    def contains(x : A) : Boolean = if (boxedvalue(x)) values.contains(x) else refs.contains(x.asInstanceOf[AnyRef])
    def add(x : A) : Boolean = if (boxedvalue(x)) values.add(x) else refs.add(x.asInstanceOf[AnyRef])
  }

  /** A membership test for `list` by `eq`. */
  private def member_eq_fun[A](list : List[A]) : A => Boolean =
    if (list.lengthCompare(small_list_length) <= 0) (x : A) => contains_eq(list, x)
    else { val set = new IdentitySet[A](list); (x : A) => set.contains(x) }

  /** A membership test for `list` by `==`. */
  private def member_fun[A](list : List[A]) : A => Boolean = (x : A) => list.contains(x)

  /* ---------------------------------------------------------------------------------------- */
  /* pairs                                                                                     */
  /* ---------------------------------------------------------------------------------------- */

  def fsts[A, B](list : List[(A, B)]) : List[A] = list.map(_._1)
  def snds[A, B](list : List[(A, B)]) : List[B] = list.map(_._2)
  /** The keys and the values of a map, in the same order. */
  def unzipMap[A, B](map : Map[A, B]) : (List[A], List[B]) = map.toList.unzip

  /**
   * The first pair of alist whose first component equals key; fails if there is none.
   */
  def assoc[A, B](key : A, alist : List[(A, B)]) : (A, B) =
    alist.find(_._1 == key) match {
      case Some(pair) => pair
      case None => fail
    }

  /** The second components of all pairs of alist whose first component equals key. */
  def assocsndbag[A, B](key : A, alist : List[(A, B)]) : Option[B] =
    alist.collectFirst { case (k, v) if k == key => v }

  /* ---------------------------------------------------------------------------------------- */
  /* duplicate free lists                                                                      */
  /* ---------------------------------------------------------------------------------------- */

  /** x :: list, unless list contains x already (then list itself). */
  def adjoin[A](x : A, list : List[A]) : List[A] = if (list.contains(x)) list else x :: list
  def adjoin_eq[A](x : A, list : List[A]) : List[A] = if (contains_eq(list, x)) list else x :: list

  /**
   * Folds f over list, starting with init: each element adds to the result of the previous call,
   * e.g. adjoinmap(_.vars(_), fmas, vars) adds the variables of all formulas to vars.
   */
  def adjoinmap[A, B](f : (A, List[B]) => List[B], list : List[A], init : List[B]) : List[B] =
    list.foldLeft(init)((acc, x) => f(x, acc))

  /** The values f(x) for the elements of list, each value once (at its first occurrence). */
  def adjoinmap[A, B](f : A => B, list : List[A]) : List[B] = list.map(f).distinct

  /** The elements of list without repetitions, each at its first occurrence. */
  def distinct_eq[A](list : List[A]) : List[A] = {
    val seen = new IdentitySet[A](Nil)
    val res = list.filter(x => seen.add(x))
    if (res.lengthCompare(list.length) == 0) list else res
  }

  /**
   * The elements that occur earlier in list as well: every repeated occurrence, so an element
   * that occurs three times is listed twice.
   */
  def get_duplicates[A](list : List[A]) : List[A] = {
    val seen = scala.collection.mutable.ListBuffer[A]()
    list.filter(x => if (seen.contains(x)) true else { seen += x; false })
  }
  def get_duplicates_eq[A](list : List[A]) : List[A] = {
    val seen = new IdentitySet[A](Nil)
    list.filter(x => !seen.add(x))
  }

  /* ---------------------------------------------------------------------------------------- */
  /* set operations on lists                                                                   */
  /* ---------------------------------------------------------------------------------------- */

  /**
   * The union of two lists without repetitions: the elements of list1 first, then the elements of
   * list2 that are not in list1, each kept at its first occurrence.
   */
  def detunion[A](list1 : List[A], list2 : List[A]) : List[A] = (list1 ::: list2).distinct

  def detunion_eq[A](list1 : List[A], list2 : List[A]) : List[A] = {
    val seen = new IdentitySet[A](Nil)
    (list1 ::: list2).filter(x => seen.add(x))
  }

  /**
   * Like detunion, but shares structure: returns list1 itself when list2 adds no new element and
   * list1 has no repetitions.
   */
  def sdetunion[A](list1 : List[A], list2 : List[A]) : List[A] = {
    val res = detunion(list1, list2)
    if (res == list1) list1 else res
  }

  /** The union of the lists f(x) for all x in list, without repetitions. */
  def detunionmap[A, B](f : A => List[B], list : List[A]) : List[B] = list.flatMap(f).distinct
  def detunionmap[A, B](f : A => List[B]) : List[A] => List[B] = (list : List[A]) => detunionmap(f, list)

  def detunionmap_eq[A, B](f : A => List[B], list : List[A]) : List[B] = distinct_eq(list.flatMap(f))
  def detunionmap_eq[A, B](f : A => List[B]) : List[A] => List[B] = (list : List[A]) => detunionmap_eq(f, list)

  /** Like detunionmap, but a single list f(x) is returned itself if it has no repetitions. */
  def sdetunionmap[A, B](f : A => List[B], list : List[A]) : List[B] =
    list.foldLeft(List[B]())((acc, x) => if (acc.isEmpty) sdetunion(f(x), Nil) else sdetunion(acc, f(x)))

  /** The elements of list1 that are not in list2, in the order of list1. */
  def detdifference[A](list1 : List[A], list2 : List[A]) : List[A] =
    if (list2.isEmpty) list1 else list1.filterNot(member_fun(list2))
  def detdifference_eq[A](list1 : List[A], list2 : List[A]) : List[A] =
    if (list2.isEmpty) list1 else list1.filterNot(member_eq_fun(list2))
  def detdifference_eq[A](list1 : List[A])(list2 : List[A])(implicit d : DummyImplicit) : List[A] =
    detdifference_eq(list1, list2)

  /** Like detdifference, but returns list1 itself when no element is removed. */
  def sdetdifference[A](list1 : List[A], list2 : List[A]) : List[A] = {
    val res = detdifference(list1, list2)
    if (res.lengthCompare(list1.length) == 0) list1 else res
  }

  /** The elements of list1 that are also in list2, in the order of list1. */
  def detintersection[A](list1 : List[A], list2 : List[A]) : List[A] =
    if (list2.isEmpty) Nil else list1.filter(member_fun(list2))
  def detintersection_eq[A](list1 : List[A], list2 : List[A]) : List[A] =
    if (list2.isEmpty) Nil else list1.filter(member_eq_fun(list2))

  /** The union of all lists in listlist, without repetitions. */
  def mk_union[A](listlist : List[List[A]]) : List[A] = listlist.flatten.distinct

  /** The union of all the lists (by eq), without repetitions. */
  def mk_union_eq[A](lists : List[A]*) : List[A] = distinct_eq(lists.toList.flatten)

  /** True if the lists have no common element. */
  def disjoint[A](list1 : List[A], list2 : List[A]) : Boolean = !list1.exists(member_fun(list2))
  def disjoint_eq[A](list1 : List[A], list2 : List[A]) : Boolean =
    list1.isEmpty || list2.isEmpty || !list1.exists(member_eq_fun(list2))

  /** True if every element of list1 is in list2. */
  def subsetp[A](list1 : List[A], list2 : List[A]) : Boolean = list1.forall(member_fun(list2))
  def subsetp_eq[A](list1 : List[A], list2 : List[A]) : Boolean =
    list1.isEmpty || list1.forall(member_eq_fun(list2))

  /** True if both lists have the same elements, ignoring order and multiplicity. */
  def set_equal[A](list1 : List[A], list2 : List[A]) : Boolean = subsetp(list1, list2) && subsetp(list2, list1)
  def set_equal_eq[A](list1 : List[A], list2 : List[A]) : Boolean =
    subsetp_eq(list1, list2) && subsetp_eq(list2, list1)

  /** True if both lists have the same length and eq elements at every position. */
  def list_equals_eq[A](list1 : List[A], list2 : List[A]) : Boolean =
    (list1 eq list2) || (list1.lengthCompare(list2.length) == 0 &&
      list1.lazyZip(list2).forall((x, y) => same_eq(x, y)))

  /* ---------------------------------------------------------------------------------------- */
  /* removing and finding elements                                                             */
  /* ---------------------------------------------------------------------------------------- */

  /** list without all elements equal to x. */
  def remove[A](x : A, list : List[A]) : List[A] = list.filterNot(_ == x)

  /** list with every element equal to old replaced by x. */
  def replace_element[A](old : A, x : A, list : List[A]) : List[A] = list.map(y => if (y == old) x else y)

  /** list without the first element equal to x. */
  def remove_equal_once[A](x : A, list : List[A]) : List[A] = {
    val i = list.indexOf(x)
    if (i < 0) list else list.take(i) ::: list.drop(i + 1)
  }

  /** The elements of list that do not satisfy pred; list itself if there are none to drop. */
  def sfilterNot[A](list : List[A], pred : A => Boolean) : List[A] = {
    val res = list.filterNot(pred)
    if (res.lengthCompare(list.length) == 0) list else res
  }

  /** The first element of list satisfying pred; fails if there is none. */
  def find[A](pred : A => Boolean, list : List[A]) : A = list.find(pred) match {
    case Some(x) => x
    case None => fail
  }

  /** The 0-based index of x in list by eq, or -1 if x is not in list. */
  def indexOf_eq[A](list : List[A], x : A) : Int = list.indexWhere(y => same_eq(y, x))

  /** The 1-based position of x in list, 0 if x is not in list. */
  def position[A](x : A, list : List[A]) : Int = list.indexOf(x) + 1

  /** The 1-based position of x in list; fails if x is not in list. */
  def posfail[A](x : A, list : List[A]) : Int = {
    val pos = position(x, list)
    if (pos == 0) fail else pos
  }

  /** The 1-based position of the first element satisfying pred, 0 if there is none. */
  def position_test[A](pred : A => Boolean, list : List[A]) : Int = list.indexWhere(pred) + 1

  /** The 1-based position of the first element satisfying pred; fails if there is none. */
  def posfail_if[A](pred : A => Boolean, list : List[A]) : Int = {
    val pos = position_test(pred, list)
    if (pos == 0) fail else pos
  }
  def posfail_if[A](pred : A => Boolean) : List[A] => Int = (list : List[A]) => posfail_if(pred, list)

  /** The elements paired with their 1-based positions. */
  def enumerate[A](list : List[A]) : List[(Int, A)] = list.zipWithIndex.map { case (x, i) => (i + 1, x) }

  /** The elements from 0-based index start up to (excluding) end. */
  def subseq[A](list : List[A], start : Int, end : Int) : List[A] = list.slice(start, end)

  /** The greatest element of a list of numbers; 0 for the empty list. */
  def maxlist(list : List[Int]) : Int = if (list.isEmpty) 0 else list.max
  /** The least element of a list of numbers; fails on the empty list. */
  def minlist(list : List[Int]) : Int = if (list.isEmpty) fail else list.min

  /** A fresh copy of list (lists are immutable, so the copy is the same list). */
  def copy_list[A](list : List[A]) : List[A] = list

  /** A list of n copies of x. */
  def make_list[A](n : Int, x : A) : List[A] = List.fill(n)(x)

  def append[A](list1 : List[A], list2 : List[A]) : List[A] = list1 ::: list2

  /* ---------------------------------------------------------------------------------------- */
  /* mapping                                                                                   */
  /* ---------------------------------------------------------------------------------------- */

  /**
   * Maps f over list. If every f(x) is x itself (eq), the original list is returned, so callers
   * can see by eq that nothing changed.
   */
  def smapcar[A <: AnyRef](f : A => A, list : List[A]) : List[A] = {
    var changed = false
    val res = list.map { x => val y = f(x); if (!(y eq x)) changed = true; y }
    if (changed) res else list
  }
  def smapcar[A <: AnyRef](f : A => A) : List[A] => List[A] = (list : List[A]) => smapcar(f, list)

  /** Maps f over an optional value; returns the option itself if f gives the very same value. */
  def smap[A <: AnyRef](f : A => A) : Option[A] => Option[A] = {
    case opt @ Some(x) => val y = f(x); if (y eq x) opt else Some(y)
    case None => None
  }

  /**
   * Concatenates the lists f(x). If every f(x) is the one element list of x itself, the original
   * list is returned.
   */
  def smapcan[A <: AnyRef](f : A => List[A], list : List[A]) : List[A] = {
    var changed = false
    val res = list.flatMap { x =>
      val ys = f(x)
      if (!(ys.lengthCompare(1) == 0 && (ys.head eq x))) changed = true
      ys
    }
    if (changed) res else list
  }
  def smapcan[A <: AnyRef](f : A => List[A]) : List[A] => List[A] = (list : List[A]) => smapcan(f, list)

  /**
   * Maps f over list and drops the elements for which f fails (throws the Failure of
   * Basicfuns.fail).
   */
  def mapremove[A, B](f : A => B, list : List[A]) : List[B] = {
    val res = scala.collection.mutable.ListBuffer[B]()
    list.foreach { x =>
      try res += f(x)
      catch { case Failure => () }
    }
    res.toList
  }
  def mapremove[A, B](f : A => B) : List[A] => List[B] = (list : List[A]) => mapremove(f, list)

  /** The first result of f on the elements of list that does not fail; fails if all fail. */
  def tryf[A, B](f : A => B, list : List[A]) : B = {
    var rest = list
    while (rest.nonEmpty) {
      try return f(rest.head)
      catch { case Failure => rest = rest.tail }
    }
    fail
  }

  /** The first defined result of f on the elements of list, None if there is none. */
  def tryo[A, B](f : A => Option[B], list : List[A]) : Option[B] = {
    var rest = list
    while (rest.nonEmpty) {
      val res = f(rest.head)
      if (res.isDefined) return res
      rest = rest.tail
    }
    None
  }

  /** Concatenates the lists f(x) for all x in list. */
  def FlatMap[A, B](f : A => List[B], list : List[A]) : List[B] = list.flatMap(f)
  def FlatMap[A, B](f : A => List[B]) : List[A] => List[B] = (list : List[A]) => list.flatMap(f)

  /** Concatenates copies of the lists f(x) for all x in list. */
  def FlatMapCopy[A, B](f : A => List[B]) : List[A] => List[B] = (list : List[A]) => list.flatMap(f)

  /** Concatenates the lists f(x, y) for corresponding elements, up to the shorter list. */
  def FlatMap2[A, B, C](f : (A, B) => List[C], list1 : List[A], list2 : List[B]) : List[C] =
    list1.lazyZip(list2).flatMap(f)

  /** Maps f over corresponding elements of the lists, up to the shortest list. */
  def Map2[A, B, C](f : (A, B) => C, list1 : List[A], list2 : List[B]) : List[C] =
    list1.lazyZip(list2).map(f)
  def Map2[A, B, C](f : (A, B) => C) : (List[A], List[B]) => List[C] =
    (list1 : List[A], list2 : List[B]) => Map2(f, list1, list2)

  def Map3[A, B, C, D](f : (A, B, C) => D, list1 : List[A], list2 : List[B], list3 : List[C]) : List[D] =
    list1.lazyZip(list2).lazyZip(list3).map(f)
  def Map3[A, B, C, D](f : (A, B, C) => D) : (List[A], List[B], List[C]) => List[D] =
    (list1 : List[A], list2 : List[B], list3 : List[C]) => Map3(f, list1, list2, list3)

  def Map4[A, B, C, D, E](f : (A, B, C, D) => E, list1 : List[A], list2 : List[B], list3 : List[C], list4 : List[D]) : List[E] = {
    val res = scala.collection.mutable.ListBuffer[E]()
    var (l1, l2, l3, l4) = (list1, list2, list3, list4)
    while (l1.nonEmpty && l2.nonEmpty && l3.nonEmpty && l4.nonEmpty) {
      res += f(l1.head, l2.head, l3.head, l4.head)
      l1 = l1.tail; l2 = l2.tail; l3 = l3.tail; l4 = l4.tail
    }
    res.toList
  }

  /**
   * True if pred holds for all corresponding elements; lists of different length do not satisfy
   * it.
   */
  def Forall2[A, B](pred : (A, B) => Boolean, list1 : List[A], list2 : List[B]) : Boolean =
    list1.lengthCompare(list2.length) == 0 && list1.lazyZip(list2).forall(pred)

  /** True if pred holds for some pair of corresponding elements (up to the shorter list). */
  def Exists2[A, B](pred : (A, B) => Boolean, list1 : List[A], list2 : List[B]) : Boolean =
    list1.lazyZip(list2).exists(pred)

  /** Like Forall2, but starts with a cheap length test and stops at the first mismatch. */
  def Forall2_h[A, B](pred : (A, B) => Boolean, list1 : List[A], list2 : List[B]) : Boolean = {
    if (list1.lengthCompare(list2.length) != 0) false
    else {
      var (l1, l2) = (list1, list2)
      while (l1.nonEmpty) {
        if (!pred(l1.head, l2.head)) return false
        l1 = l1.tail; l2 = l2.tail
      }
      true
    }
  }

  /** Folds f over corresponding elements of two lists, up to the shorter list. */
  def foldLeft2[A, B, C](f : (C, A, B) => C, init : C, list1 : List[A], list2 : List[B]) : C =
    list1.lazyZip(list2).foldLeft(init)((acc, xy) => f(acc, xy._1, xy._2))
  def foldLeft2[A, B, C](f : (C, A, B) => C) : (C, List[A], List[B]) => C =
    (init : C, list1 : List[A], list2 : List[B]) => foldLeft2(f, init, list1, list2)
}
