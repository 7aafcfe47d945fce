package kiv.util

import scala.util.hashing.MurmurHash3

/**
 * For immutable case classes that serve as hash keys: the hash code is computed from the fields
 * once, on first use, and then kept.
 */
trait LazyHashCode { self : Product =>
  private lazy val lazyhashcode : Int = MurmurHash3.productHash(self)
  override def hashCode() : Int = lazyhashcode
}
