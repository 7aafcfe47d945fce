package kiv.graph

import java.io.File

import kiv.communication.{Edge, GraphListenable, GraphListener, HideUnitInGraphEvent, Node, UpdateGraphEvent}
import kiv.gui.DialogFactory

import scala.collection.mutable

/**
  * Class for the listenable model of a specification graph
  *
  * Depends on the DialogFactory to push UpdateGraphEvents and HideUnitInGraphEvents
  * to the Dialog and subsequently all respective listeners
  * @tparam T Type of the node payload for a graph node
  */
class GraphUpdate[T] extends GraphListenable[T] {

  /**
    * The set of all nodes. Can be updated using the update(Set, Set) method and registered listeners will
    * be notified accordingly
    */
  protected val nodes: mutable.Set[Node[T]] = mutable.Set.empty

  /**
    * The set of all edges. Can be updated using the update(Set, Set) method and registered listeners will
    * be notified accordingly
    */
  protected val edges: mutable.Set[Edge[T]] = mutable.Set.empty

  /**
    * Set of all Graph listeners who should be notified about updates to the nodes or edges
    */
  protected val listeners : mutable.Set[GraphListener[T]] = mutable.Set.empty

  /**
    * Path to the definition of hidden nodes
   */
  protected val hiddenNodesFile: Option[File] = None

  /**
    * Update the graph with the given set of nodes and edges
    *
    * Whatever is currently part of the graph that is not included in either set will be removed from the graph,
    * whatever is not currently part of the graph that is included in either set will be added to the graph
    * @param newNodes the new set of nodes that the graph should
    * @param newEdges the new set of edges that the graph should contain
    */
  protected def  update(newNodes: Set[Node[T]], newEdges: Set[Edge[T]]): Unit = {
    val addEdges = (newEdges -- edges).toList
    val removeEdges = (edges.toSet -- newEdges).toList

    // Set difference compares whole nodes, so a node whose id exists but whose payload changed
    // lands here along with brand-new ones.
    val changedNodes = newNodes -- nodes

    // Changed nodes whose id is already in the graph are sent as updates keyed by id; the rest are
    // sent as additions.
    val (updateNodesReduced, newNodesReduced): (Set[Node[T]], Set[Node[T]]) =
      changedNodes.partition((newNode: Node[T]) => nodes.exists((node: Node[T]) =>
        newNode.id == node.id))

    val newOrUpdatedNames = (newNodesReduced ++ updateNodesReduced).map((node: Node[T]) =>
      node.id)

    // An updated node's old version is in nodes but not in newNodes; subtracting the new or
    // updated ids keeps it from also being reported as removed.
    val removeNodesReduced = (nodes.toSet -- newNodes).map((node: Node[T]) => node.id) -- newOrUpdatedNames

    getListeners.foreach((listener: GraphListener[T]) => {
      val nodeUpdates: Map[T, Node[T]] =
        updateNodesReduced.map((node :Node[T]) => (node.id, node)).toMap
      DialogFactory.getInstance.jkiv_send_scala(
        UpdateGraphEvent(
          listener,
          newNodesReduced.toList,
          removeNodesReduced.toList,
          nodeUpdates, addEdges,
          removeEdges))
    })

    // The old contents are replaced only after the events above were built from the diff against
    // them.
    nodes.clear()
    edges.clear()
    nodes ++= newNodes
    edges ++= newEdges
  }

  /**
    * Delete the node with the given id
    * @param id the id of node to be removed
    */
  def delete(id: T) = {
    val removeNodes = nodes.filter((node : Node[T]) => node.id == id)
    // Edges touching the id at either end go too; an unknown id still sends an event with empty
    // removals.
    val removeEdges = edges.filter((edge: Edge[T]) => edge.source == id || edge.target == id)
    nodes --= removeNodes
    edges --= removeEdges
    getListeners.foreach((listener: GraphListener[T]) => DialogFactory.getInstance.jkiv_send_scala(
      UpdateGraphEvent(
        listener,
        List(),
        removeNodes.map((node: Node[T]) => node.id).toList,
        Map(),
        List(),
        removeEdges.toList)))
  }

  /**
    * Hide the node with the given id
    * @param id the id of node to be hidden
    */
  def hide(id: T) = {
    getListeners.foreach((listener: GraphListener[T]) => {
      // The lookup runs once per listener, so with no listeners an unknown id throws nothing.
      val maybeNode : Node[T] = nodes.find((eachNode: Node[T]) => eachNode.id == id)
        .getOrElse(throw new IllegalArgumentException("No Node with Name '" + id + "' in Graph!"))
      val event = HideUnitInGraphEvent(listener, Set(maybeNode), hiddenNodesFile)
      DialogFactory.getInstance.jkiv_send_scala(event)
    })
  }

  /**
    * @return  Synchronized access on the listeners
    */
  protected def getListeners: Set[GraphListener[T]] = {
    listeners.synchronized {
      // Listeners are copied under the lock so callers iterate and send without holding it.
      listeners.toSet
    }
  }

  /**
    * When a new graph listener is registered, send them already the current state of the graph
    */
  override def register(gl: GraphListener[T]): Unit = {
    listeners.synchronized{
      listeners += gl
    }
    // A new listener receives the whole current graph as additions, then the hidden-nodes file
    // with no extra nodes.
    DialogFactory.getInstance.jkiv_send_scala(UpdateGraphEvent(gl, nodes.toList, List(), Map(), edges.toList,
      List()))
    DialogFactory.getInstance.jkiv_send_scala(HideUnitInGraphEvent(gl,
      Set[Node[T]](), hiddenNodesFile))
  }

  /**
    * Unregister the given listener and no longer notify them
    */
  override def unregister(gl: GraphListener[T]): Unit = {
    listeners.synchronized{
      listeners -= gl
    }
  }

}
