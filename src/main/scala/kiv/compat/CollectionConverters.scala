/*
 * Thin wrappers over standard Scala and Java collection conversions, each method delegating to a
 * single library call such as asJava, asScala or to. The asJava and asScala results wrap the
 * argument rather than copy it, so later changes to the source show through them, while toList,
 * to(Set) and the ListBuffer builders produce separate collections.
 */
package kiv.compat

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.collection.immutable.Map

object CollectionConverters {
  def toListBuffer[T](li: List[T]): scala.collection.mutable.ListBuffer[T] = {
    li.to(scala.collection.mutable.ListBuffer)
  }

  def toListBuffer[T](it: Iterator[T]): scala.collection.mutable.ListBuffer[T] = {
    it.to(scala.collection.mutable.ListBuffer)
  }

  def ListBufferFrom[T](it: Iterator[T]): scala.collection.mutable.ListBuffer[T] = {
    mutable.ListBuffer.from(it)
  }

  def scalaListToJavaList[T](li: List[T]): java.util.List[T] = {
    li.asJava
  }

  def javaListToScalaList[T](li: java.util.List[T]): List[T] = {
    li.asScala.toList
  }

  def scalaStringlistToJavaStringlist(li: List[String]): java.util.List[String] = {
    li.asJava
  }

  def scalaListbufferToJavaList[T](lb: scala.collection.mutable.ListBuffer[T]): java.util.List[T] = {
    lb.asJava
  }

  def javaIteratorToScalaIterator[T](it: java.util.Iterator[T]): Iterator[T] = {
    it.asScala
  }

  def javaEnumerationToScalaIterator[T](en: java.util.Enumeration[T]): Iterator[T] = {
    en.asScala
  }

  def scalaMapToJavaMap[K, V](map: Map[K, V]): java.util.Map[K, V] = {
    map.asJava
  }

  def setToImmutableSet[T](set: scala.collection.Set[T]): scala.collection.immutable.Set[T] = {
    set.to(Set)
  }

  def splitStringIntoLines(str: String): Iterator[String] = {
    str.linesIterator
  }

  def listPairToMap[A, B](listpair: (List[A],List[B])): Map[A, B] = {
    // Pairs elements by position and stops at the shorter list, so (List(1,2,3), List("a","b"))
    // gives Map(1 -> "a", 2 -> "b"); a repeated key keeps its last value.
    listpair._1.lazyZip(listpair._2).toMap
  }

  def fieldNamesOfProduct(p: Product): List[String] = {
    p.productElementNames.toList
  }

  def MapValuesInPlace[A,B](map : scala.collection.mutable.HashMap[A,B], f: (A,B) => B) : Unit = map.mapValuesInPlace(f)

  /**
   * Removes every key in keySet from the map itself and returns that same map; keys not present
   * are ignored.
   */
  def removeAllKeys[A,B](map: scala.collection.mutable.Map[A, B], keySet: Set[A]): scala.collection.mutable.Map[A, B] = map.subtractAll(keySet)
}
