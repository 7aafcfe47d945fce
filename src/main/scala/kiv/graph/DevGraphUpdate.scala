package kiv.graph

import kiv.communication._
import kiv.fileio.{file, GlobalFileDirNames, Directory}
import kiv.project.{Modulename, Unitname, Specname, Devgraph, Devunit, Devspec, Devmod}
import kiv.gui.DialogFactory
import kiv.spec._

import java.io.File

object DevGraphUpdate {
  type DevGraph = (Set[DevGraphNode], Set[DevGraphEdge])

  private def fromDevgraph(devGraph: Devgraph): DevGraph = {
    // An empty development graph will be represented by two empty lists, so we do not have to handle this case explicitly
    val nodesAndEdges = devGraph.devunits.map(fromUnit).unzip
    val nodes = nodesAndEdges._1.toSet
    // Edge sets are merged into one set, so identical edges from different units collapse.
    val edges = nodesAndEdges._2.flatten.toSet
    (nodes, edges)
  }

  private def fromAdditionalUnit(unit: Devunit): (DevGraphNode, Set[DevGraphEdge]) = {
    fromUnit(unit)
  }

  private def fromUnit(unit: Devunit): (DevGraphNode, Set[DevGraphEdge]) = {
    val node = DevGraphNode(unit.unitname, unit.unitstatus, unit.libp, nodeTypeFromUnit(unit))

    val edges = unit match {
      case unit: Devspec => {
        // Get the parameter (if there is one)
        def getParameterSpecName(devspec: Devspec): Option[String] = {
          devspec.specspec match {
            case None => None
            case Some(spec) => spec match {
              case _: ActualizedSpec5 | _: InstantiatedSpec5 =>
                Some(devspec.specusing.head)
              case _ => None
            }
          }
        }
        // Only the edge to the parameter spec is flagged, i.e. the first entry of specusing when
        // the spec is actualized or instantiated.
        for (specname <- unit.specusing) yield DevGraphEdge(unit.unitname, Specname(specname), Some(specname) == getParameterSpecName(unit))
      }
      case unit: Devmod => {
        val importedSpec = Specname(unit.modimport)
        val exportedSpec = Specname(unit.modexport)
        // A module gets an edge to its imported spec and an edge from its exported spec into it;
        // both are marked as parameter edges.
        List(DevGraphEdge(unit.unitname, importedSpec, isParameter = true), DevGraphEdge(exportedSpec, unit.unitname, isParameter = true))
      }
    }
    (node, edges.toSet)
  }

  def nodeTypeFromUnit(unit: Devunit): Option[DevGraphNodeType] = {
    if (unit.devmodp) None
    else unit.specspec match {
      case Some(_: DataASMSpec7) => Some(DataASMNode)
      case Some(_: DataASMRefinementSpec6) => Some(DataASMRefinementNode)
      case Some(_: DataASMReductionSpec6) => Some(DataASMReductionNode)
      case Some(_: ReducedDataASMSpec) => Some(DataASMNode)
      case Some(_: DataASMRenamingSpec) => Some(DataASMNode)
      case Some(_) => None
      case None => None
    }
  }

  private val updaters = scala.collection.mutable.Map[String, DevGraphUpdate]()

  /**
    * Get an updater for the project with the given Projectname. If none exists, a new one will be created.
    */
  def getGraphListenableByName(projectName: String) = {
    // Updaters created here always use hidden nodes, so they read the hidden-nodes file in the
    // working directory.
    updaters.getOrElseUpdate(projectName, new DevGraphUpdate(true))
  }

  def removeGraphListenable(projectName: String): DevGraphUpdate = {
    if (!updaters.contains(projectName)) throw new IllegalArgumentException(s"Internal error in DevGraphUpdate: No such project exists: $projectName")
    val updater = updaters(projectName)
    updaters.remove(projectName)
    updater
  }

  def getGraph(str: String): DevGraph = getGraph(file.load_obj(None, str).asInstanceOf[Devgraph])

  def getGraph(graph: Devgraph): DevGraph = fromDevgraph(graph)

  def update_devgraph(projectname: String, devgraph: Devgraph): Unit = {
    val gl = DevGraphUpdate.getGraphListenableByName(projectname)
    gl.update(devgraph)
  }

  def changeProjectname(oldProjectname: String, newProjectname: String): Unit = {
    val project = updaters.get(oldProjectname)
    if (project.isEmpty) throw new IllegalArgumentException(s"Internal error in DevGraphUpdate: No such project exists: $oldProjectname")
    updaters -= oldProjectname
    // The same updater instance is moved to the new key; an existing entry under newProjectname is
    // overwritten.
    updaters(newProjectname) = project.get
  }

}

class DevGraphUpdate(hideNodes: Boolean) extends GraphUpdate[Unitname] {
  override val hiddenNodesFile: Option[File] = if (!hideNodes) None
  else {
    val file = new File(Directory.concdir(kiv.fileio.file.pwd, GlobalFileDirNames.DevGraphHiddenNodesFileName))
    // Creates an empty file so that a missing one behaves like no hidden nodes.
    if (!file.exists()) file.createNewFile
    Some(file)
  }

  def update(devgraph: Devgraph): Unit = {
    val (nodes, edges) = DevGraphUpdate.getGraph(devgraph)
    super.update(nodes.map(x => x: Node[Unitname]), edges.map(x => x: Edge[Unitname]))
  }

  def updateUnit(oldName: Unitname, unit: Devunit): Unit = {
    // Calculate nodes and edges to update
    val (newNode, newEdges) = DevGraphUpdate.fromAdditionalUnit(unit)
    // Throws if oldName is not in the graph; nothing has been modified at that point.
    val oldNode = nodes.find(_.id == oldName).getOrElse(throw new IllegalArgumentException(s"Internal error in DevGraphUpdate: No such specification exists: $oldName"))

    // Replace old unit with new unit
    nodes -= oldNode
    nodes += newNode

    // Replace all edges to and from old name and also update their targets accordingly
    val outgoingEdges = edges.filter(edge => edge.source == oldName).map(_.asInstanceOf[DevGraphEdge])
    val incomingEdges = edges.filter(edge => edge.target == oldName).map(_.asInstanceOf[DevGraphEdge])
    val removeEdges = outgoingEdges ++ incomingEdges
    // Incoming edges belong to other units and are not recomputed by fromUnit, so only their
    // target is renamed. The edge into a module comes from its export and is rebuilt in newEdges.
    val newIncomingEdges = incomingEdges.filterNot(_.target.isInstanceOf[Modulename]).map(_.copy(target = unit.unitname)) // incoming edges can be copied directly
    // Outgoing edges are normally rebuilt from the unit itself in newEdges. An edge from a spec to
    // a module comes from that module's export, so fromUnit never regenerates it and it has to be
    // carried over here.
    val newOutgoingModuleEdges = outgoingEdges.filter(_.target.isInstanceOf[Modulename]).map(_.copy(source = unit.unitname)) // only module edges can be copied directly
    val addEdges = newEdges ++ newOutgoingModuleEdges ++ newIncomingEdges
    edges --= removeEdges
    edges ++= addEdges

    // Notify all listeners
    val nodeUpdates =
      if (oldName == unit.unitname) {
        // If the name and the node are unchanged, no node update is sent.
        if (oldNode == newNode) Map[Unitname, DevGraphNode]() else Map(oldName -> newNode)
      } else Map(oldName -> newNode)
    // An edge that is both removed and re-added cancels out, so listeners only receive the net
    // edge changes.
    val addEdgesReduced = (addEdges -- removeEdges).toList
    val removeEdgesReduced = (removeEdges.toSet -- addEdges).toList

    for (listener <- getListeners) {
      DialogFactory.getInstance.jkiv_send_scala(new UpdateGraphEvent(listener, List(), List(), nodeUpdates, addEdgesReduced, removeEdgesReduced))
    }
  }

  def addUnit(unit: Devunit): Unit = {
    // Calculate nodes and edges to update
    val (newNode, newEdges) = DevGraphUpdate.fromAdditionalUnit(unit)

    nodes += newNode
    edges ++= newEdges

    // Notify all listeners
    for (listener <- getListeners) {
      DialogFactory.getInstance.jkiv_send_scala(new UpdateGraphEvent(listener, List(newNode), List(), Map(), newEdges.toList, List()))
    }
  }

  implicit def devUnitToNode(devUnit: Devunit): DevGraphNode = DevGraphNode(devUnit.unitname, devUnit.unitstatus, devUnit.libp, DevGraphUpdate.nodeTypeFromUnit(devUnit))
}
