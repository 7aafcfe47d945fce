// ****************************************************************************
// Hash functions
// ****************************************************************************

package kiv.util
import kiv.printer.Prettyprint.lformat
import Basicfuns._
import Primitive._

import scala.collection.mutable.{HashMap, HashSet, Map}

/**
 * Keeps mutable maps from keys to lists up to date in place, returning the same map, and builds
 * transitively closed uses and used-by relations for dependency graphs. graph_hierarchy numbers
 * the graph's names and sizes the shared arrays usesar, usedbyar and namear; only after that can
 * addedge run, once per new edge. graphof computes the same closure directly, with hash sets keyed
 * by node. Both return a pair: what each node reaches, and what reaches each node.
 */
object HashFct {

  /**
   * Prepends with no duplicate check, so consing 3 under a key holding List(1,2) gives
   * List(3,1,2); the map's += returns the map itself.
   */
  def hashtablecons[A,B,M <: Map[A, List[B]]](key: A, value: B, htable: M): M = {
    val entries = htable.getOrElse(key, Nil)
    htable += (key ->(value :: entries))
  }

  /**
   * Adds the value only if equals-based contains does not already find it.
   */
  def hashtableadjoin[A,B,M <: Map[A, List[B]]](key: A, value: B, htable: M): M = {
    val entries = htable.getOrElse(key, Nil)
    if (entries contains value)
      htable
    else
      htable += (key ->(value :: entries))
  }

  /**
   * Works like hashtableadjoin, but membership is tested with contains_eq instead of contains.
   */
  def hashtableadjoin_eq[A <: AnyRef, B <: AnyRef,M <: Map[A, List[B]]](key: A, value: B, htable: M): M = {
    val entries = htable.getOrElse(key, Nil)
    if (contains_eq(entries, value))
      htable
    else
      htable += (key ->(value :: entries))
  }

  /**
   * The key's list becomes detunion(values, entries); an absent key counts as Nil.
   */
  def hashtableunion[A, B,M <: Map[A, List[B]]](key: A, values: List[B], htable: M): M = {
    val entries = htable.getOrElse(key, Nil)
    htable += (key -> detunion(values, entries))
  }

  /**
   * Appends at the end, so the list keeps insertion order, at the cost of copying it.
   */
  def hashtablerevadjoin[A,B](key: A, value: B, htable: HashMap[A, List[B]]): HashMap[A, List[B]] = {
    val entries = htable.getOrElse(key, Nil)
    if (entries contains value)
      htable
    else
      htable += (key ->(entries:+value))
  }

  /**
   * Each key is updated in place, so returning htable afterwards yields the updated map.
   */
  def hashtableconss[A, B, M <: Map[A, List[B]]](keys: List[A], value: B, htable: M): M =
    {keys.foreach{key => hashtablecons(key, value, htable)}
    htable}

  /**
   * Appends at the end with no duplicate check.
   */
  def hashtableattach[A,B](key: A, value: B, htable: HashMap[A, List[B]]): HashMap[A, List[B]] = {
    var entries = htable.getOrElse(key, Nil)
    entries=  entries :+ value
    htable += (key -> entries)
  }

  def hashtableremove_equal[A,B](key: A, value: B,
                                 htable: HashMap[A, List[B]]): HashMap[A, List[B]] = {
    // The key stays mapped even when its list becomes empty, and an absent key ends up mapped to
    // Nil.
    var entries = htable.getOrElse(key, Nil)
    entries = remove(value, entries)
    htable += (key -> entries)
  }

  def hashtableremove_equals[A,B](keys: List[A], value: B,
                                  htable: HashMap[A, List[B]]): HashMap[A, List[B]] =
    keys.foldLeft(htable)((ht, key) => hashtableremove_equal(key, value, ht))

  def hashtable_show_h[A,B](keys: List[A], htable: HashMap[A, B]): String = {
    if (keys.isEmpty) ""
    else {
      // The fallback fail is evaluated only when a key has no entry, because getOrElse takes its
      // default by name.
      lformat("~A: ~A~%~A", keys.head, htable.getOrElse(keys.head, fail), hashtable_show_h(keys.tail, htable))
    }
  }

  def hashtablemap[A,B,C](fun: (A,B) => C, ht: HashMap[A, B]): HashMap[A, C]  =
  {var resht=new HashMap[A, C]
  for((key,value)<-ht) resht+= (key->fun(key,value))
  resht}

  def hashtablekeys[A,B](ht: HashMap[A, B]): List[A] =
    ht.keys.toList

  def listtohashtable[A,B](li: List[(A, B)]): HashMap[A, B] =
  {var resht=new HashMap[A, B]
  var restli=li
  while (restli!= Nil) {resht+= (restli.head._1->restli.head._2);restli=restli.tail}
  resht}

  var usesar =new Array[List[Int]](0)
  var usedbyar =new Array[List[Int]](0)
  var namear = new Array[String](0)

  // adds the edge from -> to and keeps usesar and usedbyar transitively closed
  def addedge(from: Int, to: Int): Unit = {
    // The target counts among its own uses, so with to = 4 and usesar(4) = List(5), toandtouses is
    // List(4,5).
    var touses = usesar(to)
    var fromusedby = usedbyar(from)
    val toandtouses = if (touses contains to) touses else to :: touses
    val fromandfromusedby = if (fromusedby contains from) fromusedby else from :: fromusedby
    // The source and every node already using it gain the target and everything the target uses.
    usesar(from) = detunion(toandtouses, usesar(from))
    while (fromusedby != Nil) {val x=fromusedby.head;usesar(x) = detunion(toandtouses, usesar(x));
                               fromusedby = fromusedby.tail}
    // This mirrors the step above: the target and everything it uses gain the source and all of
    // its users.
    usedbyar(to) = detunion(fromandfromusedby, usedbyar(to))
    while (touses != Nil) {val x=touses.head;usedbyar(x) = detunion(fromandfromusedby, usedbyar(x)); touses = touses.tail}
  }

  // the uses and usedby relations are computed via a detour through ints (graph indices).
  def graph_hierarchy(graph: List[(String, List[String])]):
  (HashMap[String, List[String]], HashMap[String, List[String]]) = {
    val len = graph.length
    val graphht = new HashMap[String, Int]
    var restgraph = graph
    var i = 0
    var usesht = new HashMap[String, List[String]]
    var usedbyht = new HashMap[String, List[String]]

    // Reallocating drops the arrays of any earlier graph, which addedge reads and writes.
    namear = new Array[String](len)
    usesar = new Array[List[Int]](len)
    usedbyar = new Array[List[Int]](len)

    // indices of the used names; undefined names are reported and skipped
    def maprem(x: String, li: List[String]): List[Int] =
      // Each undefined name prints its own warning and is left out of the result.
      if (li.isEmpty) Nil
      else if (!graphht.isDefinedAt(li.head)) {
    	println(); println("************************************************");
    	println("Warning: " + x + " uses undefined " + li.head + " in graph-hierarchy");
    	println("************************************************"); println(); maprem(x, li.tail)}
      else graphht(li.head)::maprem(x, li.tail)

    // The i-th name gets index i; if a name repeats, graphht keeps its later index.
    while (i < len) {
      val str = restgraph.head._1
      usesar(i) = Nil
      usedbyar(i) = Nil
      namear(i) = str
      graphht += (str -> i)
      i = i + 1
      restgraph = restgraph.tail
    }

    i = 0
    restgraph = graph
    while (i < len) {
      val x = restgraph.head
      // int list
      val uses = maprem(x._1, x._2)
      val olduses = usesar(i)
      // Targets already in the closure are skipped, because their edge would add nothing new.
      var newuses = uses.filterNot(olduses.contains)
      while (newuses != Nil) {
        addedge(i, newuses.head)
        newuses =newuses.tail
      }
      restgraph = restgraph.tail
      i=i+1
    }

    // Converts the index lists back to names for the returned maps.
    i = 0
    while (i < len) {
      val intuses = usesar(i)
      val intusedby = usedbyar(i)
      val name = namear(i)
      val nameuses = intuses.map(namear(_))
      val nameusedby = intusedby.map(namear(_))
      usesht += (name -> nameuses)
      usedbyht += (name -> nameusedby)
      i = i + 1
    }

    (usesht, usedbyht)
  }

  // returns two graphs; as hashtables, a uses b and a usedby b, respectively.
  def graphof[A](edges: List[(A,List[A])]): (HashMap[A, HashSet[A]], HashMap[A, HashSet[A]]) =
  {
    // Each node's sets are created on first access by uses and usersof.
    val usesmap= new HashMap[A, HashSet[A]]
    val usersofmap= new HashMap[A, HashSet[A]]

    def uses(x:A)= usesmap.getOrElseUpdate(x,new HashSet[A]())
    def usersof(x:A)= usersofmap.getOrElseUpdate(x,new HashSet[A]())

    edges.foreach{edge=>
      val source=edge._1
      edge._2.foreach{target=>
        val usersofsource=usersof(source)
        val usesoftarget=uses(target)
        // The source reaches the target directly, and the target is used by the source.
        usesmap(source) = uses(source) += target
        usersofmap(target) = usersof(target) += source
        // The source also reaches everything the target already reaches.
        usesoftarget.foreach{y=>usesmap(source) = uses(source) += y; usersofmap(y) = usersof(y) += source}
        // Existing users of the source gain the target and its reach; with edges a->b then b->c,
        // the second edge finds a among b's users, so a also reaches c.
        usersofsource.foreach{x=>usesmap(x) = uses(x) += target;usersofmap(target) = usersof(target) += x
          usesoftarget.foreach{y=>usesmap(x) = uses(x) += y;usersofmap(y) = usersof(y) += x}}
      }
    }
    (usesmap,usersofmap)
  }

}
