/*
 * Describes a tree of menu entries and turns it into Swing menus. Each entry strips optional
 * mnemonic and shortcut markers from its label when constructed. createMenu then builds either a
 * menu or an item, recursing into submenus with a property path that grows by one label per level.
 * Expert entries yield null outside expert mode, and callers skip nulls, so such entries vanish
 * together with their subtree.
 */
package jkiv.gui.menu

import java.awt.event.ActionListener
import java.lang.String

import javax.swing.{KeyStroke, JMenuItem, JMenu}
import jkiv.GlobalProperties
import jkiv.gui.UnitJMenu
import jkiv.gui.util.JKivMenuItem
import kiv.communication.Command

object MenuEntry {

  /**
   * Top-level entries get depth 0 and path "menu"; null entries and entries hidden by expert mode
   * are left out.
   */
  def makeMenuBar(menubar : Array[MenuEntry]) = {
		val mb = new JKivMenuBar()
		for { me <- menubar
				  if me != null
					kjm = me.createMenu(null,0,"menu")
					if kjm != null} {
			mb.add(kjm)}
		mb
	}

}

class MenuEntry(var label : String,
								expert : Boolean,
								submenus : Array[MenuEntry],
								tip : String,
								action : Option[ActionListener]) {

	def this(label : String, submenus : Array[MenuEntry]) =
		this(label,false,submenus,null,None)

	def this(label : String, expert : Boolean, submenus : Array[MenuEntry]) =
		this(label,expert,submenus,null,None)

	def this(label : String, expert : Boolean) =
		this(label,expert,null,null,None)

	def this(label : String) =
		this(label,false,null,null,None)

	def this(label : String, tip : String, command : Command) =
		this(label,false,null,tip,Some(JKivMenuAction.commandActionListener(command)))

  def this(label : String, command : Command) =
		this(label,false,null,null,Some(JKivMenuAction.commandActionListener(command)))

	def this(label : String, action : ActionListener) =
		this(label,false,null,null,Some(action))

	def this(label : String, action : ActionListener, expert : Boolean) =
		this(label,expert,null,null,Some(action))

	def this(label : String, command : Command, expert : Boolean) =
    this(label,expert,null,null,Some(JKivMenuAction.commandActionListener(command)))

  //---------------------------------------------------------------------------
  // Basic properties
  //---------------------------------------------------------------------------

 	var menuPath : String = null
	var shortCut : String = null
	var mnemonic : Int = 0
	var mnemonicp = false

	// strip " <KM: x>" (mnemonic) and " <SC: ...>" (shortcut) markers from the label
	var index = label.indexOf(" <KM: ")
	// Example: "Open <KM: O>" gives mnemonic 'O' and label "Open", after the eight marker
	// characters are cut out. Any other character is still stored, so hasMnemonic is true while
	// mnemonicp stays false.
	if(index != -1) {
		mnemonic = label.charAt(index+6)
		if((mnemonic >= 'A' && mnemonic <= 'Z') || (mnemonic >= '0' && mnemonic <= '9'))
			mnemonicp = true
		else
			Predef.println("Unsupported mnemonic detected: "+mnemonic)
		label = label.substring(0,index) + label.substring(index+8)
	}
	// The shortcut is the text after the marker minus its last character, so "Save <SC: ctrl S>"
	// gives shortCut "ctrl S" and label "Save".
	index = label.indexOf(" <SC: ")
	if(index != -1) {
		shortCut = label.substring(index+6,label.length-1)
		label = label.substring(0,index)
	}

  def setMenuPath(menuPath : String) {
    this.menuPath = menuPath;
  }

  def isSeparator = label == "---"

  // With path "menu" and label "Open File" this gives "menu|Open.File", which also becomes the
  // path for the children.
  def getPropName = menuPath + "|" + label.replace(' ','.')

  def getShortCut = shortCut
	def hasTipText = (tip != null)
	def hasMnemonic = (mnemonic != 0)
	def hasShortCut = (shortCut != null)
  def hasSubs = (submenus != null)

  // A leaf built with a null parent, as top-level entries are, gets no action listener.
  def createMenu(parent : JMenu, depth : Int, menuPath : String) : JMenuItem = {
    if (expert && !GlobalProperties.getExpertMode)
      return null;

    setMenuPath(menuPath);
    val jkm =
      if(hasSubs) {
        val jk = new JKivMenu(label)
        // Only nested submenus are made opaque; menus directly in the bar keep the default.
        if(depth != 0) jk.setOpaque(true)
        jk
      } else {
        val jki = new JKivMenuItem(label)
        addActionListener(jki,parent)
        jki
      }
    if (hasTipText)
      jkm.setToolTipText(tip)
    if(hasSubs) {
      // hasSubs means jkm was built as a JKivMenu above, so this match succeeds.
      val jm : JMenu = jkm match { case jm : JMenu => jm }
      for { i <- 0 to submenus.length - 1
           sme = submenus(i) } {
        if (sme.isSeparator) { jm.addSeparator()}
        else {
          val jsmi = sme.createMenu(jm,depth+1,getPropName)
          if (jsmi != null) {
            if (jsmi.getText != "<Open Units>") // the "<Open Units>" item itself is not added
              jkm.add(jsmi)
          }
        }
      }
    } else {
      if (shortCut != null) {
        jkm.setAccelerator(KeyStroke.getKeyStroke(shortCut))
      }
    }
    jkm
  }

  def addActionListener(jmi : JMenuItem, m : JMenu) : Unit = {
    if (jmi == null || m == null)
      ()
    else {
      if (jmi.getText == "<Open Units>") {
        // The "<Open Units>" item is replaced by a UnitJMenu at the parent's current item count,
        // where the item would have gone.
        new UnitJMenu (m, m.getItemCount)
      } else {
        val a = if (!hasSubs) action.getOrElse(null) else null
        jmi.addActionListener(a)
      }
    }
  }
}
