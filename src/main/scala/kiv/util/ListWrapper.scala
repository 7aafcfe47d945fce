package kiv.util

import scala.collection.mutable

/**
 * A mutable list, for algorithms that work by changing their argument lists in place (see
 * sortAlgos).
 */
class ListWrapper[T](init : Iterable[T]) {

  /** The elements; initially a copy of init. */
  val list : mutable.ListBuffer[T] = mutable.ListBuffer[T]() ++= init

  def isEmpty : Boolean = list.isEmpty
  def length() : Int = list.length
  def head : T = list.head

  def removeHead() : Unit = list.remove(0)
  def clear() : Unit = list.clear()

  /** A new ListWrapper with the same elements. */
  def deepCopy() : ListWrapper[T] = new ListWrapper[T](list)

  /** Replaces the elements by those of other. */
  def :=(other : ListWrapper[T]) : Unit = {
    val elems = other.list.toList
    list.clear()
    list ++= elems
  }

  /** Prepends elem. */
  def +=:(elem : T) : ListWrapper[T] = { elem +=: list; this }

  /** Appends the elements of other. */
  def ++=(other : ListWrapper[T]) : ListWrapper[T] = { list ++= other.list.toList; this }

  def iterator() : BufferedIterator[T] = list.iterator.buffered
}
