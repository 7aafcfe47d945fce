package kiv.util

import kiv.util.Basicfuns.fail

/**
 * More list functions: association lists, positions, prefixes, grouping and sorting.
 *
 * Positions count from 1, as in Primitive. Functions that find nothing fail with
 * `Basicfuns.fail`.
 */
object ListFct {

  /* ---------------------------------------------------------------------------------------- */
  /* numbers and tuples                                                                        */
  /* ---------------------------------------------------------------------------------------- */

  def dec(n : Int) : Int = n - 1

  /** A list of n copies of x. */
  def mk_list[A](n : Int, x : A) : List[A] = List.fill(n)(x)

  def triple1s[A, B, C](list : List[(A, B, C)]) : List[A] = list.map(_._1)
  def triple2s[A, B, C](list : List[(A, B, C)]) : List[B] = list.map(_._2)
  def triple3s[A, B, C](list : List[(A, B, C)]) : List[C] = list.map(_._3)

  /** f applied to the list and to each of its tails: maplist(f, List(a, b)) = List(f(List(a, b)), f(List(b))). */
  def maplist[A, B](f : List[A] => B, list : List[A]) : List[B] = list.tails.filter(_.nonEmpty).map(f).toList

  /** The second components without repetitions, each at its first occurrence. */
  def nodupsnds[A, B](list : List[(A, B)]) : List[B] = list.map(_._2).distinct

  /** The elements of two lists alternately: x1, y1, x2, y2, ... up to the shorter list. */
  def special_merge[A](list1 : List[A], list2 : List[A]) : List[A] =
    list1.lazyZip(list2).flatMap((x, y) => List(x, y))

  /* ---------------------------------------------------------------------------------------- */
  /* association lists                                                                         */
  /* ---------------------------------------------------------------------------------------- */

  /** The value of the first pair with first component key; fails if there is none. */
  def assocsnd[A, B](key : A, alist : List[(A, B)]) : B =
    alist.find(_._1 == key) match {
      case Some((_, value)) => value
      case None => fail()
    }

  /** The values of all pairs with first component key. */
  def assocsnds[A, B](key : A, alist : List[(A, B)]) : List[B] =
    alist.collect { case (k, v) if k == key => v }

  /** alist with the value of key replaced by value; a new pair is added at the end if key is missing. */
  def set_assoc[A, B](key : A, value : B, alist : List[(A, B)]) : List[(A, B)] =
    if (alist.exists(_._1 == key)) alist.map(pair => if (pair._1 == key) (key, value) else pair)
    else alist :+ ((key, value))

  /** Adds 1 to the count of key; a key that is not there yet gets the count 1 (at the end). */
  def increment_entry[A](key : A, counts : List[(A, Int)]) : List[(A, Int)] =
    if (counts.exists(_._1 == key)) counts.map(pair => if (pair._1 == key) (key, pair._2 + 1) else pair)
    else counts :+ ((key, 1))

  /** Adjoins value to the list of key; a key that is not there yet gets the list of value. */
  def adjoin_to_entry[A, B](key : A, value : B, alist : List[(A, List[B])]) : List[(A, List[B])] =
    if (alist.exists(_._1 == key))
      alist.map(pair => if (pair._1 == key) (key, Primitive.adjoin(value, pair._2)) else pair)
    else alist :+ ((key, List(value)))

  /** Entries with the same key are joined into one, at the first one's place, with all their values. */
  def join_duplicates_assoclist[A, B](alist : List[(A, List[B])]) : List[(A, List[B])] = {
    val keys = alist.map(_._1).distinct
    keys.map(key => (key, alist.filter(_._1 == key).flatMap(_._2)))
  }

  /** Every value of an entry as a pair of its own: (a, List(x, y)) gives (a, x) and (a, y). */
  def divide_assoclist_values[A, B](alist : List[(A, List[B])]) : List[(A, B)] =
    alist.flatMap { case (key, values) => values.map(value => (key, value)) }

  /* ---------------------------------------------------------------------------------------- */
  /* positions                                                                                 */
  /* ---------------------------------------------------------------------------------------- */

  /** list without its element at position pos. */
  def remove_element[A](pos : Int, list : List[A]) : List[A] = list.take(pos - 1) ::: list.drop(pos)
  def remove_element[A](pos : Int) : List[A] => List[A] = (list : List[A]) => remove_element(pos, list)

  /** list without the elements at the given positions. */
  def remove_elements[A](positions : List[Int], list : List[A]) : List[A] =
    list.zipWithIndex.collect { case (x, i) if !positions.contains(i + 1) => x }

  /** list with the element at position pos replaced by the elements of elems (in their order). */
  def subst_element_list[A](pos : Int, elems : List[A], list : List[A]) : List[A] = list.take(pos - 1) ::: elems ::: list.drop(pos)

  /** list with x inserted so that it is at position pos. */
  def insert_element[A](pos : Int, x : A, list : List[A]) : List[A] = list.take(pos - 1) ::: x :: list.drop(pos - 1)

  /** The elements at the given positions, in the order of the positions. */
  def gets[A](positions : List[Int], list : List[A]) : List[A] = positions.map(pos => list(pos - 1))

  /** list with the element at position pos moved to the front. */
  def rotate_elem[A](pos : Int, list : List[A]) : List[A] =
    if (pos <= 1 || list.lengthCompare(pos) < 0) list
    else list(pos - 1) :: remove_element(pos, list)

  /**
   * The antecedent and succedent lists with the elements at the positions (1-based, on their
   * side) moved to the front of their side, in the order of the positions.
   */
  def rotate_fmaposlist[A](poslist : List[kiv.rule.Fmapos], ant : List[A], suc : List[A]) : (List[A], List[A]) = {
    def rotate(positions : List[Int], list : List[A]) : List[A] =
      positions.map(pos => list(pos - 1)) ::: list.zipWithIndex.collect { case (x, i) if !positions.contains(i + 1) => x }
    val (antpos, sucpos) = poslist.partition(_.theloc.leftlocp)
    (rotate(antpos.map(_.thepos).distinct, ant), rotate(sucpos.map(_.thepos).distinct, suc))
  }

  /** The tree that moves the formulas at the positions to the front of their side. */
  def rotate_rule(poslist : List[kiv.rule.Fmapos], seq : kiv.proof.Seq) : kiv.proof.Tree = seq.rotate_fmas_tree(poslist)

  /** The list split before position pos: the first pos - 1 elements and the rest. */
  def divide_list[A](pos : Int, list : List[A]) : (List[A], List[A]) = list.splitAt(pos - 1)

  /** The positions of all elements satisfying pred. */
  def positions_if[A](pred : A => Boolean, list : List[A]) : List[Int] =
    list.zipWithIndex.collect { case (x, i) if pred(x) => i + 1 }

  /** f applied to every element and its position. */
  def mapcount[A, B](f : (Int, A) => B, list : List[A]) : List[B] =
    list.zipWithIndex.map { case (x, i) => f(i + 1, x) }

  /**
   * Every element paired with the path path extended by its position, e.g. the subtrees of the
   * node at path [2] get the paths [2,1], [2,2], ...
   */
  def add_counts[A](list : List[A], path : List[Int]) : List[(A, List[Int])] =
    list.zipWithIndex.map { case (x, i) => (x, path ::: List(i + 1)) }

  /* ---------------------------------------------------------------------------------------- */
  /* prefixes                                                                                  */
  /* ---------------------------------------------------------------------------------------- */

  /** True if prefix is a prefix of list (or equal to it). */
  def is_prefix[A](prefix : List[A], list : List[A]) : Boolean = list.startsWith(prefix)

  /** True if prefix is a prefix of list and shorter than it. */
  def is_true_prefix[A](prefix : List[A], list : List[A]) : Boolean =
    list.lengthCompare(prefix.length) > 0 && list.startsWith(prefix)

  /** True if both lists have the same elements in the same order. */
  def order_equal[A](list1 : List[A], list2 : List[A]) : Boolean = list1 == list2

  /** list without prefix; fails if prefix is not a prefix of list. */
  def without_prefix[A](list : List[A], prefix : List[A]) : List[A] =
    if (list.startsWith(prefix)) list.drop(prefix.length) else fail()

  /* ---------------------------------------------------------------------------------------- */
  /* removing, replacing, selecting                                                            */
  /* ---------------------------------------------------------------------------------------- */

  /** list without the elements of elems. */
  def remove_elems[A](elems : List[A], list : List[A]) : List[A] = list.filterNot(elems.contains)

  /** list with the first element equal to old replaced by x. */
  def replace_equal_once[A](old : A, x : A, list : List[A]) : List[A] = {
    val i = list.indexOf(old)
    if (i < 0) list else list.updated(i, x)
  }

  /** The elements without those that are same (by the given test) as an earlier element. */
  def remove_duplicates_if[A](same : (A, A) => Boolean, list : List[A]) : List[A] =
    list.foldLeft(List[A]())((res, x) => if (res.exists(y => same(y, x))) res else x :: res).reverse
  def remove_duplicates_if[A](same : (A, A) => Boolean) : List[A] => List[A] =
    (list : List[A]) => remove_duplicates_if(same, list)

  /** The elements that occur more than once, each listed once. */
  def get_dups_once[A](list : List[A]) : List[A] = Primitive.get_duplicates(list).distinct

  /** True if every element of list1 is (eq) in list2. */
  def subset_eq[A](list1 : List[A], list2 : List[A]) : Boolean = Primitive.subsetp_eq(list1, list2)

  /** The union of all lists (by eq), without repetitions. */
  def detunion_reduce_eq[A](lists : List[List[A]]) : List[A] = Primitive.distinct_eq(lists.flatten)

  /**
   * The results of f for the elements where f gives Some, and the other elements.
   */
  def PartitionMap[A, B](f : A => Option[B], list : List[A]) : (List[B], List[A]) = {
    val somes = scala.collection.mutable.ListBuffer[B]()
    val others = scala.collection.mutable.ListBuffer[A]()
    list.foreach(x => f(x) match {
      case Some(y) => somes += y
      case None => others += x
    })
    (somes.toList, others.toList)
  }

  /** The pairs of corresponding elements that satisfy pred, as two lists. */
  def Filter2[A, B](pred : (A, B) => Boolean, list1 : List[A], list2 : List[B]) : (List[A], List[B]) =
    list1.lazyZip(list2).filter(pred).unzip

  /** f applied to corresponding elements; pairs for which f fails are dropped. */
  def mapremove2[A, B, C](f : (A, B) => C, list1 : List[A], list2 : List[B]) : List[C] = {
    val res = scala.collection.mutable.ListBuffer[C]()
    list1.lazyZip(list2).foreach { (x, y) =>
      try res += f(x, y)
      catch { case Failure => () }
    }
    res.toList
  }

  /**
   * The elements grouped into bags of elements that are the same by the given test; the bags
   * come in the order of their first elements.
   */
  def bagify[A](same : (A, A) => Boolean, list : List[A]) : List[List[A]] = {
    val bags = scala.collection.mutable.ListBuffer[scala.collection.mutable.ListBuffer[A]]()
    list.foreach { x =>
      bags.find(bag => same(bag.head, x)) match {
        case Some(bag) => bag += x
        case None => bags += scala.collection.mutable.ListBuffer(x)
      }
    }
    bags.toList.map(_.toList)
  }

  /* ---------------------------------------------------------------------------------------- */
  /* sorting                                                                                   */
  /* ---------------------------------------------------------------------------------------- */

  def sort_strings(list : List[String]) : List[String] = list.sorted

  /** The pairs sorted by their first strings. */
  def sort_stringpairs[B](list : List[(String, B)]) : List[(String, B)] = list.sortBy(_._1)
}
