package kiv.shostak

/**
 * Thrown by the Shostak procedure when the processed equations and disequations contradict each
 * other.
 */
object Inconsistent extends Exception("Shostak: inconsistent equations") {
  override def fillInStackTrace(): Throwable = this
}
