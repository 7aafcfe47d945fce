package kiv.util

/**
 * List functions that may reuse (in the original: destroy) their argument lists. Lists are
 * immutable here, so apart from setHead and setTail they build new lists; callers must not use
 * the arguments afterwards anyway.
 *
 * The `_eq` functions compare elements with `eq`.
 */
object Destrfuns {

  /** list1 followed by list2 (the original appended destructively). */
  def nconc[A](list1 : List[A], list2 : List[A]) : List[A] = list1 ::: list2

  /** The list reversed. */
  def nreverse[A](list : List[A]) : List[A] = list.reverse

  /** The union of the lists, like Primitive.detunion_eq: list1 first, then the new elements of list2. */
  def destrunion_eq[A](list1 : List[A], list2 : List[A]) : List[A] = Primitive.detunion_eq(list1, list2)

  /** The elements of list1 that are not (eq) in list2. */
  def destrdifference_eq[A](list1 : List[A], list2 : List[A]) : List[A] = Primitive.detdifference_eq(list1, list2)

  /**
   * Adds the elements of list1 to the collected list list2, each one in front unless it is
   * already there (as Primitive.adjoin_eq does). Lists collected this way are reversed at the end
   * (nreverse), so the elements then appear in the order of their first occurrence.
   */
  def det_nrunion_eq[A](list1 : List[A], list2 : List[A]) : List[A] =
    list1.foldLeft(list2)((acc, x) => Primitive.adjoin_eq(x, acc))

  /** The list without its first element satisfying pred, None if there is none. */
  def delete_if_once[A](pred : A => Boolean, list : List[A]) : Option[List[A]] = {
    val i = list.indexWhere(pred)
    if (i < 0) None else Some(list.take(i) ::: list.drop(i + 1))
  }

  /** The list without the elements satisfying pred. */
  def delete_if[A](pred : A => Boolean, list : List[A]) : List[A] = list.filterNot(pred)

  private lazy val consclass = classOf[scala.collection.immutable.::[_]]
  private lazy val headfield = {
    val field = consclass.getDeclaredField("head")
    field.setAccessible(true)
    field
  }
  private lazy val nextsetter = consclass.getMethod("next_$eq", classOf[List[_]])

  /**
   * Overwrites the first element of the (nonempty) list in place, so that everyone holding the
   * list sees the new element. Returns the list.
   */
  def setHead[A](list : List[A], x : A) : List[A] = list match {
    case cons : ::[A] => headfield.set(cons, x); cons
    case Nil => throw Typeerror("setHead: empty list")
  }

  /** Overwrites the rest of the (nonempty) list in place. Returns the list. */
  def setTail[A](list : List[A], tail : List[A]) : List[A] = list match {
    case cons : ::[A] => nextsetter.invoke(cons, tail); cons
    case Nil => throw Typeerror("setTail: empty list")
  }
}
