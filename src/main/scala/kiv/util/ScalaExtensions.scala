/*
 * Adds implicit helpers that find, filter and split lists and sets by the runtime subtype of their
 * elements, plus a map lookup that calls fail on a missing key. The private typeFilter and
 * typePredicate hold the shared type test, and their ClassTag lets matching on T0 work despite
 * erasure.
 */
package kiv.util

import scala.reflect.ClassTag
import Basicfuns._

/**
  * Extensions for Scala classes.
  */
object ScalaExtensions {

  implicit class MapExtensions[A, B](x: Map[A, B]) {

    def applyOrFail(a: A): B =
      x.applyOrElse(a, (_: A) =>  fail)

  }

  implicit class ListExtensions[T](list: List[T]) {

    def findType[T0 <: T : ClassTag](): Option[T0] =
      list.find(typePredicate[T0]).map(_.asInstanceOf[T0])

    def filterType[T0 <: T : ClassTag]: List[T0] =
      list.collect(typeFilter[T0])

    /** Same as `span(isInstance[T0]) match { case (t0s, rest) => (t0s.collect(typeFilter[T0]), rest) }`. */
    def splitFirstType[T0 <: T : ClassTag]: (List[T0], List[T]) = list match {
      case Nil => (Nil, Nil)
      // This takes the longest leading run of T0 elements: for example, (a:T0, b:T0, c, d:T0)
      // gives ((a, b), (c, d)), because d comes after a non-T0 element.
      case (t0: T0) :: rest =>
        val (t0s, other) = rest.splitFirstType[T0]
        (t0 :: t0s, other)
      case _ => (Nil, list)
    }

    /** Same as `list.collect(typeFilter[T0]) -> list.filterNot(typePredicate[T0])`. */
    def partitionType[T0 <: T : ClassTag]: (List[T0], List[T]) = {
      import collection.mutable.ListBuffer
      val (t0s, ts) = (ListBuffer[T0](), ListBuffer[T]())
      list.foreach {
        case t0: T0 => t0s += t0
        case t      => ts  += t
      }
      (t0s.toList, ts.toList)
    }

    /** Same as `span(isInstance[T0]) match { case (t0s, rest) => (t0s.collect(typeFilter[T0]), rest) }`. */
    def partitionFirstType[T0 <: T : ClassTag]: (List[T0], List[T]) = {
      // This finds the first non-T0 position, for example 2 for (a:T0, b:T0, c), which splits into
      // (a, b) and (c), so the casts below only see T0 elements.
      val firstOther = list.indexWhere {
        case _: T0 => false
        case _     => true
      }
      // no element outside T0: the whole list is the prefix
      val (t0s, ts) = list.splitAt(if (firstOther < 0) list.length else firstOther)
      (t0s.map(_.asInstanceOf[T0]), ts)
    }

  }

  implicit class SetExtensions[T](set: Set[T]) {

    def filterType[T0 <: T : ClassTag]: Set[T0] =
      set.collect(typeFilter[T0])

    def collectFirstFun[T0](f: T => Option[T0]): Option[T0] =
      // This calls f twice on the element it returns, once in the guard and once to take the
      // value.
      set.collectFirst { case x if f(x).isDefined => f(x).get }

  }

  implicit class MutableSetExtensions[T](set: collection.mutable.Set[T]) {

    def filterType[T0 <: T : ClassTag]: collection.mutable.Set[T0] =
      set.collect(typeFilter[T0])
  }

  private def typeFilter[T: ClassTag]: PartialFunction[Any, T] =  {
    case t: T => t
  }

  private def typePredicate[T: ClassTag]: Any => Boolean =  {
    case _: T => true
    case _    => false
  }
}
