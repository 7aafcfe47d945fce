package jkiv.communication

import scala.collection.mutable.ListBuffer

/**
 * A value of the front end's state that windows observe: every observer is called with the new
 * value when it is set. Observers are called on the thread that sets the value (the Swing
 * thread, where events are applied).
 */
class Observable[T](initial: T) {
  private var value: T = initial
  private val observers = ListBuffer[T => Unit]()

  def getValue: T = synchronized { value }

  def setValue(v: T): Unit = {
    val obs = synchronized {
      value = v
      observers.toList
    }
    obs.foreach(_(v))
  }

  def +=(observer: T => Unit): Unit = synchronized { observers += observer }

  def -=(observer: T => Unit): Unit = synchronized { observers -= observer }
}
