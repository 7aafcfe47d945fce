/*
 * Aliases LazyList as MyStream and names an empty stream ACINil.
 */
package kiv.compat

object ACIStream {

  type MyStream[A] = LazyList[A]

  val ACINil: MyStream[Nothing] = LazyList.empty

}
