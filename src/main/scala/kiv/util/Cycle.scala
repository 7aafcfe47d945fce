package kiv.util

// A mutable, doubly linked circular list; each node is a view of the whole cycle.
case class Cycle[A] (var prev: Cycle[A], var head : A, var next : Cycle[A]) {

  // Nodes are compared by identity; the links form a loop.
  override def equals(o : Any) : Boolean = o match {
    case c : AnyRef => this eq c
    case _ => false
  }

  override def hashCode() : Int = System.identityHashCode(this)

  /**
   * Inserts x before this node and returns the new node: 0 :: Cycle(1, 2) reads 0, 1, 2.
   */
  def :: (x : A) : Cycle[A] = {
    val cyc = Cycle(prev, x, this)
    cyc.prev.next = cyc
    prev = cyc
    cyc
  }

  def ::: (xs : List[A]) : Cycle[A] = xs match {
    case Nil => this
    // Inserts xs, in order, before this node and returns the first element's node.
    case y :: ys => y::((ys:::this))
  }

  // Returns null when the removed node was the only one.
  def rmhead : Cycle[A] =
    if (next eq this) null
    else {
      next.prev = prev
      prev.next = next
      next
    }

  def replhead(xs : List[A]) : Cycle[A] = xs match {
    case Nil => rmhead
    case y :: ys => { head = y; ys:::next; this }
  }

  def toList : List[A] = {
    var rest = prev
    var li = rest.head::Nil
    while (rest ne this) {
      rest = rest.prev
      li = rest.head::li
    }
    li
  }

  override def toString() : String = {
    var str = "Cycle(" + head.toString
    var rest = next
    while (rest ne this) {
      str = str + ", " + rest.head
      rest = rest.next
    }
    str + ")"
  }

}

object Cycle {

  def apply[A](args: A*) : Cycle[A] = {
    if(args.isEmpty) {
      null
    } else {
      val cyc = Cycle(null, args.head, null) 
      println("Adding " + args.head)
      // Self-links first so that :: finds a non-null prev.
      cyc.prev = cyc
      cyc.next = cyc
      for (x <- args.tail)
        x :: cyc
      cyc  
    }
  }

}
