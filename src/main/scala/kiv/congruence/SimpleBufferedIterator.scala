/*
 * Turns a one-call-per-element producer, nextHeadOption, into a buffered iterator that fetches
 * lazily and caches the head, so hasNext and head can peek without consuming it.
 */
package kiv.congruence

abstract class SimpleBufferedIterator[A] extends BufferedIterator[A] {
  // None: head not fetched yet; Some(None): iterator exhausted; Some(Some(x)): buffered head x
  private var _headBuffer : Option[Option[A]] = None
  private def _getHead() : Option[A] = {
    if (_headBuffer.isEmpty) _headBuffer = Some(nextHeadOption)
    _headBuffer.get
  }

  /**
   * Called only when nothing is cached; returning None marks exhaustion, which then stays cached.
   */
  def nextHeadOption : Option[A]

  override def hasNext: Boolean = _getHead().isDefined

  override def next(): A = _getHead() match {
                            case None => throw new NoSuchElementException
                            // Clearing the cache makes the following call fetch a fresh element.
                            case Some(x) => _headBuffer = None; x
                          }
  override def head: A = _getHead() match {
                           case None => throw new NoSuchElementException
                           case Some(x) => x
                         }
}
