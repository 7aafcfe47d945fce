package kiv.fileio

//KIV like parsing and persistence of objects in a non-functional context.

case class BigIntAt(bigint : BigInt) extends At {
  /**
   * Written with prefix J; the decimal text has no range limit.
   */
  def content = bigint
}
