package jkiv.gui.project

import java.awt.BorderLayout
import java.awt.event.ActionEvent

import jkiv.KIVSystem
import jkiv.gui.util._
import kiv.communication._
import kiv.project.Unitname

/**
 * The project window part of the main window: the development graph of the project. A double
 * click works on the unit; the popup menu of a unit has the unit commands.
 */
class ProjectPanel extends JKivPanel {

  val graphPanel = new GraphPanel[Unitname](_.name)
  private var graph: Option[GraphListenable[Unitname]] = None
  private val titleLabel = new LabelGUI("")
  titleLabel.setFont("Title")

  setLayout(new BorderLayout)
  add(titleLabel, BorderLayout.NORTH)
  add(new JKivScrollPane(graphPanel), BorderLayout.CENTER)

  graphPanel.onDoubleClick = u => KIVSystem.sendKIV(WorkOnUnitCommand(Some(u)))

  graphPanel.onPopup = (u, e) => {
    val menu = new ExtJPopupMenu(u.name)
    def item(label: String, cmd: Command): Unit = {
      val mi = new JKivMenuItem(label)
      mi.addActionListener((_: ActionEvent) => KIVSystem.sendKIV(cmd))
      menu.add(mi)
    }
    item("Work On", WorkOnUnitCommand(Some(u)))
    item("View", ViewUnitCommand(u))
    item("View Signature", ViewUnitSignatureCommand(u))
    item("Edit", EditUnitCommand(u))
    item("Reload", ReloadUnitCommand(u))
    item("Install", InstallUnitCommand(u))
    item("Uninstall", UninstallUnitCommand(u))
    item("Enter Proved State", EnterProvedStateCommand(List(u)))
    item("Leave Proved State", LeaveProvedStateCommand(List(u)))
    item("Close", CloseUnitCommand(u))
    item("Hide", HideUnitCommand(u))
    item("Delete", DeleteUnitCommand(u))
    val unhide = new JKivMenuItem("Show Hidden Units")
    unhide.addActionListener((_: ActionEvent) => graphPanel.unhideAll())
    menu.addSeparator()
    menu.add(unhide)
    menu.show(e.getComponent, e.getX, e.getY)
  }

  /** Shows the development graph of the project (registers with the engine's graph). */
  def setProject(projectname: String, g: GraphListenable[Unitname]): Unit = {
    titleLabel.setText("Project " + projectname)
    if (!graph.exists(_ eq g)) {
      graph.foreach(_.unregister(graphPanel))
      graphPanel.update(Nil, graphPanel.nodeIds, Map(), Nil, Nil)
      graph = Option(g)
      graph.foreach(_.register(graphPanel))
    }
  }
}
