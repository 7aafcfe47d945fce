package kiv.congruence

import scala.collection.AbstractIterator

object IteratorRepeatedOps {
  /** Extension methods for [[Iterator]]. */
  implicit final class IteratorRepeated[+A](val self: Iterator[A]) extends AnyVal {

    /** Creates an iterator in which each element of `this` iterator is repeated
      * `n` times.
      */
    def repeated(n: Int): Iterator[A] =
      new AbstractIterator[A] {
        // Starting at n makes the first next() pull from self.
        private var _hdYielded: Int = n
        private var _hd: A = _

        // When n <= 0, each element is still yielded once; Iterator(1,2).repeated(2) yields
        // 1,1,2,2.
        override def hasNext: Boolean = _hdYielded < n || self.hasNext

        override def next(): A = {
          if (_hdYielded < n) {
            _hdYielded += 1
            _hd
          } else {
            _hd = self.next()
            _hdYielded = 1
            _hd
          }
        }
      }
  }
}
