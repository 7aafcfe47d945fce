package kiv.heuristic

/**
 * Single Heutype value; as a case object it equals only itself and matches by name.
 */
case object Heuclosingtype extends Heutype() {
  // Returns the object itself.
  def Heuclosingtype = this
}
