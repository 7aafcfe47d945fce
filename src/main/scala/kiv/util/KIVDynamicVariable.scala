package kiv.util

/**
 * A global variable of the proof engine whose value can differ between threads.
 *
 * The main thread (marked with KIVDynamicVariable.setMainThread when the system starts) works on
 * the global value. Any other thread gets its own copy, which starts with the global value at
 * the time the thread first reads the variable; its changes stay in that thread.
 */
class KIVDynamicVariable[T](init : T) {

  @volatile private var globalvalue : T = init

  private val threadvalue = new ThreadLocal[T] {
    override def initialValue() : T = globalvalue
  }

  private def in_main_thread : Boolean = KIVDynamicVariable.isMainThread

  def value : T = if (in_main_thread) globalvalue else threadvalue.get()

  def value_=(newval : T) : Unit =
    if (in_main_thread) globalvalue = newval else threadvalue.set(newval)

}

object KIVDynamicVariable {

  @volatile private var mainthread : Option[Thread] = None

  /** Marks the calling thread as the main thread, whose values are the global ones. */
  def setMainThread() : Unit = mainthread = Some(Thread.currentThread())

  /** True in the main thread, and in every thread as long as no main thread is marked. */
  def isMainThread : Boolean = mainthread match {
    case Some(t) => t eq Thread.currentThread()
    case None => true
  }
}
