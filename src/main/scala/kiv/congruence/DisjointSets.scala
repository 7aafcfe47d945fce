package kiv.congruence

/**
 * Immutable union-find structure. Every element not yet seen forms a class of its own and is its
 * own representative. union(a, b) joins the classes of a and b; the representative of b's class
 * becomes the representative of the joined class.
 */
case class DisjointSets[T](private val parent: Map[T, T]) {

  /** The representative of the class of e. */
  def find(e: T): T = parent.get(e) match {
    case None => e
    case Some(p) => if (p == e) e else find(p)
  }

  /** True if a and b are in the same class. */
  def same(a: T, b: T): Boolean = find(a) == find(b)

  def union(a: T, b: T): DisjointSets[T] = {
    val ra = find(a)
    val rb = find(b)
    if (ra == rb) this
    else {
      // Paths from a are shortened to the new representative.
      var p = parent + (ra -> rb)
      var x = a
      while (x != ra) {
        val next = parent(x)
        p = p + (x -> rb)
        x = next
      }
      DisjointSets(p)
    }
  }

  /** The elements recorded in the structure (those that were ever joined with another). */
  def elements: Set[T] = parent.keySet ++ parent.values
}

object DisjointSets {
  def empty[T]: DisjointSets[T] = DisjointSets(Map.empty[T, T])
}
