/*
 * Orders the nodes of a directed graph, given as a list of (from, to) pairs, by repeatedly peeling
 * off sink nodes. extexttopsort holds the single loop. The other entry points only choose how each
 * peeled group joins the result, either appended flat or as one nested list per group. They also
 * choose what happens on a cycle: either drop an edge picked by a resolve function such as
 * mincycle, or stop. The second component of the result holds the dropped cycle edges, or in abort
 * mode the pairs left when a cycle blocked progress.
 */
package kiv.util

import kiv.spec.ASM

import scala.collection.mutable.HashSet

object TopsortFct {

  def topsort[A](pali: List[(A, A)]): (List[A], List[(A, A)]) =
    exttopsort(pali, mincycle[A])

  def wtopsort[A](pali: List[(A, A)]): (List[List[A]], List[(A, A)]) =
    extexttopsort(pali, mincycle[A], consifnonempty[A], false)

  def topsort_abort[A](pali: List[(A, A)]): (List[A], List[(A, A)]) =
    // abortsortp is true, so the cycle branch returns before this failing resolve function could
    // ever be called.
    extexttopsort(pali, ((x: List[A], y: List[(A, A)]) =>
      Basicfuns.fail), Primitive.append[A], true)

  def topsort_list_abort[A](gra: List[(A, List[A])]): (List[A], List[(A, A)]) = {
    // bots are nodes with an empty successor list. Those occurring in no edge (sings) would be
    // lost by the pair-based sort, so they are appended after its order.
    val bots = Primitive.fsts(gra.filter(_._2.isEmpty))
    val pali = Primitive.FlatMap((x: (A, List[A])) => x._2.map((y: A) => (x._1, y)), gra)
    val allns = Primitive.detunion(Primitive.fsts(pali), Primitive.snds(pali))
    val sings = Primitive.detdifference(bots, allns)
    val res = topsort_abort(pali)
    (res._1 ::: sings, res._2)
  }

  def exttopsort[A](pali: List[(A, A)], resolvecyclefun: (List[A], List[(A, A)]) => (A, A)): (List[A], List[(A, A)]) =
    extexttopsort(pali, resolvecyclefun, Primitive.append[A], false)

  def consifnonempty[A](li: List[A], lili: List[List[A]]): List[List[A]] =
    if (li.isEmpty) lili else li :: lili

  def extwtopsort[A](pali: List[(A, A)], resolvecyclefun: (List[A], List[(A, A)]) => (A, A)): (List[List[A]], List[(A, A)]) =
    extexttopsort(pali, resolvecyclefun, consifnonempty[A], false)

  // interesting are addfun = append and = ((li:List[A],lili:List[List[A]]) => if(!li.isEmpty) li::lili else lili)
  def extexttopsort[A, B](pali: List[(A, A)], resolvecyclefun: (List[A], List[(A, A)]) => (A, A), addfun: (List[A], List[B]) => List[B],
                          abortsortp: Boolean): (List[B], List[(A, A)]) = {
    def topsort_h(pali: List[(A, A)], order: List[B], conflli: List[(A, A)]): (List[B], List[(A, A)]) =
      if (pali.isEmpty) (order, conflli)
      else {
        // Pairs whose target is never a source point at a sink. For example, with [(a,b),(b,c)]
        // only (b,c) lands in nogreaters and (a,b) stays in rest.
        val greaters = Primitive.fsts(pali).toSet
        val (rest, nogreaters) = pali.partition((pa1: (A, A)) => greaters.contains(pa1._2))
        // No sink left means every remaining pair lies on or leads into a cycle.
        if (nogreaters.isEmpty)
          if (abortsortp) (order, pali)
          else {
            val revcycle = ASM.find_cycle(List(pali.head._2, pali.head._1), pali.tail)
            val carcycle = resolvecyclefun(revcycle, pali)
            // The chosen edge is removed from pali and recorded in conflli, so the next round can
            // make progress.
            topsort_h(Primitive.remove(carcycle, pali), order, carcycle :: conflli)
          }
        else {
          val restset = new HashSet[A]()
          rest.foreach((pa: (A, A)) => { restset += pa._1; restset += pa._2 })
          // Sources of sink pairs are emitted too, but only once no remaining pair mentions them.
          // In the example b still occurs in (a,b), so it waits for the next round.
          val nomore = Primitive.fsts(nogreaters).filterNot((x: A) => restset.contains(x)).distinct
          // Sinks are added first, then the freed sources. With consifnonempty each non-empty
          // group is consed in front, so groups found in later rounds come earlier in the result.
          topsort_h(rest, addfun(nomore, addfun(ListFct.nodupsnds(nogreaters), order)), conflli)
        }
      }

    topsort_h(pali, List(), List())
  }

  // used for topsort as resolvecycle-fct: picks the edge of the cycle path
  // that occurs least often in pali
  def mincycle[A](path: List[A], pali: List[(A, A)]): (A, A) = {
    // Walks consecutive node pairs of the path, turning each into the reversed edge (next,
    // current), and keeps the edge with the smallest count in pali. The strict comparison keeps
    // the earliest edge on ties.
    def mincycle_h(path: List[A], minpa: (A, A), occs: Int): (A, A) =
      if (path.tail.isEmpty) minpa
      else {
        val newpa = (path(1), path.head)
        val newoccs = pali.count((pa: (A, A)) => pa == newpa)
        mincycle_h(path.tail, if (newoccs < occs) newpa else minpa, if (newoccs < occs) newoccs else occs)
      }

    val newpa = (path(1), path.head)
    if (path.tail.isEmpty) newpa
    else mincycle_h(path.tail, newpa, pali.count((pa: (A, A)) => pa == newpa))
  }
}
