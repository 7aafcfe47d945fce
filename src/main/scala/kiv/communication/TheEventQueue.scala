/*
 * Fans each offered event out to every registered blocking queue, with all three operations
 * synchronized on this object.
 */
package kiv.communication

import java.util.concurrent.LinkedBlockingQueue

object TheEventQueue {

  private var queues : List[LinkedBlockingQueue[Event]] = List[LinkedBlockingQueue[Event]]()

  def +=(queue : LinkedBlockingQueue[Event]) {
    synchronized {
      queues = queue :: queues
    }
  }

  def -=(queue : LinkedBlockingQueue[Event]) {
    synchronized {
      // Matches by reference identity, not equality.
      queues = queues.filterNot((x) => x eq queue)
    }
  }
  
  def offer(ev : Event) {
    synchronized {
      queues.foreach((x) => x.offer(ev))
    }
  }

}
